// Stand-in for the unserved tamboui API: only what this project calls, written from its callers.
package dev.tamboui.toolkit.elements;

import dev.tamboui.layout.Rect;
import dev.tamboui.style.Color;
import dev.tamboui.terminal.Frame;
import dev.tamboui.toolkit.app.ToolkitRunner;
import dev.tamboui.toolkit.element.StyledElement;
import dev.tamboui.toolkit.event.EventResult;
import dev.tamboui.tui.event.KeyEvent;
import dev.tamboui.widgets.block.BorderType;
import dev.tamboui.widgets.input.TextInput;
import dev.tamboui.widgets.input.TextInputState;

/**
 * A bordered one-line field. Characters, Backspace, Delete, Left, Right, Home and End edit it,
 * Enter submits it; every other key is left to the next handler. It is focusable.
 */
public final class TextInputElement extends StyledElement<TextInputElement> {
    private final TextInputState state;
    private String title;
    private String placeholder = "";
    private BorderType borderType = BorderType.PLAIN;
    private Color borderColor;
    private Color focusedBorderColor;
    private Runnable onSubmit;

    public TextInputElement(TextInputState state) {
        this.state = state;
        // A field is there to be typed in, so it takes the focus without asking.
        focusable();
    }

    public TextInputElement title(String title) {
        this.title = title;
        return this;
    }

    public TextInputElement placeholder(String placeholder) {
        this.placeholder = placeholder;
        return this;
    }

    public TextInputElement rounded() {
        this.borderType = BorderType.ROUNDED;
        return this;
    }

    public TextInputElement borderColor(Color color) {
        this.borderColor = color;
        return this;
    }

    public TextInputElement focusedBorderColor(Color color) {
        this.focusedBorderColor = color;
        return this;
    }

    public TextInputElement onSubmit(Runnable onSubmit) {
        this.onSubmit = onSubmit;
        return this;
    }

    @Override
    protected void draw(Frame frame, Rect area, ToolkitRunner runner) {
        boolean focused = focused(runner);
        var color = focused && focusedBorderColor != null ? focusedBorderColor : borderColor;
        var input = TextInput.builder()
                .block(border(title, borderType, color))
                .placeholder(placeholder)
                .style(style)
                .build();
        // Only the focused field shows the cursor.
        if (focused) {
            input.renderWithCursor(area, frame.buffer(), state, frame);
        } else {
            frame.renderStatefulWidget(input, area, state);
        }
    }

    @Override
    protected EventResult ownKey(KeyEvent event) {
        if (event.hasCtrl()) {
            return EventResult.UNHANDLED;
        }
        switch (event.key()) {
            case CHAR -> state.insert(event.character());
            case BACKSPACE -> state.deleteBackward();
            case DELETE -> state.deleteForward();
            case LEFT -> state.moveCursorLeft();
            case RIGHT -> state.moveCursorRight();
            case HOME -> state.moveCursorToStart();
            case END -> state.moveCursorToEnd();
            case ENTER -> {
                if (onSubmit != null) {
                    onSubmit.run();
                }
            }
            default -> {
                return EventResult.UNHANDLED;
            }
        }
        return EventResult.HANDLED;
    }
}

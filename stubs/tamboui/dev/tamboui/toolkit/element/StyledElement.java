// Stand-in for the unserved tamboui API: only what this project calls, written from its callers.
package dev.tamboui.toolkit.element;

import dev.tamboui.layout.Constraint;
import dev.tamboui.layout.Rect;
import dev.tamboui.style.Color;
import dev.tamboui.style.Style;
import dev.tamboui.terminal.Frame;
import dev.tamboui.toolkit.app.ToolkitRunner;
import dev.tamboui.toolkit.event.EventResult;
import dev.tamboui.toolkit.event.KeyEventHandler;
import dev.tamboui.tui.event.KeyEvent;
import dev.tamboui.tui.event.MouseEvent;
import dev.tamboui.widgets.block.Block;
import dev.tamboui.widgets.block.BorderType;
import dev.tamboui.widgets.block.Borders;
import dev.tamboui.widgets.block.Title;

import java.util.function.Function;

/**
 * An element with a style, a size, an id, and handlers for the keys it gets while focused and the
 * mouse events over it.
 *
 * @param <T> its own type, returned by the setters
 */
public abstract class StyledElement<T extends StyledElement<T>> implements Element {
    protected Style style = Style.EMPTY;
    private Constraint constraint = Constraint.fill();
    private int length = -1;
    private String id;
    private boolean focusable;
    private KeyEventHandler keyHandler;
    private Function<MouseEvent, EventResult> mouseHandler;
    protected Rect renderedArea;

    @SuppressWarnings("unchecked")
    private T self() {
        return (T) this;
    }

    public T id(String id) {
        this.id = id;
        return self();
    }

    public String id() {
        return id;
    }

    public T focusable() {
        this.focusable = true;
        return self();
    }

    public boolean isFocusable() {
        return focusable && id != null;
    }

    public T onKeyEvent(KeyEventHandler handler) {
        this.keyHandler = handler;
        return self();
    }

    public T onMouseEvent(Function<MouseEvent, EventResult> handler) {
        this.mouseHandler = handler;
        return self();
    }

    /** A fixed size along the parent's direction. */
    public T length(int length) {
        this.length = length;
        this.constraint = Constraint.length(length);
        return self();
    }

    /** The fixed size, -1 when it shares what remains. */
    public int length() {
        return length;
    }

    public T fill() {
        return fill(1);
    }

    /** A share of what remains, by weight. */
    public T fill(int weight) {
        this.length = -1;
        this.constraint = Constraint.fill(weight);
        return self();
    }

    @Override
    public Constraint constraint() {
        return constraint;
    }

    public T style(Style style) {
        this.style = style;
        return self();
    }

    public T fg(Color color) {
        return style(style.fg(color));
    }

    public T bg(Color color) {
        return style(style.bg(color));
    }

    public T bold() {
        return style(style.bold());
    }

    /** @return where it was last drawn, {@code null} before */
    public Rect renderedArea() {
        return renderedArea;
    }

    @Override
    public final void render(Frame frame, Rect area, ToolkitRunner runner) {
        renderedArea = area;
        // Registered before its children, so a later element in the list lies on top.
        runner.register(this);
        draw(frame, area, runner);
    }

    /** Draws its content into the area. */
    protected abstract void draw(Frame frame, Rect area, ToolkitRunner runner);

    /** A key while focused: its handler first, then its own keys. */
    public EventResult key(KeyEvent event) {
        if (keyHandler != null && keyHandler.handle(event).isHandled()) {
            return EventResult.HANDLED;
        }
        return ownKey(event);
    }

    /** A mouse event over it: its handler first, then its own handling. */
    public EventResult mouse(MouseEvent event) {
        if (mouseHandler != null && mouseHandler.apply(event).isHandled()) {
            return EventResult.HANDLED;
        }
        return ownMouse(event);
    }

    protected EventResult ownKey(KeyEvent event) {
        return EventResult.UNHANDLED;
    }

    protected EventResult ownMouse(MouseEvent event) {
        return EventResult.UNHANDLED;
    }

    /** Whether it holds the focus in this frame. */
    protected boolean focused(ToolkitRunner runner) {
        return id != null && id.equals(runner.focusManager().focusedId());
    }

    /** A border with a title on it, for the bordered elements. */
    protected static Block border(String title, BorderType type, Color color) {
        var block = Block.builder().borders(Borders.ALL).borderType(type);
        if (title != null) {
            block.title(Title.from(title));
        }
        if (color != null) {
            block.borderColor(color);
        }
        return block.build();
    }
}

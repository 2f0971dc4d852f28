// Stand-in for the unserved tamboui API: only what this project calls, written from its callers.
package dev.tamboui.toolkit.elements;

import dev.tamboui.layout.Rect;
import dev.tamboui.style.Color;
import dev.tamboui.style.Style;
import dev.tamboui.terminal.Frame;
import dev.tamboui.toolkit.app.ToolkitRunner;
import dev.tamboui.toolkit.element.StyledElement;
import dev.tamboui.toolkit.event.EventResult;
import dev.tamboui.tui.event.KeyEvent;
import dev.tamboui.tui.event.MouseEvent;
import dev.tamboui.tui.event.MouseEventKind;
import dev.tamboui.widgets.scrollbar.Scrollbar;
import dev.tamboui.widgets.scrollbar.ScrollbarState;

import java.util.List;

/**
 * Elements one a row, scrolled by the keys and the wheel. A sticky list follows its bottom until
 * the user scrolls up, and again after End; an auto-scrolling list moves a selection and keeps it
 * in view.
 *
 * @param <T> the kind of its items, unused by this stand-in
 */
public final class ListElement<T> extends StyledElement<ListElement<T>> {
    /** Rows moved per wheel notch. */
    private static final int WHEEL_STEP = 3;

    private List<StyledElement<?>> elements = List.of();
    private String highlightSymbol = "";
    private Style highlightStyle;
    private boolean sticky;
    private boolean following = true;
    private boolean autoScroll;
    private boolean scrollbar;
    private Color thumbColor;
    private int selected;
    private int offset;
    private int height = 1;

    public ListElement<T> elements(StyledElement<?>... elements) {
        this.elements = List.of(elements);
        return this;
    }

    public ListElement<T> highlightSymbol(String highlightSymbol) {
        this.highlightSymbol = highlightSymbol;
        return this;
    }

    public ListElement<T> highlightStyle(Style highlightStyle) {
        this.highlightStyle = highlightStyle;
        return this;
    }

    public ListElement<T> stickyScroll() {
        this.sticky = true;
        return this;
    }

    public ListElement<T> autoScroll() {
        this.autoScroll = true;
        return this;
    }

    public ListElement<T> scrollbar() {
        this.scrollbar = true;
        return this;
    }

    public ListElement<T> scrollbarThumbColor(Color color) {
        this.thumbColor = color;
        return this;
    }

    public int selected() {
        return selected;
    }

    public ListElement<T> selected(int index) {
        this.selected = index;
        return this;
    }

    @Override
    protected void draw(Frame frame, Rect area, ToolkitRunner runner) {
        int count = elements.size();
        height = Math.max(1, area.height());
        selected = Math.clamp(selected, 0, Math.max(0, count - 1));
        if (sticky && following) {
            offset = count - height;
        }
        if (autoScroll) {
            offset = Math.clamp(offset, selected - height + 1, selected);
        }
        offset = Math.clamp(offset, 0, Math.max(0, count - height));
        int width = area.width() - (scrollbar && count > height ? 1 : 0);
        int symbolWidth = highlightSymbol.length();
        for (int i = offset; i < Math.min(count, offset + height); i++) {
            var row = new Rect(area.x(), area.y() + i - offset, Math.max(0, width), 1);
            if (symbolWidth > 0) {
                frame.buffer().setString(row.x(), row.y(), i == selected ? highlightSymbol : " ".repeat(symbolWidth), style);
            }
            // The highlight lies under the row, so that the styles of its own spans stay on top.
            if (i == selected && highlightStyle != null) {
                frame.buffer().setStyle(row, highlightStyle);
            }
            elements.get(i).render(frame, new Rect(row.x() + symbolWidth, row.y(), Math.max(0, row.width() - symbolWidth), 1), runner);
        }
        if (scrollbar && count > height) {
            var bar = Scrollbar.builder().thumbColor(thumbColor).build();
            var state = new ScrollbarState(count).position(offset).viewportContentLength(height);
            frame.renderStatefulWidget(bar, new Rect(area.right() - 1, area.y(), 1, area.height()), state);
        }
    }

    @Override
    protected EventResult ownKey(KeyEvent event) {
        if (event.isUp()) {
            move(-1);
        } else if (event.isDown()) {
            move(1);
        } else if (event.isPageUp()) {
            move(-height);
        } else if (event.isPageDown()) {
            move(height);
        } else if (event.isHome()) {
            move(-elements.size());
        } else if (event.isEnd()) {
            move(elements.size());
            following = true;
        } else {
            return EventResult.UNHANDLED;
        }
        return EventResult.HANDLED;
    }

    @Override
    protected EventResult ownMouse(MouseEvent event) {
        if (event.kind() == MouseEventKind.SCROLL_UP) {
            move(-WHEEL_STEP);
        } else if (event.kind() == MouseEventKind.SCROLL_DOWN) {
            move(WHEEL_STEP);
        } else {
            return EventResult.UNHANDLED;
        }
        return EventResult.HANDLED;
    }

    /** Moves the selection of an auto-scrolling list, or the view of any other. */
    private void move(int delta) {
        if (autoScroll) {
            selected = Math.clamp(selected + delta, 0, Math.max(0, elements.size() - 1));
        } else {
            // Scrolling up leaves the bottom, which a sticky list then stops following.
            following &= delta > 0;
            offset = Math.clamp(offset + delta, 0, Math.max(0, elements.size() - height));
        }
    }
}

package io.jenkins.tools.pluginmodernizer.tui;

import dev.tamboui.layout.Constraint;
import dev.tamboui.layout.Rect;
import dev.tamboui.style.Color;
import dev.tamboui.style.Style;
import dev.tamboui.toolkit.Toolkit;
import dev.tamboui.toolkit.elements.TableElement;
import dev.tamboui.toolkit.event.EventResult;
import dev.tamboui.toolkit.event.KeyEventHandler;
import dev.tamboui.tui.event.KeyEvent;
import dev.tamboui.tui.event.MouseEvent;
import dev.tamboui.tui.event.MouseEventKind;
import dev.tamboui.widgets.table.Row;
import dev.tamboui.widgets.table.TableState;

import java.util.List;

/**
 * A uniform data table for the dashboard views: one reusable {@link TableElement} rebuilt on every
 * render, with the full navigation contract the views must share -- focus, arrows/j/k, page keys,
 * Home/End/g/G, the mouse wheel and click-to-select.
 */
final class TableView {
    /** The highlight used across every table, with explicit colours. */
    private static final Style HIGHLIGHT = Style.EMPTY.fg(Color.BLACK).bg(InteractiveApp.SKY).bold();

    /** The header row style shared by every table. */
    private static final Style HEADER = Style.EMPTY.fg(Color.WHITE).bold();

    /**
     * Rows moved per mouse-wheel notch.
     */
    private static final int WHEEL_STEP = 3;

    private final String id;

    /** Lets view-specific shortcuts chain in; runs before the table's own handlers. */
    private final KeyEventHandler actions;

    /**
     * The state outlives each rebuilt element, so the selection and scroll offset survive between
     * frames.
     */
    private final TableState state = new TableState();
    private TableElement element;
    private int rowCount;
    private boolean hasHeader;

    /**
     * @param id the element id
     * @param actions view-specific key handling, or {@code null} for navigation only
     */
    TableView(String id, KeyEventHandler actions) {
        this.id = id;
        this.actions = actions;
    }

    String id() {
        return id;
    }

    int selected() {
        Integer selected = state.selected();
        // No selection reads as row 0, so move() starts from the top. A selection past the rows of
        // the last frame reads as its last row, until render() counts the rows added since.
        return selected == null ? 0 : Math.min(selected, Math.max(rowCount - 1, 0));
    }

    void select(int index) {
        // Only the lower bound is applied here: rows added since the last frame, such as a batch
        // of tasks just queued, are not counted yet.
        state.select(Math.max(index, 0));
    }

    /**
     * The table for the current frame. {@code header} may be {@code null} for tables whose rows
     * carry their own header; the selection is clamped, so shrinking data keeps a cursor on it.
     */
    TableElement render(String title, Color border, String[] header, List<Row> rows, Constraint... widths) {
        rowCount = rows.size();
        hasHeader = header != null;
        // An empty table drops its selection, so rowCount - 1 never becomes a clamp bound.
        if (rowCount == 0) {
            state.clearSelection();
        } else {
            state.select(Math.clamp(selected(), 0, rowCount - 1));
        }
        var table = Toolkit.table()
                .rows(rows)
                .widths(widths)
                .state(state)
                .title(title)
                .rounded()
                .borderColor(border)
                .highlightStyle(HIGHLIGHT)
                .highlightSymbol(" ")
                .columnSpacing(2);
        if (hasHeader) {
            table.header(Row.from(header).style(HEADER));
        }
        // Handlers are reattached every frame because the element is new each time.
        table.id(id).focusable().onKeyEvent(this::onKey).onMouseEvent(this::onMouse);
        this.element = table;
        return table;
    }

    private EventResult onKey(KeyEvent event) {
        // View shortcuts run first, so they can claim keys like j or g before navigation sees
        // them.
        if (actions != null && actions.handle(event).isHandled()) {
            return EventResult.HANDLED;
        }
        // Ctrl+k is left to other handlers rather than moving up.
        if (event.isUp() || (event.isChar('k') && !event.hasCtrl())) {
            move(-1);
        } else if (event.isDown() || event.isChar('j')) {
            move(1);
        } else if (event.isPageUp()) {
            move(-page());
        } else if (event.isPageDown()) {
            move(page());
        } else if (event.isHome() || event.isChar('g')) {
            select(0);
        } else if (event.isEnd() || event.isChar('G')) {
            select(rowCount - 1);
        } else {
            return EventResult.UNHANDLED;
        }
        return EventResult.HANDLED;
    }

    private EventResult onMouse(MouseEvent event) {
        if (event.kind() == MouseEventKind.SCROLL_UP) {
            move(-WHEEL_STEP);
        } else if (event.kind() == MouseEventKind.SCROLL_DOWN) {
            move(WHEEL_STEP);
        } else {
            return EventResult.UNHANDLED;
        }
        return EventResult.HANDLED;
    }

    /** The last rendered area, or null before the first frame. */
    Rect area() {
        return element == null ? null : element.renderedArea();
    }

    /** Selects the data row drawn at a screen y (click-to-select); header and border rows ignored. */
    void click(int y) {
        var area = area();
        if (area == null) {
            return;
        }
        // The first data row sits below the top border and, when present, the header. For example,
        // with top 5 and a header, firstRow is 7; a click at y 9 with offset 0 selects index 2.
        int firstRow = area.top() + 1 + (hasHeader ? 1 : 0);
        int index = state.offset() + y - firstRow;
        // Clicks on the borders, on the header, or below the last row are ignored. The bottom
        // border sits on the area's last line, over rows scrolled out of view.
        if (y >= firstRow && y < area.bottom() - 1 && index < rowCount) {
            select(index);
        }
    }

    /** Moves the selection, clamping at both ends (no wrap-around). */
    private void move(int delta) {
        select(selected() + delta);
    }

    /** A page: the visible height minus the border and header rows, minus one line of overlap. */
    private int page() {
        var area = area();
        int chrome = 2 + (hasHeader ? 1 : 0);
        // For example, a height of 20 with a header gives 20 - 3 - 1 = 16 rows. Before the first
        // frame the page is 10 rows, and it is never less than 1.
        return area == null ? 10 : Math.max(1, area.height() - chrome - 1);
    }
}

// Stand-in for the unserved tamboui API: only what this project calls, written from its callers.
package dev.tamboui.toolkit.elements;

import dev.tamboui.layout.Constraint;
import dev.tamboui.layout.Rect;
import dev.tamboui.style.Color;
import dev.tamboui.style.Style;
import dev.tamboui.terminal.Frame;
import dev.tamboui.toolkit.app.ToolkitRunner;
import dev.tamboui.toolkit.element.StyledElement;
import dev.tamboui.widgets.block.BorderType;
import dev.tamboui.widgets.table.Row;
import dev.tamboui.widgets.table.Table;
import dev.tamboui.widgets.table.TableState;

import java.util.List;

/** A bordered table whose selected row is kept in view. */
public final class TableElement extends StyledElement<TableElement> {
    private List<Row> rows = List.of();
    private Constraint[] widths = {};
    private TableState state = new TableState();
    private Row header;
    private String title;
    private BorderType borderType = BorderType.PLAIN;
    private Color borderColor;
    private Style highlightStyle = Style.EMPTY;
    private String highlightSymbol = "";
    private int columnSpacing = 1;

    public TableElement rows(List<Row> rows) {
        this.rows = rows;
        return this;
    }

    public TableElement widths(Constraint... widths) {
        this.widths = widths;
        return this;
    }

    public TableElement state(TableState state) {
        this.state = state;
        return this;
    }

    public TableElement header(Row header) {
        this.header = header;
        return this;
    }

    public TableElement title(String title) {
        this.title = title;
        return this;
    }

    public TableElement rounded() {
        this.borderType = BorderType.ROUNDED;
        return this;
    }

    public TableElement borderColor(Color color) {
        this.borderColor = color;
        return this;
    }

    public TableElement highlightStyle(Style highlightStyle) {
        this.highlightStyle = highlightStyle;
        return this;
    }

    public TableElement highlightSymbol(String highlightSymbol) {
        this.highlightSymbol = highlightSymbol;
        return this;
    }

    public TableElement columnSpacing(int columnSpacing) {
        this.columnSpacing = columnSpacing;
        return this;
    }

    @Override
    protected void draw(Frame frame, Rect area, ToolkitRunner runner) {
        var block = border(title, borderType, borderColor);
        // The rows that fit under the border and the header.
        int visible = Math.max(1, block.inner(area).height() - (header == null ? 0 : 1));
        state.scrollToSelected(visible, rows);
        var table = Table.builder()
                .rows(rows)
                .widths(widths)
                .block(block)
                .style(style)
                .highlightStyle(highlightStyle)
                .highlightSymbol(highlightSymbol)
                .columnSpacing(columnSpacing);
        if (header != null) {
            table.header(header);
        }
        frame.renderStatefulWidget(table.build(), area, state);
    }
}

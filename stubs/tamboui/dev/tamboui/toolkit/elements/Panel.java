// Stand-in for the unserved tamboui API: only what this project calls, written from its callers.
package dev.tamboui.toolkit.elements;

import dev.tamboui.layout.Layout;
import dev.tamboui.layout.Rect;
import dev.tamboui.style.Color;
import dev.tamboui.terminal.Frame;
import dev.tamboui.toolkit.app.ToolkitRunner;
import dev.tamboui.toolkit.element.Element;
import dev.tamboui.toolkit.element.StyledElement;
import dev.tamboui.widgets.Clear;
import dev.tamboui.widgets.block.BorderType;

import java.util.Arrays;
import java.util.List;

/**
 * A container: a row or a column of children sized by their constraints, or a stack of children
 * drawn over each other. With a title it has a border; with a width it is a dialog centred on the
 * screen.
 */
public final class Panel extends StyledElement<Panel> {

    /** How the children are laid out. */
    public enum Mode {
        ROW,
        COLUMN,
        STACK
    }

    private final Mode mode;
    private final String title;
    private final List<Element> children;
    private BorderType borderType = BorderType.PLAIN;
    private Color borderColor;
    private int width;

    /**
     * @param mode layout of the children
     * @param title the title on its border, {@code null} for no border
     * @param children children
     */
    public Panel(Mode mode, String title, Element... children) {
        this.mode = mode;
        this.title = title;
        this.children = Arrays.asList(children);
    }

    public Panel rounded() {
        this.borderType = BorderType.ROUNDED;
        return this;
    }

    public Panel borderColor(Color color) {
        this.borderColor = color;
        return this;
    }

    /** Makes it a dialog this many columns wide, centred, as high as its length. */
    public Panel width(int width) {
        this.width = width;
        return this;
    }

    @Override
    protected void draw(Frame frame, Rect area, ToolkitRunner runner) {
        var inner = area;
        if (width > 0) {
            int w = Math.min(width, area.width());
            int h = Math.min(length() < 0 ? area.height() : length(), area.height());
            inner = new Rect(area.x() + (area.width() - w) / 2, area.y() + (area.height() - h) / 2, w, h);
            // Clears what lies under the dialog, so that nothing behind shows through.
            frame.renderWidget(Clear.INSTANCE, inner);
            renderedArea = inner;
        }
        if (title != null) {
            var block = border(title, borderType, borderColor);
            frame.renderWidget(block, inner);
            inner = block.inner(inner);
        }
        if (mode == Mode.STACK) {
            for (var child : children) {
                child.render(frame, inner, runner);
            }
            return;
        }
        var layout = mode == Mode.ROW ? Layout.horizontal() : Layout.vertical();
        var areas = layout.constraints(children.stream().map(Element::constraint).toList()).split(inner);
        for (int i = 0; i < children.size(); i++) {
            children.get(i).render(frame, areas.get(i), runner);
        }
    }
}

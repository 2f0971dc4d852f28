// Stand-in for the unserved tamboui API: only what this project calls, written from its callers.
package dev.tamboui.toolkit.elements;

import dev.tamboui.layout.Rect;
import dev.tamboui.style.Overflow;
import dev.tamboui.terminal.Frame;
import dev.tamboui.text.Text;
import dev.tamboui.toolkit.app.ToolkitRunner;
import dev.tamboui.toolkit.element.StyledElement;
import dev.tamboui.widgets.paragraph.Paragraph;

/** A styled text, clipped or wrapped, aligned left or right. */
public final class TextElement extends StyledElement<TextElement> {
    private final String text;
    private Overflow overflow = Overflow.CLIP;
    private boolean right;

    public TextElement(String text) {
        this.text = text;
    }

    public TextElement overflow(Overflow overflow) {
        this.overflow = overflow;
        return this;
    }

    public TextElement right() {
        this.right = true;
        return this;
    }

    @Override
    protected void draw(Frame frame, Rect area, ToolkitRunner runner) {
        var paragraph = Paragraph.builder().text(Text.styled(text, style)).style(style).overflow(overflow);
        frame.renderWidget((right ? paragraph.right() : paragraph).build(), area);
    }
}

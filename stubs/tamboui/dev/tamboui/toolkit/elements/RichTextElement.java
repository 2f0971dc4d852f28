// Stand-in for the unserved tamboui API: only what this project calls, written from its callers.
package dev.tamboui.toolkit.elements;

import dev.tamboui.layout.Rect;
import dev.tamboui.terminal.Frame;
import dev.tamboui.text.Text;
import dev.tamboui.toolkit.app.ToolkitRunner;
import dev.tamboui.toolkit.element.StyledElement;
import dev.tamboui.widgets.paragraph.Paragraph;

/** A text of differently styled spans. */
public final class RichTextElement extends StyledElement<RichTextElement> {
    private final Text text;

    public RichTextElement(Text text) {
        this.text = text;
    }

    @Override
    protected void draw(Frame frame, Rect area, ToolkitRunner runner) {
        frame.renderWidget(Paragraph.builder().text(text).style(style).build(), area);
    }
}

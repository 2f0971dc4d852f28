// Stand-in for the unserved tamboui API: only what this project calls, written from its callers.
package dev.tamboui.toolkit;

import dev.tamboui.text.Text;
import dev.tamboui.toolkit.element.Element;
import dev.tamboui.toolkit.elements.ListElement;
import dev.tamboui.toolkit.elements.Panel;
import dev.tamboui.toolkit.elements.RichTextElement;
import dev.tamboui.toolkit.elements.TableElement;
import dev.tamboui.toolkit.elements.TextElement;
import dev.tamboui.toolkit.elements.TextInputElement;
import dev.tamboui.widgets.input.TextInputState;

/** Factories of the elements. */
public final class Toolkit {

    private Toolkit() {
        // Factories only
    }

    /** One styled line of text. */
    public static TextElement text(String text) {
        return new TextElement(text);
    }

    /** Differently styled spans. */
    public static RichTextElement richText(Text text) {
        return new RichTextElement(text);
    }

    /** Children side by side. */
    public static Panel row(Element... children) {
        return new Panel(Panel.Mode.ROW, null, children);
    }

    /** Children one under the other. */
    public static Panel column(Element... children) {
        return new Panel(Panel.Mode.COLUMN, null, children);
    }

    /** Children drawn over each other, the later on top. */
    public static Panel stack(Element... children) {
        return new Panel(Panel.Mode.STACK, null, children);
    }

    /** A bordered column with its title on the border. */
    public static Panel panel(String title, Element... children) {
        return new Panel(Panel.Mode.COLUMN, title, children);
    }

    /** A bordered column centred on the screen, sized by width and length. */
    public static Panel dialog(String title, Element... children) {
        return panel(title, children).width(Integer.MAX_VALUE);
    }

    /** Blank, sharing what remains. */
    public static TextElement spacer() {
        return text("");
    }

    /** Blank, of a fixed size. */
    public static TextElement spacer(int length) {
        return text("").length(length);
    }

    public static TableElement table() {
        return new TableElement();
    }

    public static TextInputElement textInput(TextInputState state) {
        return new TextInputElement(state);
    }

    public static ListElement<Object> list() {
        return new ListElement<>();
    }
}

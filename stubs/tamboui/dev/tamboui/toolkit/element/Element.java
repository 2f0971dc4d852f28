// Stand-in for the unserved tamboui API: only what this project calls, written from its callers.
package dev.tamboui.toolkit.element;

import dev.tamboui.layout.Constraint;
import dev.tamboui.layout.Rect;
import dev.tamboui.terminal.Frame;
import dev.tamboui.toolkit.app.ToolkitRunner;

/** A piece of the screen, laid out by its parent and drawn on every frame. */
public interface Element {

    /** @return its size along the parent's direction, a share of what remains by default */
    default Constraint constraint() {
        return Constraint.fill();
    }

    /**
     * Draws it.
     *
     * @param frame frame drawn
     * @param area where it goes
     * @param runner the runner drawing the frame, which knows the focus
     */
    void render(Frame frame, Rect area, ToolkitRunner runner);
}

// Stand-in for the unserved tamboui API: only what this project calls, written from its callers.
package dev.tamboui.toolkit.app;

/** Which element has the focus, by id; the element may be drawn only from the next frame on. */
public final class FocusManager {
    private String focusedId;

    public String focusedId() {
        return focusedId;
    }

    public void setFocus(String id) {
        this.focusedId = id;
    }
}

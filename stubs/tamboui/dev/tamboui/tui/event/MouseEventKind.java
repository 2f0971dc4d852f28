// Stand-in for the unserved tamboui API: only what this project calls, written from its callers.
package dev.tamboui.tui.event;

/** What the mouse did. */
public enum MouseEventKind {
    PRESS,
    RELEASE,
    SCROLL_UP,
    SCROLL_DOWN
}

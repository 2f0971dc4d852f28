// Stand-in for the unserved tamboui API: only what this project calls, written from its callers.
package dev.tamboui.toolkit.event;

/** Whether a handler used an event, which stops its routing. */
public enum EventResult {
    HANDLED,
    UNHANDLED;

    public boolean isHandled() {
        return this == HANDLED;
    }
}

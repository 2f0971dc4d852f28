// Stand-in for the unserved tamboui API: only what this project calls, written from its callers.
package dev.tamboui.toolkit.event;

import dev.tamboui.tui.event.KeyEvent;

/** Handles a key. */
@FunctionalInterface
public interface KeyEventHandler {
    EventResult handle(KeyEvent event);
}

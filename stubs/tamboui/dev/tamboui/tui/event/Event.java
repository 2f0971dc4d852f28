// Stand-in for the unserved tamboui API: only what this project calls, written from its callers.
package dev.tamboui.tui.event;

/** An input event read from the terminal. */
public interface Event {}

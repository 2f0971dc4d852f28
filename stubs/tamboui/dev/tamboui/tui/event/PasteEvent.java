// Stand-in for the unserved tamboui API: only what this project calls, written from its callers.
package dev.tamboui.tui.event;

/**
 * A bracketed paste, the whole pasted text in one event.
 *
 * @param text pasted text
 */
public record PasteEvent(String text) implements Event {}

// Stand-in for the unserved tamboui API: only what this project calls, written from its callers.
package dev.tamboui.tui.event;

/**
 * A mouse report.
 *
 * @param kind what happened
 * @param leftButton whether the left button is the one pressed or released
 * @param x column, from 0
 * @param y row, from 0
 */
public record MouseEvent(MouseEventKind kind, boolean leftButton, int x, int y) implements Event {

    /** @return whether a button went down */
    public boolean isPress() {
        return kind == MouseEventKind.PRESS;
    }

    /** @return whether it is the left button */
    public boolean isLeftButton() {
        return leftButton;
    }
}

// Stand-in for the unserved tamboui API: only what this project calls, written from its callers.
package dev.tamboui.tui.event;

/**
 * A key press.
 *
 * @param key which key
 * @param character the character of a {@link Key#CHAR} key, the letter of a Ctrl key
 * @param ctrl whether Ctrl was held
 * @param shift whether Shift was held
 */
public record KeyEvent(Key key, char character, boolean ctrl, boolean shift) implements Event {

    /** The keys told apart. */
    public enum Key {
        CHAR,
        ENTER,
        TAB,
        BACKSPACE,
        DELETE,
        ESCAPE,
        UP,
        DOWN,
        LEFT,
        RIGHT,
        HOME,
        END,
        PAGE_UP,
        PAGE_DOWN
    }

    /** A plain character. */
    public static KeyEvent ofChar(char character) {
        return new KeyEvent(Key.CHAR, character, false, false);
    }

    /** A key without modifiers. */
    public static KeyEvent of(Key key) {
        return new KeyEvent(key, '\0', false, false);
    }

    /** @return whether it is this plain character, without Ctrl */
    public boolean isChar(char c) {
        return key == Key.CHAR && !ctrl && character == c;
    }

    public boolean hasCtrl() {
        return ctrl;
    }

    public boolean hasShift() {
        return shift;
    }

    public boolean isCtrlC() {
        return key == Key.CHAR && ctrl && character == 'c';
    }

    public boolean isConfirm() {
        return key == Key.ENTER;
    }

    public boolean isCancel() {
        return key == Key.ESCAPE;
    }

    public boolean isSelect() {
        return isChar(' ');
    }

    public boolean isQuit() {
        return isChar('q');
    }

    public boolean isFocusNext() {
        return key == Key.TAB && !shift;
    }

    public boolean isFocusPrevious() {
        return key == Key.TAB && shift;
    }

    public boolean isDeleteForward() {
        return key == Key.DELETE;
    }

    public boolean isUp() {
        return key == Key.UP;
    }

    public boolean isDown() {
        return key == Key.DOWN;
    }

    public boolean isRight() {
        return key == Key.RIGHT;
    }

    public boolean isHome() {
        return key == Key.HOME;
    }

    public boolean isEnd() {
        return key == Key.END;
    }

    public boolean isPageUp() {
        return key == Key.PAGE_UP;
    }

    public boolean isPageDown() {
        return key == Key.PAGE_DOWN;
    }
}

// Stand-in for the unserved tamboui API: only what this project calls, written from its callers.
package dev.tamboui.tui;

import dev.tamboui.terminal.Backend;
import dev.tamboui.tui.event.Event;
import dev.tamboui.tui.event.KeyEvent;
import dev.tamboui.tui.event.KeyEvent.Key;
import dev.tamboui.tui.event.MouseEvent;
import dev.tamboui.tui.event.MouseEventKind;
import dev.tamboui.tui.event.PasteEvent;

import java.io.IOException;

/** The terminal side of the loop: sets the terminal up, reads its input as events, restores it. */
public final class TuiRunner {
    /** How long the rest of an escape sequence may take before a lone Esc is read. */
    private static final int ESCAPE_WAIT_MILLIS = 30;
    /** How long a bracketed paste may pause before it is taken as ended. */
    private static final int PASTE_WAIT_MILLIS = 1000;
    private static final String PASTE_END = "\u001b[201~";

    private final Backend backend;
    private final TuiConfig config;

    public TuiRunner(Backend backend, TuiConfig config) {
        this.backend = backend;
        this.config = config;
    }

    public Backend backend() {
        return backend;
    }

    /** Raw mode, the alternate screen, no cursor, and the mouse and paste modes asked for. */
    public void open() throws IOException {
        backend.enableRawMode();
        backend.enterAlternateScreen();
        backend.hideCursor();
        if (config.mouseCapture()) {
            backend.enableMouseCapture();
        }
        if (config.bracketedPaste()) {
            backend.writeRaw("\u001b[?2004h");
        }
        backend.flush();
    }

    /** Gives the terminal back as it was. */
    public void restore() throws IOException {
        if (config.bracketedPaste()) {
            backend.writeRaw("\u001b[?2004l");
        }
        if (config.mouseCapture()) {
            backend.disableMouseCapture();
        }
        backend.showCursor();
        backend.leaveAlternateScreen();
        backend.disableRawMode();
        backend.flush();
    }

    /**
     * Reads the next event.
     *
     * @param timeoutMillis how long to wait for input
     * @return the event, {@code null} when nothing came or the input is not understood
     */
    public Event read(int timeoutMillis) throws IOException {
        int c = backend.read(timeoutMillis);
        if (c < 0) {
            return null;
        }
        if (c == 27) {
            int next = backend.read(ESCAPE_WAIT_MILLIS);
            if (next == '[') {
                return csi();
            }
            if (next == 'O') {
                return cursorKey(backend.read(ESCAPE_WAIT_MILLIS), 1);
            }
            return KeyEvent.of(Key.ESCAPE);
        }
        return switch (c) {
            case 13, 10 -> KeyEvent.of(Key.ENTER);
            case 9 -> KeyEvent.of(Key.TAB);
            case 127, 8 -> KeyEvent.of(Key.BACKSPACE);
            // Ctrl with a letter arrives as its position in the alphabet.
            default -> c < 32 ? new KeyEvent(Key.CHAR, (char) ('a' + c - 1), true, false) : KeyEvent.ofChar((char) c);
        };
    }

    /** A control sequence after ESC [: a key, a mouse report or a paste. */
    private Event csi() throws IOException {
        var params = new StringBuilder();
        int c;
        while ((c = backend.read(ESCAPE_WAIT_MILLIS)) >= 0 && (c < 0x40 || c > 0x7e)) {
            params.append((char) c);
        }
        if (c < 0) {
            return null;
        }
        try {
            if (params.length() > 0 && params.charAt(0) == '<') {
                return mouse(params.substring(1).split(";"), c == 'M');
            }
            return key(c, params.toString().split(";"));
        } catch (NumberFormatException e) {
            // A report that is not input, such as a reply to a terminal query.
            return null;
        }
    }

    /** A key sequence: its parameters, then its final character. */
    private Event key(int c, String[] fields) throws IOException {
        int modifiers = fields.length > 1 ? Integer.parseInt(fields[1]) : 1;
        if (c != '~') {
            return c == 'Z' ? new KeyEvent(Key.TAB, '\0', false, true) : cursorKey(c, modifiers);
        }
        return switch (fields[0]) {
            case "1", "7" -> key(Key.HOME, modifiers);
            case "4", "8" -> key(Key.END, modifiers);
            case "3" -> key(Key.DELETE, modifiers);
            case "5" -> key(Key.PAGE_UP, modifiers);
            case "6" -> key(Key.PAGE_DOWN, modifiers);
            case "200" -> paste();
            default -> null;
        };
    }

    /** The arrows, Home and End, by their final letter. */
    private static Event cursorKey(int c, int modifiers) {
        return switch (c) {
            case 'A' -> key(Key.UP, modifiers);
            case 'B' -> key(Key.DOWN, modifiers);
            case 'C' -> key(Key.RIGHT, modifiers);
            case 'D' -> key(Key.LEFT, modifiers);
            case 'H' -> key(Key.HOME, modifiers);
            case 'F' -> key(Key.END, modifiers);
            default -> null;
        };
    }

    /** A key with the xterm modifier number: 1 plus 1 for Shift and 4 for Ctrl. */
    private static KeyEvent key(Key key, int modifiers) {
        int bits = Math.max(0, modifiers - 1);
        return new KeyEvent(key, '\0', (bits & 4) != 0, (bits & 1) != 0);
    }

    /** An SGR mouse report: button code, column and row from 1, press (M) or release (m). */
    private static Event mouse(String[] fields, boolean press) {
        if (fields.length != 3) {
            return null;
        }
        int button = Integer.parseInt(fields[0]);
        int x = Integer.parseInt(fields[1]) - 1;
        int y = Integer.parseInt(fields[2]) - 1;
        // Drags (bit 32) are not used.
        if ((button & 32) != 0) {
            return null;
        }
        if ((button & 64) != 0) {
            return new MouseEvent((button & 1) == 0 ? MouseEventKind.SCROLL_UP : MouseEventKind.SCROLL_DOWN, false, x, y);
        }
        return new MouseEvent(press ? MouseEventKind.PRESS : MouseEventKind.RELEASE, (button & 3) == 0, x, y);
    }

    /** The pasted text, up to the end marker. */
    private Event paste() throws IOException {
        var text = new StringBuilder();
        int c;
        while ((c = backend.read(PASTE_WAIT_MILLIS)) >= 0) {
            text.append((char) c);
            if (text.length() >= PASTE_END.length() && text.lastIndexOf(PASTE_END) == text.length() - PASTE_END.length()) {
                text.setLength(text.length() - PASTE_END.length());
                break;
            }
        }
        return new PasteEvent(text.toString());
    }
}

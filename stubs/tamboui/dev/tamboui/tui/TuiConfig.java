// Stand-in for the unserved tamboui API: only what this project calls, written from its callers.
package dev.tamboui.tui;

/**
 * What the terminal loop turns on.
 *
 * @param mouseCapture whether mouse reports are asked for
 * @param bracketedPaste whether pastes arrive as one event
 */
public record TuiConfig(boolean mouseCapture, boolean bracketedPaste) {

    public static Builder builder() {
        return new Builder();
    }

    /** Builds a configuration, everything off by default. */
    public static final class Builder {
        private boolean mouseCapture;
        private boolean bracketedPaste;

        public Builder mouseCapture(boolean mouseCapture) {
            this.mouseCapture = mouseCapture;
            return this;
        }

        public Builder bracketedPaste(boolean bracketedPaste) {
            this.bracketedPaste = bracketedPaste;
            return this;
        }

        public TuiConfig build() {
            return new TuiConfig(mouseCapture, bracketedPaste);
        }
    }
}

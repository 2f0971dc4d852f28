package io.jenkins.tools.pluginmodernizer.tui;

import dev.tamboui.style.Color;
import dev.tamboui.toolkit.Toolkit;
import dev.tamboui.toolkit.element.Element;
import dev.tamboui.toolkit.elements.TextElement;
import dev.tamboui.toolkit.event.EventResult;
import dev.tamboui.tui.event.KeyEvent;
import dev.tamboui.widgets.input.TextInputState;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * Completion popup of a {@link dev.tamboui.widgets.input.TextInputState input field}: finds the term under the cursor,
 * delivers the matching choices and fits the chosen one into place. A screen which wants completing asks it first in
 * its key handler and puts the render under its input.
 */
final class InputCompletion {

    /**
     * The term which gets completed, its place in the input and its text.
     *
     * @param start first character, counted in characters
     * @param end end, exclusive
     * @param text text of the term
     */
    record Span(int start, int end, String text) {}

    /**
     * One choice for the completion.
     *
     * @param value what gets inserted when chosen
     * @param label shown text
     * @param continues choice which leads one level deeper, like a directory: it stays open for further completion
     *     once chosen
     */
    record Choice(String value, String label, boolean continues) {}

    /**
     * Source of choices: finds the completable term under the cursor and answers for it, which is what makes the popup
     * fit anything, path, recipe or command.
     */
    interface Source {

        /**
         * Finds the completable term under the cursor.
         *
         * @param text whole input
         * @param cursor cursor position in characters
         * @return span, empty when there is nothing to complete
         */
        Optional<Span> spanAt(String text, int cursor);

        /**
         * Choices fitting the term.
         *
         * @param span span
         * @return fitting choices, in the display order
         */
        List<Choice> choices(Span span);

        /**
         * Heading of the popup for the currently open term.
         *
         * @param span span
         * @return title
         */
        String title(Span span);
    }

    /** So many rows are displayed at most, the rest is reached by scrolling. */
    private static final int VISIBLE_ROWS = 6;

    /** Input getting completed. */
    private final TextInputState input;

    /** Source of spans and choices. */
    private final Source source;

    /** Span currently open, {@code null} when there is nothing to complete. */
    private Span span;

    /** Choices of the open span. */
    private List<Choice> choices = List.of();

    /** Highlighted choice. */
    private int selected;

    /** Text of the term whose popup was dismissed with Esc. */
    private String dismissed;

    /**
     * Creates the completion.
     *
     * @param input input getting completed
     * @param source source of spans and choices
     */
    InputCompletion(TextInputState input, Source source) {
        this.input = input;
        this.source = source;
    }

    /**
     * Runs after every keystroke: asks the source for the span again and rebuilds the choices, resetting the
     * highlight, only when the text of the term changed.
     */
    void refresh() {
        // The span is worked out again on every call, since the cursor or the text may have moved.
        Optional<Span> current = source.spanAt(input.text(), input.cursorPosition());
        String previous = span == null ? null : span.text();
        span = current.orElse(null);
        if (span == null) {
            choices = List.of();
            // Leaving every term clears the dismissal, so a term with the dismissed text can show
            // its popup again later.
            dismissed = null;
            return;
        }
        // Compared by text alone. Moving the cursor within the same term keeps the choices and the
        // highlight.
        if (!span.text().equals(previous)) {
            choices = source.choices(span);
            selected = 0;
        }
    }

    /**
     * The popup shows while there is a term, it was not dismissed with Esc and it is not already complete.
     *
     * @return whether to show the popup
     */
    boolean active() {
        // Esc hides the popup only for the exact text dismissed. Typing one more character brings
        // it back.
        return span != null && !span.text().equals(dismissed) && !complete();
    }

    /**
     * The popup has nothing further to offer once the term is a finished value and itself the only choice.
     *
     * @return whether the term has reached its end
     */
    private boolean complete() {
        // A continuing choice, like a directory, keeps the popup open even when it is fully typed.
        return choices.size() == 1
                && !choices.getFirst().continues()
                && choices.getFirst().value().equals(span.text());
    }

    /** Keys of the completion: arrows move the highlight, Tab completes, Esc dismisses the popup. */
    EventResult onKey(KeyEvent event) {
        if (!active()) {
            return EventResult.UNHANDLED;
        }
        if (event.isUp()) {
            select(selected - 1);
        } else if (event.isDown()) {
            select(selected + 1);
        } else if (event.isFocusNext()) {
            String completed = commonPrefix();
            // Tab first extends to the common prefix, and takes the highlighted choice only when
            // that adds nothing. With "apple" and "apricot", "a" becomes "ap", and the next Tab
            // inserts the highlighted value.
            if (completed.length() <= span.text().length() && !choices.isEmpty()) {
                completed = choices.get(selected).value();
            }
            // Nothing would change, so the Tab is left to the caller.
            if (completed.equals(span.text())) {
                return EventResult.UNHANDLED;
            }
            replace(completed);
        } else if (event.isCancel()) {
            dismissed = span.text();
        } else {
            return EventResult.UNHANDLED;
        }
        return EventResult.HANDLED;
    }

    /**
     * Enter applies the selected choice, moving the cursor behind it, and tells whether it did: the caller only submits
     * when it did not.
     *
     * @return whether Enter was used
     */
    boolean acceptOnEnter() {
        return acceptOnEnter(false);
    }

    /**
     * Enter applies the selected choice, moving the cursor behind it, and tells whether it did: the caller only submits
     * when it did not. The term under the cursor is replaced, not the whole input.
     *
     * @param onlyContinuing only accept a choice which continues
     * @return whether Enter was used
     */
    boolean acceptOnEnter(boolean onlyContinuing) {
        // The continuing test applies only when onlyContinuing is set, because && binds tighter
        // than ||.
        if (!active() || choices.isEmpty() || onlyContinuing && !choices.get(selected).continues()) {
            return false;
        }
        String completed = choices.get(selected).value();
        // A term that already equals the highlighted value lets Enter fall through to submit.
        if (completed.equals(span.text())) {
            return false;
        }
        replace(completed);
        return true;
    }

    /**
     * The popup, an empty element of zero height while inactive.
     *
     * @return element
     */
    Element render() {
        if (!active()) {
            // Zero height, so an inactive popup takes no room in the layout.
            return Toolkit.text("").length(0);
        }
        List<Element> rows = new ArrayList<>();
        if (choices.isEmpty()) {
            // This row is why height() counts at least one row when there are no choices.
            rows.add(Toolkit.text("No match").fg(Color.GRAY).length(1));
        }
        // The window scrolls only once the highlight passes the last visible row. With 10 choices:
        // selected 2 gives first 0, selected 8 gives 3 (rows 3–8), and selected 9 gives 4, clamped
        // to 10 − 6.
        int first = Math.clamp(selected - VISIBLE_ROWS + 1, 0, Math.max(0, choices.size() - VISIBLE_ROWS));
        for (int i = first; i < Math.min(choices.size(), first + VISIBLE_ROWS); i++) {
            Choice choice = choices.get(i);
            TextElement row = Toolkit.text(" " + choice.label())
                    .fg(choice.continues() ? InteractiveApp.SKY : Color.WHITE)
                    .length(1);
            // The highlight colors override the sky color of a continuing choice.
            rows.add(i == selected
                    ? row.fg(Color.BLACK).bg(InteractiveApp.SKY).bold()
                    : row);
        }
        String title = " %s · %d ".formatted(source.title(span), choices.size());
        return Toolkit.panel(
                        title, Toolkit.column(rows.toArray(Element[]::new)))
                .rounded()
                .borderColor(Color.DARK_GRAY)
                .length(height());
    }

    /**
     * Height of the popup, borders included, for the layout.
     *
     * @return rows
     */
    int height() {
        // Adds two rows for the borders. 10 choices give 6 + 2 = 8, and no choices give 1 + 2 for
        // the "No match" row.
        return active() ? Math.max(1, Math.min(choices.size(), VISIBLE_ROWS)) + 2 : 0;
    }

    /**
     * Longest common start of the choices, at least the typed term.
     *
     * @return common prefix
     */
    private String commonPrefix() {
        if (choices.isEmpty()) {
            return span.text();
        }
        String shared = choices.getFirst().value();
        for (Choice choice : choices) {
            int length = 0;
            // Compared case-insensitively, but the kept text comes from the first choice, so the
            // completed case follows it.
            while (length < shared.length()
                    && length < choice.value().length()
                    && Character.toLowerCase(shared.charAt(length))
                            == Character.toLowerCase(
                                    choice.value().charAt(length))) {
                length++;
            }
            shared = shared.substring(0, length);
        }
        // The prefix counts only when it extends the typed term. With "Ap" typed and choices
        // "apple" and "apricot", the shared "ap" adds nothing, so "Ap" stays.
        boolean extendsTyped = shared.toLowerCase(Locale.ROOT).startsWith(span.text().toLowerCase(Locale.ROOT));
        return extendsTyped && shared.length() > span.text().length() ? shared : span.text();
    }

    /** Moves the highlight, wrapping around at both ends. */
    private void select(int index) {
        if (!choices.isEmpty()) {
            // floorMod wraps the index, so -1 goes to the last choice and size goes to 0.
            selected = Math.floorMod(index, choices.size());
        }
    }

    /** Replaces the term under the cursor with the value, the cursor goes behind it and the choices refill. */
    private void replace(String value) {
        String text = input.text();
        input.setText(text.substring(0, span.start()) + value + text.substring(span.end()));
        // The cursor is set only by relative moves, so it walks from the start to the end of the
        // inserted value.
        input.moveCursorToStart();
        for (int i = 0; i < span.start() + value.length(); i++) {
            input.moveCursorRight();
        }
        // Rebuilds the span at the new cursor. The changed text resets the choices and the
        // highlight.
        refresh();
    }
}

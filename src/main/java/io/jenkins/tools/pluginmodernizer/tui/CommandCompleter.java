package io.jenkins.tools.pluginmodernizer.tui;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Supplier;

/**
 * Completes the command line: the command at the start, the recipe after a command which takes one, and the plugins
 * after a command which takes plugins. The plugins are completed by {@link PathCompleter}.
 */
final class CommandCompleter implements InputCompletion.Source {

    /**
     * A command of the prompt.
     *
     * @param name full name
     * @param alias short name, {@code null} when there is none
     * @param description what it does, shown next to it
     * @param takesRecipe whether a recipe follows it
     * @param takesPlugins whether plugins follow it
     */
    record Command(String name, String alias, String description, boolean takesRecipe, boolean takesPlugins) {

        /** Whether the word is this command, by name or short name. */
        boolean matches(String word) {
            // Written as word.equals(alias) so that a null alias simply never matches. The word
            // itself must not be null.
            return name.equals(word) || word.equals(alias);
        }

        /** Full name, short name and description together, as shown in the popup. */
        String label() {
            // The name is padded to 15 columns and the short name to 3, so descriptions line up. A
            // missing short name leaves three blanks.
            return "%-15s %-3s %s".formatted(name, alias == null ? "" : alias, description);
        }
    }

    /** Which list the currently open token is completed from. */
    private enum Kind {
        COMMAND,
        RECIPE,
        PATH
    }

    /** Commands the prompt knows. */
    static final List<Command> COMMANDS = List.of(
            new Command("fetch-metadata", "fm", "queue fetch-metadata for plugins", false, true),
            new Command("recipes", "r", "filter recipes, or open one for plugins", true, true),
            new Command("dry-run", "dr", "apply a recipe locally", true, true),
            new Command("run", null, "apply a recipe and open pull requests", true, true),
            new Command("doctor", "doc", "check the environment and installed JDKs", false, false),
            new Command("tasks", "t", "go to the tasks", false, false),
            new Command("logs", "l", "go to the logs", false, false),
            new Command("search", "s", "search the logs, without text to clear it", false, false),
            new Command("actions", "a", "go to the actions", false, false),
            new Command("clear", null, "remove finished tasks, or 'clear logs' to empty the logs", false, false),
            new Command("quit", "q", "quit", false, false));

    /** Recipes, read when recipe choices are built. */
    private final Supplier<List<RecipeInfo>> recipes;

    /** Completer for the plugins after a command which takes them. */
    private final PathCompleter paths;

    /** What the currently open token is completed from. */
    private Kind kind;

    /**
     * Creates the completer.
     *
     * @param recipes supplier of the recipes, asked each time recipe choices are built
     * @param paths path and plugin completer
     */
    CommandCompleter(Supplier<List<RecipeInfo>> recipes, PathCompleter paths) {
        this.recipes = recipes;
        this.paths = paths;
    }

    /**
     * Finds a command by what is typed.
     *
     * @param word word
     * @return the command, empty when unknown
     */
    static Optional<Command> find(String word) {
        // The first match in list order wins, so names and short names must stay unique across
        // commands.
        return COMMANDS.stream().filter(command -> command.matches(word)).findFirst();
    }

    /**
     * The term under the cursor with what it is completed from: a command word at the start, after that a recipe name
     * or a path, depending on the command and how far the line is.
     */
    @Override
    public Optional<InputCompletion.Span> spanAt(String text, int cursor) {
        // An out-of-range cursor is clamped into the text instead of throwing.
        int position = Math.clamp(cursor, 0, text.length());
        int start = position;
        // The term runs from the whitespace before the cursor to the whitespace after it. A cursor
        // inside "Upgrade" covers the whole word.
        while (start > 0 && !Character.isWhitespace(text.charAt(start - 1))) {
            start--;
        }
        int end = position;
        while (end < text.length() && !Character.isWhitespace(text.charAt(end))) {
            end++;
        }
        // Only the text before the term decides what it completes. Nothing before it means the
        // first word, a command.
        String before = text.substring(0, start).strip();
        if (before.isEmpty()) {
            kind = Kind.COMMAND;
            return Optional.of(new InputCompletion.Span(start, end, text.substring(start, end)));
        }
        // before is stripped and not empty, so words[0] is the command word.
        String[] words = before.split("\\s+");
        Optional<Command> command = find(words[0]);
        // Unknown command: nothing is completed and kind keeps its old value, which is only read
        // after a span is returned.
        if (command.isEmpty()) {
            return Optional.empty();
        }
        // A recipe is completed only in the second word. From the third word on, a command that
        // takes plugins completes paths, as in "dry-run X |".
        if (words.length == 1 && command.get().takesRecipe()) {
            kind = Kind.RECIPE;
            return Optional.of(new InputCompletion.Span(start, end, text.substring(start, end)));
        }
        if (command.get().takesPlugins()) {
            kind = Kind.PATH;
            // Gets the raw cursor. The path completer works out its own span.
            return paths.spanAt(text, cursor);
        }
        return Optional.empty();
    }

    /**
     * Commands whose name or short name starts with the typed text, recipes containing it with the prefixed ones
     * first, or the choices of the path completer.
     */
    @Override
    public List<InputCompletion.Choice> choices(InputCompletion.Span span) {
        String typed = span.text().toLowerCase(Locale.ROOT);
        // kind comes from the last spanAt, so choices and title must follow spanAt for the same
        // span.
        return switch (kind) {
            // typed is lowercased, so this prefix test relies on the command names and short names
            // being lowercase.
            case COMMAND -> COMMANDS.stream()
                    .filter(command -> command.name().startsWith(typed)
                            || command.alias() != null && command.alias().startsWith(typed))
                    .map(command -> new InputCompletion.Choice(command.name(), command.label(), false))
                    .toList();
            // Sorting on the boolean puts false, the prefix matches, first. The sort is stable, so
            // each group keeps the order from the supplier.
            case RECIPE -> recipes.get().stream()
                    .filter(recipe -> recipe.name().toLowerCase(Locale.ROOT).contains(typed))
                    .sorted(Comparator.comparing(
                            recipe -> !recipe.name().toLowerCase(Locale.ROOT).startsWith(typed)))
                    .map(recipe -> new InputCompletion.Choice(recipe.name(), recipe.name(), false))
                    .toList();
            case PATH -> paths.choices(span);
        };
    }

    /** Names what is currently completed, as the popup heading. */
    @Override
    public String title(InputCompletion.Span span) {
        return switch (kind) {
            case COMMAND -> "commands";
            case RECIPE -> "recipes";
            case PATH -> paths.title(span);
        };
    }
}

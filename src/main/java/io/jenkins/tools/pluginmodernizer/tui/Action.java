package io.jenkins.tools.pluginmodernizer.tui;

import java.util.Arrays;
import java.util.Optional;

/**
 * Command runnable straight from the prompt, with a short form and a description.
 */
public enum Action {

    /** Lists the available recipes. */
    RECIPES("recipes", "r", "Available recipes"),

    /** Fetches the local metadata of plugins. */
    FETCH_METADATA("fetch-metadata", "fm", "Build local metadata of a plugin"),

    /** Checks the environment. */
    DOCTOR("doctor", "doc", "Check the environment and the installed JDKs");

    private final String label;
    private final String alias;
    private final String description;

    Action(String label, String alias, String description) {
        this.label = label;
        this.alias = alias;
        this.description = description;
    }

    /** CLI command. */
    public String label() {
        return label;
    }

    /** Short form of the command. */
    public String alias() {
        return alias;
    }

    /** Description. */
    public String description() {
        return description;
    }

    /**
     * Finds the action matching the first word, by command or short form.
     *
     * @param command the first word
     * @return the action
     */
    public static Optional<Action> fromCommand(String command) {
        // Matches exactly and case-sensitively on either form, so a null or unknown word gives an
        // empty result. The first declared action wins, so a short form used by two actions would
        // hide the later one.
        return Arrays.stream(values())
                .filter(action -> action.label.equals(command) || action.alias.equals(command))
                .findFirst();
    }
}

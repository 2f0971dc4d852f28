package io.jenkins.tools.pluginmodernizer.tui;

import java.nio.file.Path;
import java.util.List;

/**
 * Source of data for the TUI, the view asks it for everything it shows and runs.
 */
public interface ModernizerBackend {

    /**
     * Version.
     *
     * @return version
     */
    String version();

    /**
     * Recipes of the modernizer.
     *
     * @return recipes
     */
    List<RecipeInfo> recipes();

    /**
     * Expands the plugins as typed into plugin names.
     *
     * @param plugins plugins as typed
     * @return plugin names
     */
    List<String> expandPlugins(String plugins);

    /**
     * Fetches the metadata of plugins without applying a recipe.
     *
     * @param plugins plugins
     * @return whether it succeeded
     * @throws Exception when metadata could not be fetched
     */
    boolean fetchMetadata(String plugins) throws Exception;

    /**
     * Applies a modernization recipe.
     *
     * @param recipe recipe name
     * @param plugins plugins
     * @param dryRun whether to keep the changes local
     * @return whether it succeeded
     * @throws Exception when the recipe could not be applied
     */
    boolean applyRecipe(String recipe, String plugins, boolean dryRun) throws Exception;

    /**
     * Local sources directory of a plugin.
     *
     * @param plugin plugin
     * @return directory
     */
    Path sources(String plugin);

    /**
     * Environment checks of the doctor tab.
     *
     * @return checks
     */
    List<DoctorCheck> doctor();

    /**
     * Whether pull requests are opened as drafts.
     *
     * @return draft
     */
    boolean draft();
}

package io.jenkins.tools.pluginmodernizer.tui;

/**
 * A selectable modernization recipe.
 *
 * @param name The recipe name
 * @param description A short human-readable description
 */
public record RecipeInfo(String name, String description) {}

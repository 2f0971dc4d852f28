/*
 * Tests the completion of paths, commands and recipes in the input fields, against a temporary
 * folder tree. `paths()` builds that tree and a `PathCompleter` rooted at it. The first test
 * checks how `@`-tokens are found, resolved and listed. The second checks that a
 * `CommandCompleter` offers command names, then recipe names, then paths, each by the word the
 * cursor is in. The third drives an `InputCompletion` over a `TextInputState` with Up, Tab, Enter
 * and Escape.
 */
package io.jenkins.tools.pluginmodernizer.tui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tamboui.toolkit.event.EventResult;
import dev.tamboui.tui.event.KeyEvent;
import dev.tamboui.widgets.input.TextInputState;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The completion of paths, commands and recipes in the input fields. */
class CompletionTest {
    @TempDir
    Path base;

    /**
     * The tree gives the text "s" three matches of both kinds and cases, and gives "." a dot file.
     * The home folder, `base/home`, is never created, so `~` is checked only as a resolved path.
     */
    private PathCompleter paths() throws IOException {
        Files.createDirectories(base.resolve("src/main"));
        Files.createDirectories(base.resolve("Sources"));
        Files.createFile(base.resolve("settings.txt"));
        Files.createFile(base.resolve(".hidden"));
        return new PathCompleter(base, base.resolve("home"));
    }

    @Test
    void pathTokensResolveAndListFoldersFirst() throws IOException {
        var completer = paths();
        // In "fm @src/m,x" the `@` is at index 3 and the comma at 9, so with the cursor at 5 the
        // token spans 3 to 9 and its text leaves out both. In "a@b" the `@` follows a letter, and
        // no token is found.
        assertEquals(Optional.of(new PathCompleter.Token(3, 9, "src/m")), PathCompleter.tokenAt("fm @src/m,x", 5));
        assertEquals(Optional.empty(), PathCompleter.tokenAt("a@b", 2));
        assertEquals(base.resolve("home/x"), completer.resolve("~/x"));
        assertEquals(base.resolve("src"), completer.resolve("src/main/.."));
        // Folders come before files, and "Sources" sorts before "src" since 'S' precedes 's'. "s"
        // also matches "Sources", so the match ignores case.
        assertEquals(
                List.of(
                        new PathCompleter.Candidate("Sources", true),
                        new PathCompleter.Candidate("src", true),
                        new PathCompleter.Candidate("settings.txt", false)),
                completer.candidates("s"));
        assertEquals(List.of(new PathCompleter.Candidate(".hidden", false)), completer.candidates("."));
        // A parent folder that does not exist gives no candidates rather than an error.
        assertEquals(List.of(), completer.candidates("missing/"));
        // The last segment "ma" is replaced by "main", and a folder gets a trailing slash.
        assertEquals("src/main/", PathCompleter.complete("src/ma", new PathCompleter.Candidate("main", true)));
    }

    @Test
    void commandLineCompletesCommandsRecipesThenPaths() throws IOException {
        var recipes = List.of(new RecipeInfo("RemoveUnusedImports", ""), new RecipeInfo("UpgradeToJava21", ""));
        var completer = new CommandCompleter(() -> recipes, paths());
        var command = completer.spanAt("d", 1).orElseThrow();
        assertEquals(List.of("dry-run", "doctor"), completer.choices(command).stream().map(InputCompletion.Choice::value).toList());
        assertEquals("commands", completer.title(command));
        // Contained anywhere, the names that start with the text first.
        var recipe = completer.spanAt("dr u", 4).orElseThrow();
        assertEquals(List.of("UpgradeToJava21", "RemoveUnusedImports"),
                completer.choices(recipe).stream().map(InputCompletion.Choice::value).toList());
        // The cursor at 22 is the end of the line, and the span's text leaves out the `@`.
        var path = completer.spanAt("dr UpgradeToJava21 @sr", 22).orElseThrow();
        assertEquals("sr", path.text());
        assertEquals(List.of("src/"), completer.choices(path).stream().map(InputCompletion.Choice::value).toList());
        // An unknown command gives no span, and so does "doctor", which takes no argument.
        assertEquals(Optional.empty(), completer.spanAt("unknown x", 9));
        assertEquals(Optional.empty(), completer.spanAt("doctor x", 8));
    }

    @Test
    void tabExtendsTheCommonPrefixThenTakesTheChoiceAndEscDismisses() throws IOException {
        var input = new TextInputState("fm @s");
        var completion = new InputCompletion(input, paths());
        completion.refresh();
        assertTrue(completion.active());
        // Up then Tab: the common prefix of the three matches is the typed "s" already, so Tab
        // takes the selected choice, which Up wrapped to, settings.txt.
        assertEquals(5, completion.height());
        // Up wraps to the last choice.
        assertEquals(EventResult.HANDLED, completion.onKey(KeyEvent.of(KeyEvent.Key.UP)));
        assertEquals(EventResult.HANDLED, completion.onKey(KeyEvent.of(KeyEvent.Key.TAB)));
        assertEquals("fm @settings.txt", input.text());
        assertFalse(completion.active(), "a finished value closes the popup");
        input.setText("fm @sr");
        // The span is looked up at the cursor, so the cursor must sit after "sr" before the
        // refresh.
        input.moveCursorToEnd();
        completion.refresh();
        assertTrue(completion.acceptOnEnter(true), "a folder is taken on Enter");
        assertEquals("fm @src/", input.text());
        completion.onKey(KeyEvent.of(KeyEvent.Key.ESCAPE));
        assertFalse(completion.active());
        // Once Escape has dismissed the popup, Tab is left unhandled for the rest of the app.
        assertEquals(EventResult.UNHANDLED, completion.onKey(KeyEvent.of(KeyEvent.Key.TAB)));
    }
}

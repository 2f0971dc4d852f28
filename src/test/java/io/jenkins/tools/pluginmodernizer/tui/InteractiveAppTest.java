/*
 * Tests each job of the TUI through a `ToolkitRunner` attached to a fake 140 by 45 terminal, with
 * a real `TaskQueue` and a `LocalBackend`. The backend's cache is a temporary folder, and its
 * GitHub URL is a local mirror of a demo plugin, so a clone of a plugin name reads that mirror,
 * and any other name fails. `press` handles each event and then draws a frame, as the terminal
 * loop does. `screen` reads the frame back as text, and `await` redraws until work on the queue's
 * thread shows up. Blocker tasks hold the queue's worker until `stop` releases them.
 */
package io.jenkins.tools.pluginmodernizer.tui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tamboui.buffer.Buffer;
import dev.tamboui.buffer.DiffResult;
import dev.tamboui.layout.Position;
import dev.tamboui.layout.Rect;
import dev.tamboui.layout.Size;
import dev.tamboui.style.Color;
import dev.tamboui.terminal.Backend;
import dev.tamboui.terminal.Frame;
import dev.tamboui.toolkit.app.ToolkitRunner;
import dev.tamboui.tui.event.Event;
import dev.tamboui.tui.event.KeyEvent;
import dev.tamboui.tui.event.KeyEvent.Key;
import dev.tamboui.tui.event.MouseEvent;
import dev.tamboui.tui.event.MouseEventKind;
import dev.tamboui.tui.event.PasteEvent;
import io.jenkins.tools.pluginmodernizer.tui.task.Task;
import io.jenkins.tools.pluginmodernizer.tui.task.TaskQueue;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each job of the TUI, driven as the terminal loop drives it: an event, then a frame. */
class InteractiveAppTest {
    private static final int WIDTH = 140;
    /**
     * `status()` reads row `HEIGHT - 3`, that is row 42 of this size.
     */
    private static final int HEIGHT = 45;

    @TempDir
    Path temp;

    /**
     * The blockers wait on this latch; `stop` counts it down so that they return before the queue
     * is shut down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final Terminal terminal = new Terminal();
    private TaskQueue queue;
    private LocalBackend backend;
    private ToolkitRunner runner;
    private Buffer buffer;

    /** The terminal, as far as the app reaches it: raw writes and the mouse capture. */
    static final class Terminal implements Backend {
        /**
         * Each `writeRaw` sequence in order, so that a test can find the clipboard's OSC 52
         * sequence here.
         */
        final List<String> written = new ArrayList<>();
        /**
         * Starts captured, and is toggled by the app through `enableMouseCapture` and
         * `disableMouseCapture`.
         */
        boolean mouse = true;

        @Override public void draw(DiffResult diff) {}
        @Override public void flush() {}
        @Override public void clear() {}
        @Override public Size size() {
            return new Size(WIDTH, HEIGHT);
        }
        @Override public void showCursor() {}
        @Override public void hideCursor() {}
        @Override public Position getCursorPosition() {
            return Position.ORIGIN;
        }
        @Override public void setCursorPosition(Position position) {}
        @Override public void enterAlternateScreen() {}
        @Override public void leaveAlternateScreen() {}
        @Override public void enableRawMode() {}
        @Override public void disableRawMode() {}
        @Override public void enableMouseCapture() {
            mouse = true;
        }
        @Override public void disableMouseCapture() {
            mouse = false;
        }
        @Override public void writeRaw(String sequence) {
            written.add(sequence);
        }
        @Override public void onResize(Runnable handler) {}
        @Override public int read(int timeout) {
            return -2;
        }
        @Override public int peek(int timeout) {
            return -2;
        }
        @Override public void close() {}
    }

    @BeforeEach
    void start() throws Exception {
        queue = new TaskQueue();
        var mirror = temp.resolve("github");
        // The demo plugin is built in `temp/demo` and mirrored under `temp/github`; the local
        // tests use the folder itself.
        LocalBackendTest.mirror(LocalBackendTest.plugin(temp.resolve("demo")), mirror, "demo");
        backend = new LocalBackend(
                Map.of("MODERNIZER_CACHE", temp.resolve("cache").toString(), "MODERNIZER_GITHUB_URL", mirror.toString()),
                queue::log);
        runner = new InteractiveApp(backend, queue).attach(terminal);
        // Draws a first frame, so that the first assertion of each test already sees a drawn
        // screen.
        screen();
    }

    @AfterEach
    void stop() {
        release.countDown();
        // Shutdown gets five seconds, while a blocker could wait thirty, so the latch is released
        // first.
        queue.shutdown(Duration.ofSeconds(5));
    }

    /** Draws a frame and reads it. */
    private String screen() {
        // A fresh buffer for each frame keeps the last frame from showing through. The field keeps
        // it for the style checks of the search.
        buffer = Buffer.empty(new Rect(0, 0, WIDTH, HEIGHT));
        runner.draw(Frame.forTesting(buffer));
        var lines = new ArrayList<String>();
        for (int y = 0; y < HEIGHT; y++) {
            var line = new StringBuilder();
            for (int x = 0; x < WIDTH; x++) {
                line.append(buffer.get(x, y).symbol());
            }
            lines.add(line.toString());
        }
        return String.join("\n", lines);
    }

    /** The status line, above the two bars of keys. */
    private String status() {
        return screen().split("\n")[HEIGHT - 3];
    }

    /** Routes each key, a string as its characters, then draws, as the loop does. */
    private String press(Object... keys) {
        for (var key : keys) {
            if (key instanceof String text) {
                // A string is typed one character at a time, each followed by a frame, as in a
                // terminal.
                text.chars().forEach(c -> {
                    runner.handle(KeyEvent.ofChar((char) c));
                    screen();
                });
            } else {
                // A named key becomes a key event; any other object, such as a mouse or paste
                // event, is routed as it is.
                runner.handle(key instanceof Key named ? KeyEvent.of(named) : (Event) key);
                screen();
            }
        }
        return screen();
    }

    /** Draws until the screen shows what is expected, for up to two minutes: a Maven run can be slow. */
    private String await(Predicate<String> expected) throws InterruptedException {
        // 2400 rounds of 50 ms make the two minutes.
        for (int i = 0; i < 2400; i++) {
            var screen = screen();
            if (expected.test(screen)) {
                return screen;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("Never shown:\n" + screen());
    }

    /** A task of the test's own, which logs its lines and runs until released. */
    private Task blocker(String... lines) {
        // Logs through the queue, so the lines go to this task's log. It returns true once
        // released, or false after thirty seconds.
        return queue.submit("blocker", () -> {
            List.of(lines).forEach(queue::log);
            return release.await(30, TimeUnit.SECONDS);
        });
    }

    private static void assertShows(String screen, String... texts) {
        for (var text : texts) {
            assertTrue(screen.contains(text), () -> "No " + text + " in:\n" + screen);
        }
    }

    private List<String> names() {
        return queue.tasks().stream().map(Task::name).toList();
    }

    @Test
    void headerCountsTheTasksAndTheTasksPaneManagesThem() throws Exception {
        assertShows(screen(), backend.version() + " · Java " + System.getProperty("java.version"));
        var blocker = blocker();
        // The blocker keeps the worker busy, so the three fetches stay queued: one running, three
        // queued.
        press(":fm x y z", Key.ENTER);
        await(screen -> screen.contains("▶ 1 running  ◷ 3 queued  ✗ 0 failed"));
        assertShows(status(), "› tasks");
        // x is selected as the first of its batch; it can't move above the running task.
        assertShows(press("K"), "Only queued tasks can be reordered");
        // J moves x below y, so the list reads blocker, y, x, z. x is #2, after the blocker's #1.
        press("J");
        assertEquals(List.of("blocker", "fetch-metadata y", "fetch-metadata x", "fetch-metadata z"), names());
        assertShows(press("s"), "Skipped #2");
        assertShows(press("d"), "Deleted #2");
        assertFalse(names().contains("fetch-metadata x"));
        press("g", "s");
        // y and z are not in the mirror, so they fail; with the blocker stopped, the header counts
        // two failed tasks.
        await(screen -> screen.contains("✗ 2 failed") && screen.contains("■  blocker"));
        // The rerun takes the next number after #4.
        assertShows(press("R"), "Queued #5 blocker");
        press(Key.ENTER);
        var details = screen();
        assertShows(details, "Task #5", "Name    blocker");
        press(Key.ESCAPE, ":clear", Key.ENTER);
        // The three finished tasks are y, z and the first blocker; #5 is still running.
        assertShows(status(), "Cleared 3 finished tasks");
        assertShows(press("c"), "Cleared 0 finished tasks");
        assertTrue(blocker.status().isDone());
    }

    @Test
    void actionsOpenTheirPanesAndTabAndClicksMoveTheFocus() throws Exception {
        assertShows(screen(), "enter  open");
        assertShows(press(Key.DOWN, Key.ENTER), "Plugin name or path");
        assertShows(screen(), "enter  queue task");
        // The selection stops at the last action.
        press(Key.ESCAPE, Key.DOWN, Key.DOWN, Key.ENTER);
        await(screen -> screen.contains("Doctor ·") && screen.contains("checked at") && screen.contains("JDKs"));
        assertShows(press(Key.ESCAPE, Key.UP, Key.UP, Key.ENTER), "enter  apply");
        press(Key.TAB);
        assertShows(status(), "› tasks");
        // Column 100, row 35 falls in the logs pane in this layout.
        runner.handle(new MouseEvent(MouseEventKind.PRESS, true, 100, 35));
        assertShows(status(), "› logs");
    }

    @Test
    void recipesFilterAsYouTypeAndFromThePrompt() {
        // "java" matches two of the four recipes. Enter keeps the filter, and Escape then drops
        // it.
        assertShows(press("/", "java"), "Recipes · filter: java · 2/4");
        assertShows(press(Key.ENTER), "Recipes · filter: java · 2/4");
        assertShows(press(Key.ESCAPE), "Recipes · 4/4");
        var filtered = press(":recipes junit", Key.ENTER);
        assertShows(filtered, "Recipes · filter: junit · 1/4", "JUnit4to5Migration");
    }

    @Test
    void fetchMetadataQueuesATaskAPluginFromThePaneAndThePrompt() throws Exception {
        // The list's comment and blank lines are dropped, which leaves demo and other.
        var list = Files.writeString(temp.resolve("plugins.txt"), "demo\n# skipped\n\nother\n");
        press(Key.DOWN, Key.ENTER, Key.ENTER);
        assertShows(status(), "A plugin name or path is required");
        // Escape closes the completion popup, so that Enter queues the task instead of taking a
        // choice.
        press("@" + temp.resolve("demo"), Key.ESCAPE, Key.ENTER);
        press(Key.ESCAPE, ":fm @" + list, Key.ENTER);
        // Three tasks are queued: the local demo, and the list's demo and other. Only other is
        // missing from the mirror.
        var done = await(screen -> screen.contains("✓  fetch-metadata demo  ") && screen.contains("✗  fetch-metadata other"));
        assertShows(done, "#1    ✓  fetch-metadata demo");
        assertShows(done, "Tasks · 3 ");
        // The metadata goes under the cache, by the plugin's name.
        assertTrue(Files.isRegularFile(temp.resolve("cache/demo/metadata.properties")));
        press(":fm @" + temp.resolve("nope"), Key.ESCAPE, Key.ENTER);
        assertShows(status(), "No such file or folder: " + temp.resolve("nope"));
        // A path that does not exist is refused before any task is queued, so the count stays at
        // 3.
        assertShows(screen(), "Tasks · 3 ");
    }

    @Test
    void applyDialogQueuesADryRunAPlugin() throws InterruptedException {
        // The first Enter opens the first action and the second opens the first recipe's dialog,
        // with Dry-run checked.
        var dialog = press(Key.ENTER, Key.ENTER);
        assertShows(dialog, " Apply RemoveUnusedImports ", "[x] Dry-run");
        assertFalse(press(Key.ESCAPE).contains(" Apply RemoveUnusedImports "));
        press(":dry-run UpgradeToJava21 a b", Key.ENTER);
        assertShows(screen(), "│a b ");
        var real = press(Key.TAB, " ");
        // The backend was given no `MODERNIZER_DRAFT`, so a real run opens draft pull requests.
        assertShows(real, "[ ] Dry-run", "opens a draft pull request");
        // Read from the frame drawn right after Enter: a task that fails later replaces the message.
        assertShows(press(" ", Key.ENTER), "Queued 2 dry-run tasks for UpgradeToJava21");
        assertEquals(List.of("dry-run UpgradeToJava21 a", "dry-run UpgradeToJava21 b"), names());
        // Neither plugin is in the mirror; their failures are shown before the next command's error.
        await(screen -> screen.split("✗  dry-run UpgradeToJava21", -1).length == 3);
        press(":dry-run Nope x", Key.ENTER);
        assertShows(status(), "Unknown recipe: Nope");
    }

    @Test
    void succeededDryRunIsRunForRealWithTheSucceededPluginsOfItsBatch() throws Exception {
        var demo = temp.resolve("demo");
        // The empty folder has no pom.xml, so its dry run fails while demo's succeeds.
        Files.createDirectories(temp.resolve("empty"));
        press(":dr RemoveUnusedImports @" + demo + " @" + temp.resolve("empty"), Key.ESCAPE, Key.ENTER, Key.ESCAPE, Key.ENTER);
        await(screen -> screen.contains("✓  dry-run RemoveUnusedImpo") && screen.contains("✗  dry-run RemoveUnusedImpo"));
        var details = press(Key.ENTER);
        assertShows(details, "Mode    dry-run, nothing is pushed", "Plugin  " + demo);
        assertShows(details, "Sources " + demo, "RemoveUnusedImports");
        assertShows(press("p"), "Copied " + demo + " to the clipboard (terminal)");
        // The copy is written to the terminal as an OSC 52 sequence.
        assertTrue(terminal.written.contains(Clipboard.osc52(demo.toString())));
        var dialog = press(Key.ESCAPE, "r");
        // `r` on the succeeded dry run opens the dialog as a real run, for demo alone, the only
        // plugin of its batch that succeeded.
        assertShows(dialog, "[ ] Dry-run", "│" + demo + " ");
        press(Key.ENTER);
        // The real run's task is named by the folder's name, not its path.
        assertEquals("run RemoveUnusedImports demo", names().getLast());
    }

    @Test
    void logsShowSearchClearCopyAndOpenTheirLinks() throws Exception {
        var task = blocker("alpha", "error one", "beta", "error two https://example.org/pr/1");
        await(screen -> screen.contains("error two https://example.org/pr/1"));
        // Logged while the blocker runs, so the line joins that task's log as the fifth line.
        queue.log("gamma as it comes");
        await(screen -> screen.contains("gamma as it comes"));
        var found = press(":search ERROR", Key.ENTER);
        // "ERROR" finds both lower-case lines, so the search ignores case.
        assertShows(found, "search \"ERROR\" 1/2");
        var line = found.split("\n");
        int row = 0;
        while (!line[row].contains("error one")) {
            row++;
        }
        assertEquals(Optional.of(Color.rgb(230, 130, 40)), buffer.get(line[row].indexOf("error one"), row).style().bg());
        assertShows(press("n"), "2/2");
        // Past the last match, `n` wraps to the first.
        assertShows(press("n"), "1/2");
        assertShows(status(), "Search wrapped to the top");
        assertShows(press("N"), "2/2");
        assertShows(press("/"), "│search ERROR");
        press(Key.ESCAPE, "o");
        // Either message passes, since opening depends on whether this machine has a command to
        // open links.
        assertTrue(status().matches(".*(Opening https://example.org/pr/1 with|Cannot open the link: No command).*"), status());
        press("y");
        assertShows(status(), "Copied 5 log lines to the clipboard (terminal)");
        // The copy ends each line, the last one too, with the line separator.
        assertTrue(terminal.written.contains(Clipboard.osc52(String.join(System.lineSeparator(), task.logs().snapshot()) + System.lineSeparator())));
        assertShows(press("x"), "Cleared 5 log lines");
        press(":clear logs", Key.ENTER);
        // After `x` has cleared the logs, there is nothing left to clear.
        assertShows(status(), "No logs to clear");
    }

    @Test
    void promptCompletesRunsAndMovesTheFocus() throws Exception {
        var list = Files.writeString(temp.resolve("plugins.txt"), "demo\n");
        assertShows(press(":"), " › command ");
        assertShows(press("do", Key.TAB), "│doctor ");
        press(Key.ESCAPE, Key.ESCAPE, ":dry-run Remo", Key.TAB);
        assertShows(screen(), "│dry-run RemoveUnusedImports ");
        press(Key.ESCAPE, Key.ESCAPE, ":fm @" + temp.resolve("plu"), Key.TAB);
        // Completion of "plu" finds plugins.txt, the only match in `temp`.
        assertShows(screen(), "│fm @" + list + " ");
        press(Key.ESCAPE, Key.ESCAPE, ":nope", Key.ENTER);
        assertShows(status(), "Unknown command: nope");
        press(":tasks", Key.ENTER);
        assertShows(status(), "› tasks");
        press(":logs", Key.ENTER);
        assertShows(status(), "› logs");
        assertShows(press(":actions", Key.ENTER), "enter  open");
    }

    @Test
    void pasteGoesIntoTheFocusedFieldAsOneLine() {
        press(Key.DOWN, Key.ENTER, new PasteEvent("a\n  b\r\nc  "));
        // The line breaks and the spaces around them become single spaces, and the trailing spaces
        // are dropped: "a b c".
        assertShows(screen(), "│a b c ");
    }

    @Test
    void mouseCaptureIsReleasedAndTakenBack() {
        press("v");
        assertFalse(terminal.mouse);
        assertShows(status(), "Select text with the mouse");
        press("v");
        assertTrue(terminal.mouse);
        assertShows(status(), "Mouse captured again");
    }

    @Test
    void quittingAsksWhileWorkIsLeft() throws Exception {
        var task = blocker();
        // The queue starts the task on its own thread; ask only once it runs.
        await(screen -> screen.contains("▶ 1 running"));
        var asked = press("q");
        assertShows(asked, " Quit? ", "1 task is running");
        assertFalse(press("n").contains(" Quit? "));
        assertTrue(runner.running());
        // Answering y quits even though the blocker still runs.
        press("q", "y");
        assertFalse(runner.running());
        queue.cancel(task);
        await(screen -> task.status().isDone());
        runner = new InteractiveApp(backend, queue).attach(terminal);
        // With the task cancelled and no work left, a new app quits without asking.
        press("q");
        assertFalse(runner.running());
    }
}

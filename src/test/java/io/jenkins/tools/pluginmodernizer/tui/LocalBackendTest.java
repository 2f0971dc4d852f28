/*
 * Runs LocalBackend against real git and Maven processes in throwaway folders under the JUnit
 * temporary directory. Helpers build a small committed Maven project and publish it as a bare
 * repository at jenkinsci/<name>-plugin.git. The backend finds that repository through
 * MODERNIZER_GITHUB_URL and keeps its clones and metadata under MODERNIZER_CACHE. Every line the
 * backend reports goes into one shared log list, which the tests search for expected output. The
 * tests cover name expansion, metadata fetching, dry runs, and real runs against a local HTTP
 * server started as a separate Java process. They also cover cancellation through TaskQueue and
 * the doctor report.
 */
package io.jenkins.tools.pluginmodernizer.tui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.jenkins.tools.pluginmodernizer.tui.task.TaskQueue;
import io.jenkins.tools.pluginmodernizer.tui.task.TaskStatus;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The real backend on this machine, with git and Maven. */
class LocalBackendTest {
    /**
     * JUnit gives each test method a fresh folder, so no cache, mirror or clone carries over from
     * one test to the next.
     */
    @TempDir
    Path temp;

    /**
     * A copy-on-write list, so lines appended while a test reads it cannot throw
     * ConcurrentModificationException; tests check it with contains, indexOf and subList.
     */
    private final List<String> log = new CopyOnWriteArrayList<>();

    /**
     * The settings hold only the cache folder and the git base, which is a local folder path, so
     * clones read from the bare repositories that mirror wrote under it; the real-run test builds
     * its own settings with an API URL and token.
     */
    private LocalBackend backend(Path githubUrl) {
        return new LocalBackend(
                Map.of("MODERNIZER_CACHE", temp.resolve("cache").toString(), "MODERNIZER_GITHUB_URL", githubUrl.toString()),
                log::add);
    }

    /** A plugin's Maven project whose one source file has an unused import, committed in git. */
    static Path plugin(Path folder) throws Exception {
        // The demo package folder has to exist before Demo.java is written into it;
        // createDirectories also creates the project folder itself.
        Files.createDirectories(folder.resolve("src/main/java/demo"));
        // The metadata test expects these values back: groupId io.jenkins.plugins, jenkins.version
        // 2.479 and maven.compiler.release 17 in metadata.properties, and the name Demo in the
        // log.
        Files.writeString(folder.resolve("pom.xml"), """
                <project xmlns="http://maven.apache.org/POM/4.0.0">
                  <modelVersion>4.0.0</modelVersion>
                  <groupId>io.jenkins.plugins</groupId>
                  <artifactId>demo</artifactId>
                  <version>1.0</version>
                  <name>Demo</name>
                  <properties>
                    <jenkins.version>2.479</jenkins.version>
                    <maven.compiler.release>17</maven.compiler.release>
                  </properties>
                  <build><plugins><plugin>
                    <artifactId>maven-compiler-plugin</artifactId><version>3.13.0</version>
                  </plugin></plugins></build>
                </project>
                """);
        // Imports List and Map but uses only List, so RemoveUnusedImports has exactly one edit to
        // make, dropping the Map import.
        Files.writeString(folder.resolve("src/main/java/demo/Demo.java"), """
                package demo;

                import java.util.List;
                import java.util.Map;

                public class Demo {
                    List<String> names;
                }
                """);
        // Keeps a build's target folder out of git's list of changes, which the dry-run test
        // expects to hold Demo.java alone.
        Files.writeString(folder.resolve(".gitignore"), "target/\n");
        // The branch is named main explicitly, whatever git's default setting is, because the pull
        // request page must show a merge into jenkinsci:main.
        git(folder, "init", "-q", "-b", "main");
        git(folder, "add", "-A");
        git(folder, "commit", "-q", "-m", "Demo");
        return folder;
    }

    /** A bare clone of the plugin where the backend clones {@code jenkinsci/<name>-plugin} from. */
    static void mirror(Path plugin, Path root, String name) throws Exception {
        // The bare clone lands at <root>/jenkinsci/<name>-plugin.git, the layout under which a
        // plugin name resolves against the backend's git base.
        git(plugin.getParent(), "clone", "-q", "--bare", plugin.toString(), root.resolve("jenkinsci/" + name + "-plugin.git").toString());
    }

    /**
     * Passes a fixed committer name and email as -c options, so commits work without a configured
     * git identity; output goes to the test console, and any non-zero exit fails the test.
     */
    static void git(Path folder, String... args) throws Exception {
        var command = new ArrayList<>(List.of("git", "-c", "user.name=Test", "-c", "user.email=test@example.org"));
        command.addAll(List.of(args));
        assertEquals(0, new ProcessBuilder(command).directory(folder.toFile()).inheritIO().start().waitFor());
    }

    @Test
    void expandsNamesFoldersAndListFiles() throws IOException {
        var backend = backend(temp);
        Files.createDirectories(temp.resolve("local"));
        // The list file holds a comment line, a blank line and a name padded with spaces; the
        // expected result git, login-theme shows that comments and blanks are dropped and names
        // are trimmed.
        Files.writeString(temp.resolve("plugins.txt"), "# mine\ngit\n\n  login-theme  \n");
        assertEquals(List.of("git"), backend.expandPlugins("git"));
        // An existing folder expands to its own path as a local plugin, while an existing regular
        // file is read as a list of names.
        assertEquals(List.of(temp.resolve("local").toString()), backend.expandPlugins(temp.resolve("local").toString()));
        assertEquals(List.of("git", "login-theme"), backend.expandPlugins(temp.resolve("plugins.txt").toString()));
        var missing = temp.resolve("nope").toString();
        // A missing path fails with IllegalArgumentException, and the message quotes the path.
        var error = assertThrows(IllegalArgumentException.class, () -> backend.expandPlugins(missing));
        assertEquals("No such file or folder: " + missing, error.getMessage());
    }

    @Test
    void fetchesMetadataOfLocalAndClonedPlugins() throws Exception {
        var mirror = temp.resolve("mirror");
        mirror(plugin(temp.resolve("work")), mirror, "demo");
        // With the mirror folder as git base, the name demo clones
        // mirror/jenkinsci/demo-plugin.git.
        var backend = backend(mirror);
        assertTrue(backend.fetchMetadata("demo"));
        assertTrue(Files.isRegularFile(backend.sources("demo").resolve("pom.xml")));
        var metadata = new Properties();
        // Metadata for a named plugin is written to cache/<name>/metadata.properties.
        try (var in = Files.newBufferedReader(temp.resolve("cache/demo/metadata.properties"))) {
            metadata.load(in);
        }
        assertEquals("io.jenkins.plugins", metadata.getProperty("groupId"));
        assertEquals("2.479", metadata.getProperty("jenkins.version"));
        assertEquals("17", metadata.getProperty("maven.compiler.release"));
        // The demo project commits no Jenkinsfile, and the metadata records that as false.
        assertEquals("false", metadata.getProperty("jenkinsfile"));
        assertTrue(log.contains("name: Demo"), log.toString());
        var local = temp.resolve("work");
        // A local folder is used in place, not cloned: sources returns the same path, and its
        // metadata is cached under the folder's name, work.
        assertEquals(local, backend.sources(local.toString()));
        assertTrue(backend.fetchMetadata(local.toString()));
        assertTrue(Files.isRegularFile(temp.resolve("cache/work/metadata.properties")));
        Files.createDirectories(temp.resolve("empty"));
        // A folder without pom.xml throws IllegalStateException instead of returning false.
        var error = assertThrows(IllegalStateException.class, () -> backend.fetchMetadata(temp.resolve("empty").toString()));
        assertTrue(error.getMessage().startsWith("No pom.xml"), error.getMessage());
    }

    @Test
    void dryRunAppliesTheRecipeWithMavenToTheCleanSources() throws Exception {
        var mirror = temp.resolve("mirror");
        mirror(plugin(temp.resolve("work")), mirror, "demo");
        var backend = backend(mirror);
        // Fetching first creates the cached clone that the next lines dirty.
        assertTrue(backend.fetchMetadata("demo"));
        // What an earlier recipe left in the cached clone: an edited and a new file.
        var sources = backend.sources("demo");
        Files.writeString(sources.resolve("pom.xml"), "<!-- stray -->\n", StandardOpenOption.APPEND);
        Files.writeString(sources.resolve("stray.txt"), "stray\n");
        // The appended line in tracked pom.xml and the untracked stray.txt must not show among the
        // changed files afterwards, so the backend has to restore the clone before it applies the
        // recipe.
        assertTrue(backend.applyRecipe("RemoveUnusedImports", "demo", true));
        assertFalse(Files.readString(sources.resolve("src/main/java/demo/Demo.java")).contains("java.util.Map"));
        assertTrue(log.contains("[INFO] BUILD SUCCESS"), log.toString());
        // Everything logged after the Changed files: heading must be exactly one git-status-style
        // line, where " M" marks a file modified in the working tree.
        assertEquals(List.of(" M src/main/java/demo/Demo.java"), log.subList(log.indexOf("Changed files:") + 1, log.size()));
        assertThrows(IllegalArgumentException.class, () -> backend.applyRecipe("Nope", "demo", true));
    }

    @Test
    void realRunOpensAPullRequestOnTheStandInOnlyWhenThereAreChanges() throws Exception {
        var root = temp.resolve("github");
        // Two plugins are published: demo, which still has an unused import, and clean, whose
        // committed Demo.java has no imports, so the recipe finds nothing to change there.
        mirror(plugin(temp.resolve("demo")), root, "demo");
        var clean = plugin(temp.resolve("clean"));
        Files.writeString(clean.resolve("src/main/java/demo/Demo.java"), "package demo;\n\npublic class Demo {}\n");
        git(clean, "commit", "-q", "-am", "Nothing to remove");
        mirror(clean, root, "clean");
        int port;
        // Port 0 makes the system pick a free port; the socket is closed at once so the server
        // process can bind that port.
        try (var socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        var java = ProcessHandle.current().info().command().orElseThrow();
        // Starts the server with the same java executable as the tests, through the single-file
        // source launcher; the source path is relative to the run's working directory. Its
        // arguments are the repository root, the port and the account tester, under which pushed
        // repositories appear.
        var standIn = new ProcessBuilder(java, "stubs/github/GitHubStandIn.java", root.toString(), Integer.toString(port), "tester")
                .redirectErrorStream(true)
                .redirectOutput(temp.resolve("github.log").toFile())
                .start();
        try {
            var api = "http://localhost:" + port;
            var http = HttpClient.newHttpClient();
            // Polls the server's log every 100 ms, up to 300 times (about 30 s), for its ready
            // line.
            for (int i = 0; i < 300 && !Files.readString(temp.resolve("github.log")).contains("stand-in on"); i++) {
                Thread.sleep(100);
            }
            // MODERNIZER_GITHUB_API_URL sends API calls to the local server, while clones still
            // read from the bare repositories under root.
            var settings = Map.of(
                    "MODERNIZER_CACHE", temp.resolve("cache").toString(),
                    "MODERNIZER_GITHUB_URL", root.toString(),
                    "MODERNIZER_GITHUB_API_URL", api);
            var tokenless = new LocalBackend(settings, log::add);
            // Without GH_TOKEN a real run is refused with an IllegalStateException that names the
            // variable.
            var error = assertThrows(IllegalStateException.class, () -> tokenless.applyRecipe("RemoveUnusedImports", "demo", false));
            assertTrue(error.getMessage().contains("GH_TOKEN"), error.getMessage());

            // Copied into a HashMap because the Map.of result cannot take another entry.
            var env = new HashMap<>(settings);
            env.put("GH_TOKEN", "secret");
            var backend = new LocalBackend(env, log::add);
            assertTrue(backend.applyRecipe("RemoveUnusedImports", "demo", false));
            // A real run pushes branch modernizer/<recipe> to tester's repository; git show reads
            // Demo.java from that branch to confirm the Map import is gone and the List import
            // kept.
            var pushed = new ProcessBuilder("git", "--git-dir=" + root.resolve("tester/demo-plugin.git"),
                            "show", "modernizer/RemoveUnusedImports:src/main/java/demo/Demo.java")
                    .start();
            var source = new String(pushed.getInputStream().readAllBytes());
            assertTrue(source.contains("java.util.List") && !source.contains("java.util.Map"), source);
            // The first pull request on jenkinsci/demo-plugin gets number 1, and its page must
            // describe a draft from tester's branch into jenkinsci:main.
            var url = api + "/jenkinsci/demo-plugin/pull/1";
            assertTrue(log.contains("Opened draft pull request " + url), log.toString());
            var page = http.send(HttpRequest.newBuilder(URI.create(url)).build(), BodyHandlers.ofString());
            assertTrue(page.body().contains("Draft: wants to merge tester:modernizer/RemoveUnusedImports into jenkinsci:main"), page.body());

            // With nothing to change, a real run still returns true but opens no pull request, so
            // the server answers 404 for clean's pull 1.
            assertTrue(backend.applyRecipe("RemoveUnusedImports", "clean", false));
            assertTrue(log.contains("No changes, no pull request is opened"), log.toString());
            var none = http.send(HttpRequest.newBuilder(URI.create(api + "/jenkinsci/clean-plugin/pull/1")).build(), BodyHandlers.ofString());
            assertEquals(404, none.statusCode());
        } finally {
            // Stops the server and waits for it to exit, so it does not outlive the test even when
            // an assertion fails.
            standIn.destroy();
            standIn.waitFor();
        }
    }

    @Test
    void stoppingTheTaskEndsItsProcess() throws Exception {
        try (var queue = new TaskQueue()) {
            // queue::log routes backend output into the log of the running task, which the next
            // loop watches.
            var backend = new LocalBackend(Map.of("MODERNIZER_CACHE", temp.toString()), queue::log);
            var local = plugin(temp.resolve("demo")).toString();
            // An untracked file in the user's folder, checked at the end to show the cancelled dry
            // run left it in place.
            Files.writeString(temp.resolve("demo/mine.txt"), "mine\n");
            var task = queue.submit("dry-run", () -> backend.applyRecipe("RemoveUnusedImports", local, true));
            // Waits for Maven's first line, so that the process runs.
            for (int i = 0; i < 3000 && task.logs().snapshot().size() < 2; i++) {
                // Up to 3000 polls of 10 ms each, about 30 s, for the task log to reach two lines.
                Thread.sleep(10);
            }
            assertTrue(queue.cancel(task));
            // Allows up to about 10 s for the cancelled task to reach a final status.
            for (int i = 0; i < 1000 && !task.status().isDone(); i++) {
                Thread.sleep(10);
            }
            assertEquals(TaskStatus.CANCELLED, task.status());
            // Half a second for killed processes to exit; afterwards no live descendant of the
            // test JVM may remain, so cancelling must have ended Maven and whatever it started.
            Thread.sleep(500);
            assertEquals(0, ProcessHandle.current().descendants().filter(ProcessHandle::isAlive).count());
            // A local plugin is the user's own folder: nothing in it is reset.
            assertTrue(Files.exists(temp.resolve("demo/mine.txt")));
        }
    }

    @Test
    void doctorChecksSettingsToolsAndJdks() {
        var checks = backend(temp).doctor();
        // distinct keeps first occurrences in stream order, so the next assertion checks both
        // which sections appear and their order.
        var sections = checks.stream().map(DoctorCheck::section).distinct().toList();
        assertEquals(List.of("Settings", "Tools", "JDKs", "Runtime"), sections);
        assertTrue(checks.stream().anyMatch(check -> check.name().equals("GitHub token")));
        // git must be found and reported OK on the machine that runs the tests.
        assertTrue(checks.stream().anyMatch(check -> check.name().equals("git") && check.level() == DoctorCheck.Level.OK));
        assertTrue(checks.stream().anyMatch(check -> check.section().equals("JDKs") && check.value().contains("jvm")));
    }
}

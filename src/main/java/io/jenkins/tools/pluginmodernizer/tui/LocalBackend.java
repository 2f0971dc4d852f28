package io.jenkins.tools.pluginmodernizer.tui;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;

/**
 * The backend of the TUI on this machine: recipes from a data file, plugins cloned with git into a
 * cache folder, recipes applied with Maven's OpenRewrite plugin, and pull requests opened through
 * the GitHub REST API. Its settings come from the environment.
 */
public final class LocalBackend implements ModernizerBackend {

    /** The OpenRewrite Maven plugin that runs the recipes. */
    static final String REWRITE_PLUGIN = "org.openrewrite.maven:rewrite-maven-plugin:6.46.1";

    private static final ObjectMapper JSON = new ObjectMapper();

    /** Terminal escape sequences and other control characters. */
    private static final Pattern CONTROL = Pattern.compile("\u001B\\[[0-9;?]*[ -/]*[@-~]|[\\p{Cntrl}&&[^\t]]");

    /** The Java level properties that a plugin's pom may state. */
    private static final List<String> JAVA_LEVELS =
            List.of("java.level", "maven.compiler.release", "maven.compiler.source", "maven.compiler.target");

    /**
     * A recipe of the data file.
     *
     * @param name short name, as shown and typed
     * @param recipe the OpenRewrite recipe it runs
     * @param coordinates the recipe artifact, {@code null} for OpenRewrite's core
     * @param description one line
     */
    private record Recipe(String name, String recipe, String coordinates, String description) {}

    private final Path cache;
    private final String githubUrl;
    private final String githubApiUrl;
    private final String token;
    private final boolean draft;
    private final Consumer<String> log;
    private final List<Recipe> recipes = loadRecipes();
    /** Read once, since the header asks for it on every frame. */
    private final String version = loadVersion();
    private final HttpClient http = HttpClient.newHttpClient();

    /**
     * @param env the settings: {@code MODERNIZER_CACHE}, {@code MODERNIZER_GITHUB_URL},
     *     {@code MODERNIZER_GITHUB_API_URL}, {@code GH_TOKEN} or {@code GITHUB_TOKEN}, and
     *     {@code MODERNIZER_DRAFT}
     * @param log where the output of the work goes, the running task's log
     */
    public LocalBackend(Map<String, String> env, Consumer<String> log) {
        this.cache = Path.of(env.getOrDefault(
                        "MODERNIZER_CACHE", Path.of(System.getProperty("user.home"), ".cache", "plugin-modernizer").toString()))
                .toAbsolutePath();
        this.githubUrl = stripSlash(env.getOrDefault("MODERNIZER_GITHUB_URL", "https://github.com"));
        this.githubApiUrl = stripSlash(env.getOrDefault("MODERNIZER_GITHUB_API_URL", "https://api.github.com"));
        this.token = env.getOrDefault("GH_TOKEN", env.get("GITHUB_TOKEN"));
        this.draft = !"false".equalsIgnoreCase(env.get("MODERNIZER_DRAFT"));
        this.log = log;
    }

    private static String stripSlash(String url) {
        return url.replaceAll("/+$", "");
    }

    @Override
    public String version() {
        return version;
    }

    /** The project's version, written by the build into the file beside this class. */
    private static String loadVersion() {
        var properties = new Properties();
        try (var in = LocalBackend.class.getResourceAsStream("version.properties")) {
            properties.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return properties.getProperty("version");
    }

    @Override
    public List<RecipeInfo> recipes() {
        return recipes.stream().map(recipe -> new RecipeInfo(recipe.name(), recipe.description())).toList();
    }

    /** The recipes of the data file shipped beside this class. */
    private static List<Recipe> loadRecipes() {
        try (var in = new BufferedReader(new InputStreamReader(
                LocalBackend.class.getResourceAsStream("recipes.tsv"), StandardCharsets.UTF_8))) {
            return in.lines()
                    .filter(line -> !line.isBlank() && !line.startsWith("#"))
                    .map(line -> line.split("\t"))
                    .map(fields -> new Recipe(fields[0], fields[1], fields[2].equals("-") ? null : fields[2], fields[3]))
                    .toList();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public List<String> expandPlugins(String plugins) {
        var path = Path.of(plugins);
        // Only an absolute path is a path, the TUI makes every @-path absolute; a name stays one.
        if (!path.isAbsolute()) {
            return List.of(plugins);
        }
        if (Files.isDirectory(path)) {
            return List.of(path.toString());
        }
        if (!Files.isRegularFile(path)) {
            throw new IllegalArgumentException("No such file or folder: " + plugins);
        }
        try (Stream<String> lines = Files.lines(path)) {
            return lines.map(String::strip)
                    .filter(line -> !line.isEmpty() && !line.startsWith("#"))
                    .toList();
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot read " + plugins + ": " + e.getMessage(), e);
        }
    }

    @Override
    public Path sources(String plugin) {
        return isLocal(plugin) ? Path.of(plugin) : cache.resolve(plugin).resolve("sources");
    }

    private static boolean isLocal(String plugin) {
        return Path.of(plugin).isAbsolute();
    }

    /** The plugin's name: its own for a name, its folder's for a local plugin. */
    private static String name(String plugin) {
        return Path.of(plugin).getFileName().toString();
    }

    @Override
    public boolean fetchMetadata(String plugin) throws Exception {
        var sources = checkout(plugin);
        var facts = pomFacts(sources);
        facts.put("jenkinsfile", Boolean.toString(Files.isRegularFile(sources.resolve("Jenkinsfile"))));
        var metadata = new Properties();
        facts.forEach((key, value) -> {
            log.accept(key + ": " + value);
            metadata.setProperty(key, value);
        });
        var file = cache.resolve(name(plugin)).resolve("metadata.properties");
        Files.createDirectories(file.getParent());
        try (OutputStream out = Files.newOutputStream(file)) {
            metadata.store(out, "Metadata of " + plugin);
        }
        log.accept("Wrote " + file);
        return true;
    }

    /** Clones a plugin named on GitHub into the cache unless it is there; a local plugin is its own folder. */
    private Path checkout(String plugin) throws IOException, InterruptedException {
        var sources = sources(plugin);
        if (isLocal(plugin) || Files.isDirectory(sources.resolve(".git"))) {
            return sources;
        }
        Files.createDirectories(sources.getParent());
        var url = "%s/jenkinsci/%s-plugin.git".formatted(githubUrl, plugin);
        log.accept("Cloning " + url);
        git(sources.getParent(), "clone", url, sources.toString());
        return sources;
    }

    /** What the plugin's pom.xml states, in a stable order. */
    private static Map<String, String> pomFacts(Path sources) throws Exception {
        var pom = sources.resolve("pom.xml");
        if (!Files.isRegularFile(pom)) {
            throw new IllegalStateException("No pom.xml in " + sources);
        }
        var project = DocumentBuilderFactory.newDefaultInstance().newDocumentBuilder().parse(pom.toFile()).getDocumentElement();
        var parent = child(project, "parent");
        var facts = new LinkedHashMap<String, String>();
        // A module without its own groupId or version inherits its parent's.
        child(project, "groupId").or(() -> parent.flatMap(p -> child(p, "groupId")))
                .ifPresent(value -> facts.put("groupId", value.getTextContent().strip()));
        child(project, "artifactId").ifPresent(value -> facts.put("artifactId", value.getTextContent().strip()));
        child(project, "version").or(() -> parent.flatMap(p -> child(p, "version")))
                .ifPresent(value -> facts.put("version", value.getTextContent().strip()));
        child(project, "name").ifPresent(value -> facts.put("name", value.getTextContent().strip()));
        parent.ifPresent(p -> facts.put("parent", String.join(":",
                Stream.of("groupId", "artifactId", "version")
                        .map(tag -> child(p, tag).map(e -> e.getTextContent().strip()).orElse("?"))
                        .toList())));
        var properties = child(project, "properties");
        for (var property : Stream.concat(Stream.of("jenkins.version"), JAVA_LEVELS.stream()).toList()) {
            properties.flatMap(p -> child(p, property))
                    .ifPresent(value -> facts.put(property, value.getTextContent().strip()));
        }
        return facts;
    }

    /** The first child element with this name. */
    private static Optional<Element> child(Element parent, String name) {
        for (var node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element element && element.getTagName().equals(name)) {
                return Optional.of(element);
            }
        }
        return Optional.empty();
    }

    @Override
    public boolean applyRecipe(String recipe, String plugin, boolean dryRun) throws Exception {
        var found = recipes.stream()
                .filter(candidate -> candidate.name().equals(recipe))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown recipe: " + recipe));
        // A real run fails before any work when it could not open the pull request.
        if (!dryRun && token == null) {
            throw new IllegalStateException("A real run needs a GitHub token: set GH_TOKEN or GITHUB_TOKEN");
        }
        var sources = checkout(plugin);
        // A clone in the cache starts from its last commit, not from an earlier recipe's changes;
        // a local plugin is the user's own folder and stays as it is.
        if (!isLocal(plugin)) {
            git(sources, "reset", "--hard");
            git(sources, "clean", "-fd");
        }
        var command = new ArrayList<>(List.of(
                "mvn", "-B", REWRITE_PLUGIN + ":run", "-Drewrite.activeRecipes=" + found.recipe()));
        if (found.coordinates() != null) {
            command.add("-Drewrite.recipeArtifactCoordinates=" + found.coordinates());
        }
        log.accept("Running " + String.join(" ", command));
        if (run(sources, command.toArray(String[]::new)) != 0) {
            throw new IllegalStateException("Maven failed to apply " + recipe);
        }
        var changes = List.<String>of();
        if (Files.exists(sources.resolve(".git"))) {
            changes = output(sources, "git", "status", "--short");
            log.accept("Changed files:");
            changes.forEach(log);
        }
        return dryRun || openPullRequest(found, plugin, sources, changes);
    }

    /**
     * Forks the plugin's repository, pushes the changes on a branch named after the recipe and
     * opens a pull request from it, when there are changes.
     */
    private boolean openPullRequest(Recipe recipe, String plugin, Path sources, List<String> changes) throws Exception {
        if (!Files.exists(sources.resolve(".git"))) {
            throw new IllegalStateException(sources + " is not a git repository, a real run needs one");
        }
        if (changes.isEmpty()) {
            log.accept("No changes, no pull request is opened");
            return true;
        }
        var repository = "jenkinsci/%s-plugin".formatted(isLocal(plugin) ? pomFacts(sources).get("artifactId") : plugin);
        var upstream = github("GET", "/repos/" + repository, null);
        log.accept("Forking " + repository);
        var fork = github("POST", "/repos/" + repository + "/forks", Map.of());
        var owner = fork.path("owner").path("login").asText();
        var branch = "modernizer/" + recipe.name();
        git(sources, "checkout", "-q", "-B", branch);
        git(sources, "add", "-A");
        git(sources, "-c", "user.name=" + owner, "-c", "user.email=" + owner + "@users.noreply.github.com",
                "commit", "-q", "-m", recipe.name() + ": " + recipe.description());
        var url = "%s/%s/%s.git".formatted(githubUrl, owner, fork.path("name").asText());
        log.accept("Pushing " + branch + " to " + url);
        // The token goes in a header, so that it is neither logged nor kept in the clone's config.
        var credentials = Base64.getEncoder().encodeToString(("x-access-token:" + token).getBytes(StandardCharsets.UTF_8));
        git(sources, "-c", "http.extraHeader=Authorization: Basic " + credentials, "push", "-q", "--force", url, branch);
        // Back on the branch it came from, so that the next recipe does not start from this one.
        git(sources, "checkout", "-q", "-");
        var pull = github("POST", "/repos/" + repository + "/pulls", Map.of(
                "title", "Apply the %s recipe".formatted(recipe.name()),
                "body", "%s%n%nApplies the OpenRewrite recipe %s.".formatted(recipe.description(), recipe.recipe()),
                "head", owner + ":" + branch,
                "base", upstream.path("default_branch").asText(),
                "draft", draft));
        log.accept("Opened %spull request %s".formatted(draft ? "draft " : "", pull.path("html_url").asText()));
        return true;
    }

    /** Calls the GitHub REST API with the token; an answer other than a success fails the task. */
    private JsonNode github(String method, String path, Object body) throws IOException, InterruptedException {
        var request = HttpRequest.newBuilder(URI.create(githubApiUrl + path))
                .header("Accept", "application/vnd.github+json")
                .header("Authorization", "Bearer " + token)
                .method(method, body == null ? BodyPublishers.noBody() : BodyPublishers.ofString(JSON.writeValueAsString(body)))
                .build();
        var response = http.send(request, BodyHandlers.ofString());
        if (response.statusCode() >= 300) {
            throw new IllegalStateException("GitHub answered %d to %s %s: %s".formatted(response.statusCode(), method, path, response.body()));
        }
        return JSON.readTree(response.body());
    }

    /** Runs git in the sources, its output into the log; a failure fails the task. */
    private void git(Path sources, String... args) throws IOException, InterruptedException {
        var command = new ArrayList<>(List.of("git"));
        command.addAll(List.of(args));
        if (run(sources, command.toArray(String[]::new)) != 0) {
            // Its arguments are left out, since a push's carry the token.
            throw new IllegalStateException("git failed in " + sources);
        }
    }

    /**
     * Runs a command in a folder, every line of its output into the log as it comes. An interrupt,
     * a stop of the task, ends the command and its children.
     *
     * @return its exit code
     */
    @SuppressFBWarnings(value = "COMMAND_INJECTION", justification = "Fixed commands, the values are single arguments")
    private int run(Path directory, String... command) throws IOException, InterruptedException {
        var process = new ProcessBuilder(command)
                .directory(directory.toFile())
                .redirectErrorStream(true)
                .start();
        process.getOutputStream().close();
        var reader = Thread.ofVirtual().start(() -> {
            try (var lines = process.inputReader().lines()) {
                // Escape sequences, such as the colour resets that Maven prints even in batch
                // mode, and tabs would move the terminal's cursor when the line is drawn.
                lines.map(line -> CONTROL.matcher(line).replaceAll("").replace('\t', ' ')).forEach(log);
            } catch (UncheckedIOException e) {
                // The stream closes when the process is ended.
            }
        });
        try {
            int exit = process.waitFor();
            reader.join();
            return exit;
        } catch (InterruptedException e) {
            process.descendants().forEach(ProcessHandle::destroyForcibly);
            process.destroyForcibly();
            throw e;
        }
    }

    @Override
    public List<DoctorCheck> doctor() {
        var checks = new ArrayList<DoctorCheck>();
        checks.add(Files.isWritable(cache) || !Files.exists(cache) && Files.isWritable(existingAncestor(cache))
                ? DoctorCheck.ok("Settings", "Cache folder", cache + " (writable)")
                : DoctorCheck.error("Settings", "Cache folder", cache + " (not writable)"));
        checks.add(DoctorCheck.info("Settings", "GitHub URL", githubUrl));
        checks.add(DoctorCheck.info("Settings", "GitHub API URL", githubApiUrl));
        checks.add(token == null
                ? DoctorCheck.warning("Settings", "GitHub token", "not set, a real run needs GH_TOKEN or GITHUB_TOKEN")
                : DoctorCheck.ok("Settings", "GitHub token", "set"));
        checks.add(DoctorCheck.info("Settings", "Draft pull requests", Boolean.toString(draft)));
        for (var tool : List.of("git", "mvn")) {
            var version = output(null, tool, "--version");
            checks.add(version.isEmpty()
                    ? DoctorCheck.error("Tools", tool, "not found")
                    : DoctorCheck.ok("Tools", tool, version.getFirst().strip()));
        }
        var jdks = jdks();
        jdks.forEach((home, version) -> checks.add(DoctorCheck.ok("JDKs", version, home.toString())));
        if (jdks.isEmpty()) {
            checks.add(DoctorCheck.error("JDKs", "Installed JDKs", "none found"));
        }
        checks.add(DoctorCheck.info(
                "Runtime",
                "Java",
                "%s (%s) in %s".formatted(
                        System.getProperty("java.version"), System.getProperty("java.vendor"), System.getProperty("java.home"))));
        return checks;
    }

    private static Path existingAncestor(Path path) {
        var ancestor = path;
        while (ancestor != null && !Files.exists(ancestor)) {
            ancestor = ancestor.getParent();
        }
        return ancestor == null ? Path.of("/") : ancestor;
    }

    /** The installed JDKs, by their real folder, each with the version of its release file. */
    private Map<Path, String> jdks() {
        var home = Path.of(System.getProperty("user.home"));
        var folders = new ArrayList<Path>();
        for (var root : List.of(Path.of("/usr/lib/jvm"), home.resolve(".sdkman/candidates/java"), home.resolve(".jdks"))) {
            try (Stream<Path> entries = Files.list(root)) {
                entries.sorted().forEach(folders::add);
            } catch (IOException e) {
                // A missing root holds no JDK.
            }
        }
        Optional.ofNullable(System.getenv("JAVA_HOME")).map(Path::of).ifPresent(folders::add);
        var jdks = new LinkedHashMap<Path, String>();
        for (var folder : folders) {
            try {
                var release = new Properties();
                try (var in = Files.newBufferedReader(folder.resolve("release"))) {
                    release.load(in);
                }
                var version = release.getProperty("JAVA_VERSION");
                if (version != null) {
                    jdks.putIfAbsent(folder.toRealPath(), version.replace("\"", ""));
                }
            } catch (IOException e) {
                // Not a JDK: no release file.
            }
        }
        return jdks;
    }

    /** The lines that a command prints in a folder, none when it cannot run or fails. */
    @SuppressFBWarnings(value = "COMMAND_INJECTION", justification = "Fixed commands")
    private static List<String> output(Path directory, String... command) {
        try {
            var process = new ProcessBuilder(command)
                    .directory(directory == null ? null : directory.toFile())
                    .redirectErrorStream(true)
                    .start();
            process.getOutputStream().close();
            var lines = process.inputReader().lines().toList();
            return process.waitFor() == 0 ? lines : List.of();
        } catch (IOException e) {
            return List.of();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return List.of();
        }
    }

    @Override
    public boolean draft() {
        return draft;
    }
}

package io.jenkins.tools.pluginmodernizer.tui;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * Completes file paths written as @-prefixed tokens: typing "@/pa" lists the matching folder's
 * contents, filtered by the part after the last {@code /}.
 */
final class PathCompleter implements InputCompletion.Source {
    /** Introduces a path token, e.g. "@/home/jenkins/pl". */
    static final char MARKER = '@';
    /** Bounds the popup for folders with very many entries. */
    private static final int MAX_CANDIDATES = 200;

    /** The token to complete: {@code text[start .. end)}, the marker included. */
    record Token(int start, int end, String path) {}

    /** One completion: the entry's name and whether picking it drills into a folder. */
    record Candidate(String name, boolean directory) {
        String display() {
            return directory ? name + "/" : name;
        }
    }

    private final Path base;
    private final Path home;

    PathCompleter(Path base, Path home) {
        this.base = base;
        this.home = home;
    }

    @Override
    public Optional<InputCompletion.Span> spanAt(String text, int cursor) {
        // The span starts one past the marker, so completion replaces only the path and keeps the
        // '@'. For example, "@/pa" at 0..4 yields a span of 1..4 with the text "/pa".
        return tokenAt(text, cursor)
                .map(token -> new InputCompletion.Span(token.start() + 1, token.end(), token.path()));
    }

    @Override
    public List<InputCompletion.Choice> choices(InputCompletion.Span span) {
        return candidates(span.text()).stream()
                .map(candidate -> new InputCompletion.Choice(
                        complete(span.text(), candidate), candidate.display(), candidate.directory()))
                .toList();
    }

    @Override
    public String title(InputCompletion.Span span) {
        return directory(span.text()).toString();
    }

    /** Completer for the current directory, with {@code ~} expanded against the user's home. */
    static PathCompleter forCurrentDirectory() {
        return new PathCompleter(Path.of("").toAbsolutePath(), Path.of(System.getProperty("user.home")));
    }

    /**
     * The @-token surrounding the cursor, or empty when the cursor sits outside one. A token
     * runs from its marker to the next whitespace or comma, so the marker itself counts as part
     * of the token.
     */
    static Optional<Token> tokenAt(String text, int cursor) {
        // Clamping lets a cursor past either end of the text still find the token that touches
        // that end.
        int position = Math.clamp(cursor, 0, text.length());
        int start = position;
        while (start > 0 && !isSeparator(text.charAt(start - 1))) {
            start--;
        }
        int end = position;
        while (end < text.length() && !isSeparator(text.charAt(end))) {
            end++;
        }
        // start == end means the cursor sits between separators. The marker must be the token's
        // first character, so "a@b" never counts.
        if (start == end || text.charAt(start) != MARKER) {
            return Optional.empty();
        }
        // A lone "@" gives an empty path, which lists the base directory.
        return Optional.of(new Token(start, end, text.substring(start + 1, end)));
    }

    static boolean isSeparator(char c) {
        return Character.isWhitespace(c) || c == ',';
    }

    /** Resolve a path token against the base directory; {@code ~} expands to the home. */
    Path resolve(String path) {
        if (path.equals("~")) {
            return home;
        }
        // The "~" forms are not normalized; any other leading "~", such as "~x", resolves against
        // the base as a plain name.
        if (path.startsWith("~/")) {
            return home.resolve(path.substring(2));
        }
        // An absolute path replaces the base, and normalize() folds "." and ".." segments.
        return base.resolve(path).normalize();
    }

    /** The folder whose entries complete this path: everything up to and including the last {@code /}. */
    Path directory(String path) {
        int slash = path.lastIndexOf('/');
        // The trailing slash is kept so that "~/" still matches the "~/" rule. For example,
        // "src/ma" gives base/src, and "ma" with no slash gives the base.
        return slash < 0 ? base : resolve(path.substring(0, slash + 1));
    }

    /** The entries matching the prefix after the last {@code /}; hidden ones only when asked for. */
    List<Candidate> candidates(String path) {
        // With no slash, lastIndexOf gives -1, so the whole path becomes the prefix.
        String prefix = path.substring(path.lastIndexOf('/') + 1);
        String lowerPrefix = prefix.toLowerCase(Locale.ROOT);
        Path directory = directory(path);
        // A missing folder, or a path naming a file, gives no candidates.
        if (!Files.isDirectory(directory)) {
            return List.of();
        }
        // Files.list holds a directory handle, so the stream must be closed.
        try (Stream<Path> entries = Files.list(directory)) {
            return entries
                    .map(entry -> new Candidate(entry.getFileName().toString(), Files.isDirectory(entry)))
                    .filter(candidate -> prefix.startsWith(".") || !candidate.name().startsWith("."))
                    .filter(candidate ->
                            candidate.name().toLowerCase(Locale.ROOT).startsWith(lowerPrefix))
                    // Folders first, then names case-insensitively, like a file browser.
                    .sorted(Comparator.comparing(Candidate::directory)
                            .reversed()
                            .thenComparing(candidate -> candidate.name().toLowerCase(Locale.ROOT)))
                    .limit(MAX_CANDIDATES)
                    .toList();
        } catch (IOException | SecurityException e) {
            // An unreadable folder behaves like an empty one, so typing never raises an error.
            return List.of();
        }
    }

    /**
     * The path with its final component replaced by the candidate; folders keep a trailing
     * {@code /}, so picking one immediately drills into it.
     */
    static String complete(String path, Candidate candidate) {
        // For example, "src/ma" with the folder "main" becomes "src/main/".
        return path.substring(0, path.lastIndexOf('/') + 1) + candidate.display();
    }
}

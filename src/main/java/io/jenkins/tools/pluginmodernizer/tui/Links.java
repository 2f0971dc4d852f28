package io.jenkins.tools.pluginmodernizer.tui;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Web links found in the text of a line.
 */
final class Links {

    /**
     * One link and its place in the line.
     *
     * @param url URL, without trailing punctuation
     * @param start first character, counted in characters
     * @param end end, exclusive
     */
    record Link(String url, int start, int end) {

        /**
         * Whether a character column of the line is its own.
         *
         * @param column character column
         * @return whether it is its own
         */
        boolean contains(int column) {
            // Half-open: end is the first column after the link.
            return column >= start && column < end;
        }
    }

    /** A web link, up to whitespace, angle brackets or quotes. */
    private static final Pattern URL = Pattern.compile("https?://[^\\s<>\"'`]+");

    /** Punctuation trimmed from the end of a link. */
    private static final String TRAILING = ".,;:!?)]}";

    private Links() {
        // Utility class, not instantiated
    }

    /**
     * Links of the line, in the order they occur in.
     *
     * @param line line
     * @return links
     */
    static List<Link> find(String line) {
        var links = new ArrayList<Link>();
        Matcher matcher = URL.matcher(line);
        while (matcher.find()) {
            int end = matcher.end();
            // Trailing punctuation is stripped one character at a time, so a link followed by ")."
            // loses both. The scheme holds none of these characters, so the link never becomes
            // empty.
            while (end > matcher.start() && TRAILING.indexOf(line.charAt(end - 1)) >= 0) {
                end--;
            }
            // Offsets are in characters of the line, matching the trimmed URL.
            links.add(new Link(line.substring(matcher.start(), end), matcher.start(), end));
        }
        return links;
    }

    /**
     * The last link in the lines.
     *
     * @param lines lines
     * @return the last link, {@code null} when there is none
     */
    static String last(List<String> lines) {
        // Lines are scanned from the back, and within a line the last link wins, so the most
        // recent link is returned.
        for (int i = lines.size() - 1; i >= 0; i--) {
            List<Link> links = find(lines.get(i));
            if (!links.isEmpty()) {
                return links.getLast().url();
            }
        }
        return null;
    }
}

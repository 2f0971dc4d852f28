package io.jenkins.tools.pluginmodernizer.tui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Case-insensitive search in the logs: {@code poi} also finds {@code POI}. Offsets are counted in characters, the way
 * Java strings are indexed.
 */
final class LogSearch {

    /**
     * Half-open span within a line, in characters.
     *
     * @param start first character
     * @param end end, exclusive
     */
    record Range(int start, int end) {}

    private LogSearch() {
        // Utility class, not instantiated
    }

    /**
     * What gets highlighted in one line.
     *
     * <p>Ranges are only found when lowercasing keeps the lengths of the line and the query, so that they line up with
     * the line.
     *
     * @param line line
     * @param query query
     * @return ranges, empty when it does not occur
     */
    static List<Range> find(String line, String query) {
        var ranges = new ArrayList<Range>();
        // Empty query: no ranges. Otherwise indexOf of "" would match at the same place forever.
        if (query.isEmpty()) {
            return ranges;
        }
        String haystack = line.toLowerCase(Locale.ROOT);
        String needle = query.toLowerCase(Locale.ROOT);
        // Root-locale lowercasing can lengthen some characters, such as "İ", which would shift the
        // offsets. Such lines get no highlight here but still count in matchingLines.
        if (haystack.length() != line.length() || needle.length() != query.length()) {
            return ranges;
        }
        // The search resumes after the previous hit, so hits never overlap: "aa" in "aaa" gives
        // only 0–2.
        for (int from = haystack.indexOf(needle); from >= 0; from = haystack.indexOf(needle, from + needle.length())) {
            ranges.add(new Range(from, from + needle.length()));
        }
        return ranges;
    }

    /**
     * Lines hit by the query.
     *
     * @param lines lines
     * @param query query
     * @return indices of the hit lines, in the order they come in
     */
    static List<Integer> matchingLines(List<String> lines, String query) {
        var matches = new ArrayList<Integer>();
        // An empty query hits no line rather than every line.
        if (query.isEmpty()) {
            return matches;
        }
        String needle = query.toLowerCase(Locale.ROOT);
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).toLowerCase(Locale.ROOT).contains(needle)) {
                matches.add(i);
            }
        }
        return matches;
    }

    /**
     * Next hit after the current line, wrapping at the back end.
     *
     * @param matches hit lines
     * @param current current line
     * @return line which gets jumped to, -1 when there is no hit
     */
    static int next(List<Integer> matches, int current) {
        if (matches.isEmpty()) {
            return -1;
        }
        // Expects ascending matches, as matchingLines returns them. With [3, 10], current 10 wraps
        // to 3, and current -1 gives 3.
        return matches.stream().filter(line -> line > current).findFirst().orElse(matches.getFirst());
    }

    /**
     * Hit before the current line, wrapping at the front end.
     *
     * @param matches hit lines
     * @param current current line
     * @return line which gets jumped to, -1 when there is no hit
     */
    static int previous(List<Integer> matches, int current) {
        if (matches.isEmpty()) {
            return -1;
        }
        // With [3, 10], current 3 wraps to 10, and current 11 gives 10.
        return matches.reversed().stream()
                .filter(line -> line < current)
                .findFirst()
                .orElse(matches.getLast());
    }
}

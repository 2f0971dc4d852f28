/*
 * Tests the pure text helpers: link detection in log lines, case-insensitive log search with
 * wrap-around navigation, path shortening and wrapped-line counts for the details view, and action
 * lookup by command.
 */
package io.jenkins.tools.pluginmodernizer.tui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Optional;
import org.junit.jupiter.api.Test;

/** The text rules of the logs, the dialogs and the prompt. */
class TextRulesTest {

    @Test
    void linksDropTrailingPunctuationAndTheLastOneWins() {
        var links = Links.find("see (https://a.org/x). and http://b.org");
        assertEquals(List.of(new Links.Link("https://a.org/x", 5, 20), new Links.Link("http://b.org", 27, 39)), links);
        // The newest line with a link wins, here the middle line, since the last line has none,
        // and its last link, b.org, is taken; ftp links don't count, giving null.
        assertEquals("http://b.org", Links.last(List.of("https://old.org", "two http://a.org http://b.org", "none")));
        assertNull(Links.last(List.of("ftp://no.org")));
    }

    @Test
    void logSearchIgnoresCaseAndWraps() {
        assertEquals(List.of(new LogSearch.Range(0, 2), new LogSearch.Range(4, 6)), LogSearch.find("AbcdAB", "ab"));
        // Matches don't overlap: in aaa the search resumes after the first match, so aa is found
        // once.
        assertEquals(List.of(new LogSearch.Range(0, 2)), LogSearch.find("aaa", "aa"));
        assertEquals(List.of(), LogSearch.find("abc", ""));
        var matches = LogSearch.matchingLines(List.of("x", "ERROR a", "b", "error c"), "Error");
        assertEquals(List.of(1, 3), matches);
        assertEquals(List.of(), LogSearch.matchingLines(List.of("x"), ""));
        assertEquals(3, LogSearch.next(matches, 1));
        assertEquals(1, LogSearch.next(matches, 3));
        assertEquals(3, LogSearch.previous(matches, 1));
        assertEquals(1, LogSearch.previous(matches, 2));
        assertEquals(-1, LogSearch.next(List.of(), 0));
    }

    @Test
    void detailsShortenPathsAndCountWrappedLines() {
        // The ellipsis takes one of the width's characters: width 5 on abcdefgh keeps the last
        // four, efgh.
        assertEquals("…efgh", InteractiveApp.shortenLeft("abcdefgh", 5));
        assertEquals("abc", InteractiveApp.shortenLeft("abc", 5));
        assertEquals("…", InteractiveApp.shortenLeft("abc", 0));
        // aaa bbbb breaks at the space into two lines, a 12-letter word is cut into 5, 5 and 2,
        // and empty text still counts as one line.
        assertEquals(2, InteractiveApp.wrappedLines("aaa bbbb", 5));
        assertEquals(3, InteractiveApp.wrappedLines("abcdefghijkl", 5));
        assertEquals(1, InteractiveApp.wrappedLines("", 5));
    }

    @Test
    void actionsAreFoundByCommandOrShortForm() {
        assertEquals(Optional.of(Action.FETCH_METADATA), Action.fromCommand("fm"));
        assertEquals(Optional.of(Action.DOCTOR), Action.fromCommand("doctor"));
        // Lookup is exact and case-sensitive, and null yields empty instead of an exception.
        assertEquals(Optional.empty(), Action.fromCommand("Doctor"));
        assertEquals(Optional.empty(), Action.fromCommand(null));
    }
}

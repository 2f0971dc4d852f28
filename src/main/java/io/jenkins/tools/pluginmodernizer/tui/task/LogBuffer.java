package io.jenkins.tools.pluginmodernizer.tui.task;

import java.util.ArrayDeque;
import java.util.List;

/**
 * Bounded log of lines, the newest kept and the oldest dropped. Thread-safe: the queue's worker
 * adds while the UI thread reads.
 */
public final class LogBuffer {
    private final int maxLines;
    private final ArrayDeque<String> lines = new ArrayDeque<>();

    /** @param maxLines how many of the newest lines are kept */
    public LogBuffer(int maxLines) {
        this.maxLines = maxLines;
    }

    /** Appends a line, dropping the oldest once full. */
    public synchronized void add(String line) {
        lines.addLast(line);
        while (lines.size() > maxLines) {
            lines.removeFirst();
        }
    }

    /** @return a copy of the lines, oldest first */
    public synchronized List<String> snapshot() {
        return List.copyOf(lines);
    }

    /** Drops every line. */
    public synchronized void clear() {
        lines.clear();
    }
}

package io.jenkins.tools.pluginmodernizer.tui;

import io.jenkins.tools.pluginmodernizer.tui.task.TaskQueue;

import java.time.Duration;

/** Starts the TUI: the task queue, the backend logging into it, and the app. */
public final class Main {

    private Main() {
        // Started through main only
    }

    /**
     * Runs the TUI until it quits, then stops the queue's work.
     *
     * @param args unused
     * @throws Exception when the terminal cannot be used
     */
    public static void main(String[] args) throws Exception {
        var queue = new TaskQueue();
        try {
            new InteractiveApp(new LocalBackend(System.getenv(), queue::log), queue).run();
        } finally {
            queue.shutdown(Duration.ofSeconds(5));
        }
    }
}

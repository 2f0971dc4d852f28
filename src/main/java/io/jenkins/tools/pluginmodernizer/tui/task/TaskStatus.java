package io.jenkins.tools.pluginmodernizer.tui.task;

/** Lifecycle state of a queued unit of work. */
public enum TaskStatus {
    QUEUED,
    RUNNING,
    /** Interrupt delivered, waiting for the work to notice and stop. */
    CANCELLING,
    SUCCEEDED,
    FAILED,
    CANCELLED;

    /** @return true once the task can no longer change state */
    public boolean isDone() {
        // CANCELLING is not done, so remove() and restart() still treat it as active.
        return this == SUCCEEDED || this == FAILED || this == CANCELLED;
    }
}

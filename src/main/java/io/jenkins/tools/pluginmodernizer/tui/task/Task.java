package io.jenkins.tools.pluginmodernizer.tui.task;

import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.Callable;

/** One queued unit of work with live status, timing and its own log buffer. */
public final class Task {
    /** Log retention per task. */
    private static final int MAX_LOG_LINES = 2000;

    private final int id;
    private final String name;
    private final Callable<Boolean> work;
    private final LogBuffer logs = new LogBuffer(MAX_LOG_LINES);
    /**
     * These fields are volatile so the UI thread can read status and timing without taking the
     * lock.
     */
    private volatile TaskStatus status = TaskStatus.QUEUED;
    private volatile Instant startedAt;
    private volatile Instant endedAt;

    Task(int id, String name, Callable<Boolean> work) {
        this.id = id;
        this.name = name;
        this.work = work;
    }

    public int id() {
        return id;
    }

    public String name() {
        return name;
    }

    public TaskStatus status() {
        return status;
    }

    public LogBuffer logs() {
        return logs;
    }

    /** Elapsed run time; frozen once the task ended, zero before it started. */
    public Duration elapsed() {
        // Each field is read once into a local, so a concurrent ended() cannot leave a null
        // between the check and its use.
        Instant start = startedAt;
        if (start == null) {
            return Duration.ZERO;
        }
        Instant end = endedAt;
        return Duration.between(start, end == null ? Instant.now() : end);
    }

    /** @return true once the worker handed this task over to execution */
    public boolean hasStarted() {
        return startedAt != null;
    }

    Callable<Boolean> work() {
        return work;
    }

    synchronized void started() {
        startedAt = Instant.now();
        status = TaskStatus.RUNNING;
    }

    /**
     * Only a running task moves to CANCELLING; the queue ends queued tasks directly.
     */
    synchronized void cancelling() {
        if (status == TaskStatus.RUNNING) {
            status = TaskStatus.CANCELLING;
        }
    }

    /** Finishes the task; a task cancelled mid-run reports {@link TaskStatus#CANCELLED}. */
    synchronized void ended(TaskStatus result) {
        // Terminal states stick. Later calls change neither the status nor endedAt.
        if (status.isDone()) {
            return;
        }
        endedAt = Instant.now();
        // A requested cancel outranks whatever result the work returned.
        status = status == TaskStatus.CANCELLING ? TaskStatus.CANCELLED : result;
    }
}

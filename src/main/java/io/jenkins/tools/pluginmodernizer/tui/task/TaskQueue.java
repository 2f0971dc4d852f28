package io.jenkins.tools.pluginmodernizer.tui.task;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Serial task queue: one background worker runs queued work items one at a time, in queue
 * order, and carries per-task logs plus a fallback buffer for output emitted while no task runs.
 */
public final class TaskQueue implements AutoCloseable {
    /** Retention of the fallback buffer for output emitted while no task runs. */
    private static final int MAX_GLOBAL_LOG_LINES = 500;

    /**
     * Guarded by this queue's monitor; the worker waits on the same monitor.
     */
    private final List<Task> tasks = new ArrayList<>();
    private final LogBuffer globalLogs = new LogBuffer(MAX_GLOBAL_LOG_LINES);
    private final AtomicInteger ids = new AtomicInteger();
    /**
     * A daemon worker lets the JVM exit even if a task ignores interrupts.
     */
    private final Thread worker = Thread.ofPlatform().name("modernizer-queue").daemon(true).unstarted(this::work);
    /**
     * Volatile so that log() and running() can read it without the lock.
     */
    private volatile Task running;
    private boolean closed;

    public TaskQueue() {
        worker.start();
    }

    /** Enqueues work; the returned task already shows up in {@link #tasks()}. */
    public synchronized Task submit(String name, Callable<Boolean> work) {
        if (closed) {
            throw new IllegalStateException("Queue is closed");
        }
        // Ids start at 1 and are never reused, even by restart().
        Task task = new Task(ids.incrementAndGet(), name, work);
        tasks.add(task);
        // Wakes the worker if it is waiting in work().
        notifyAll();
        return task;
    }

    /** Re-enqueues a finished task's work under a fresh id; {@code Optional.empty} while still active. */
    public synchronized Optional<Task> restart(Task task) {
        if (!task.status().isDone()) {
            return Optional.empty();
        }
        // Reuses the same Callable; submit() still throws once the queue is closed.
        return Optional.of(submit(task.name(), task.work()));
    }

    /** Appends a line to the active task's log, or to the fallback buffer when idle. */
    public void log(String line) {
        // running is read once; a line racing a task's end still lands in that task's log.
        Task task = running;
        (task != null ? task.logs() : globalLogs).add(line);
    }

    public synchronized List<Task> tasks() {
        // Returns a snapshot, so callers can iterate without holding the lock.
        return List.copyOf(tasks);
    }

    /** @return The task currently executing, if any */
    public Optional<Task> running() {
        return Optional.ofNullable(running);
    }

    /** @return count of tasks in a given status */
    public synchronized long count(TaskStatus status) {
        return tasks.stream().filter(task -> task.status() == status).count();
    }

    /** @return The fallback buffer holding output emitted while no task runs */
    public LogBuffer globalLogs() {
        return globalLogs;
    }

    /**
     * Cancels a task: queued tasks end immediately, the running task gets interrupted.
     *
     * @return false when the task already finished
     */
    public synchronized boolean cancel(Task task) {
        switch (task.status()) {
            case QUEUED -> task.ended(TaskStatus.CANCELLED);
            case RUNNING -> {
                task.cancelling();
                // Only the worker's current task is interrupted, never an unrelated one.
                if (task == running) {
                    worker.interrupt();
                }
            }
            case CANCELLING -> {
                /* Already on its way out. */
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    /** Removes a finished or queued task from the visible queue (and its logs). */
    public synchronized boolean remove(Task task) {
        if (task.status() == TaskStatus.RUNNING || task.status() == TaskStatus.CANCELLING) {
            return false;
        }
        // A queued task is marked CANCELLED before removal; finished tasks keep their status
        // because ended() ignores them.
        task.ended(TaskStatus.CANCELLED);
        return tasks.remove(task);
    }

    /** Drops all finished tasks from the queue. @return the number removed */
    public synchronized int clearFinished() {
        int before = tasks.size();
        tasks.removeIf(task -> task.status().isDone());
        return before - tasks.size();
    }

    /** Swaps a queued task with the nearest queued task in the direction of {@code delta}. */
    public synchronized boolean move(Task task, int delta) {
        if (task.status() != TaskStatus.QUEUED || delta == 0) {
            return false;
        }
        int from = tasks.indexOf(task);
        int step = delta < 0 ? -1 : 1;
        // Non-queued tasks are skipped. For example, in [A queued, B running, C queued], move(C,
        // -1) swaps C with A.
        for (int i = from + step; i >= 0 && i < tasks.size(); i += step) {
            if (tasks.get(i).status() == TaskStatus.QUEUED) {
                tasks.set(from, tasks.get(i));
                tasks.set(i, task);
                return true;
            }
        }
        return false;
    }

    /**
     * Stops the queue: cancels everything queued or running and waits for the worker to finish.
     *
     * @param timeout how long to wait for a running task to notice the interrupt
     * @return true when the worker terminated within the timeout
     */
    public boolean shutdown(Duration timeout) {
        synchronized (this) {
            closed = true;
            // closed is set first so no submit can slip in while everything is cancelled.
            tasks.forEach(this::cancel);
            notifyAll();
        }
        // The interrupt wakes the worker from wait() or from a running task.
        worker.interrupt();
        try {
            // A zero timeout, as close() uses, does not wait at all.
            worker.join(timeout);
        } catch (InterruptedException e) {
            // Restores the caller's interrupt flag.
            Thread.currentThread().interrupt();
        }
        // A command that does not poll the interrupt flag keeps its task alive; nobody waits for it.
        tasks().forEach(task -> task.ended(TaskStatus.CANCELLED));
        return !worker.isAlive();
    }

    @Override
    public void close() {
        shutdown(Duration.ZERO);
    }

    private void work() {
        while (true) {
            Task task;
            synchronized (this) {
                // Loops until work appears or the queue closes; wait() releases the lock
                // meanwhile.
                for (task = next(); !closed && task == null; task = next()) {
                    try {
                        wait();
                    } catch (InterruptedException ignored) {
                        // Woken for new work, or a cancel interrupt; re-check the queue.
                    }
                }
                // Closing wins even when queued work remains.
                if (closed) {
                    return;
                }
                // running and RUNNING are set together under the lock, so cancel() never sees one
                // without the other.
                running = task;
                task.started();
            }
            // Runs outside the lock, so submit, cancel and the UI are not blocked by long work.
            execute(task);
            synchronized (this) {
                running = null;
                // Shed any cancel interrupt that raced the completion.
                Thread.interrupted();
            }
        }
    }

    /** @return The oldest queued task, or null when none is waiting */
    private Task next() {
        // Picks the first queued task in list order, which is why move() changes the execution
        // order.
        return tasks.stream()
                .filter(task -> task.status() == TaskStatus.QUEUED)
                .findFirst()
                .orElse(null);
    }

    private static void execute(Task task) {
        try {
            // A true result maps to SUCCEEDED and false to FAILED, unless a cancel arrived, which
            // ended() turns into CANCELLED.
            task.ended(task.work().call() ? TaskStatus.SUCCEEDED : TaskStatus.FAILED);
        } catch (InterruptedException e) {
            // Cancelled through an interrupt.
            task.ended(TaskStatus.CANCELLED);
        } catch (Exception e) {
            // Failures go into the task log.
            task.logs().add("ERROR " + e.getMessage());
            task.ended(TaskStatus.FAILED);
        }
    }
}

/*
 * Tests that TaskQueue runs tasks one at a time in submission order, routes log lines, cancels,
 * edits and restarts tasks, and shuts down; they also test LogBuffer's size limit. Each test gets
 * a fresh queue and two latches. blocking() submits a task that counts down started and then waits
 * on release, which keeps the worker busy while a test works on the tasks queued behind it. After
 * each test, release is counted down and the queue shut down, so no task outlives the test.
 */
package io.jenkins.tools.pluginmodernizer.tui.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class TaskQueueTest {
    private final TaskQueue queue = new TaskQueue();
    /**
     * Counting down release lets a blocking task return, and started tells the test that the
     * worker has begun it; each starts at 1.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final CountDownLatch started = new CountDownLatch(1);

    @AfterEach
    void close() {
        // Releasing first lets a blocked task return on its own, so shutdown need not interrupt it
        // within its 5 s.
        release.countDown();
        queue.shutdown(Duration.ofSeconds(5));
    }

    /** A task that runs until released, or until interrupted. */
    private Task blocking() {
        return queue.submit("blocking", () -> {
            started.countDown();
            // Returns true once released, false after 30 s, and throws InterruptedException if
            // cancelled while waiting.
            return release.await(30, TimeUnit.SECONDS);
        });
    }

    /**
     * Polls every 10 ms, up to 500 times (about 5 s), then fails with the status name if the task
     * is still not done.
     */
    private static void awaitDone(Task task) throws InterruptedException {
        for (int i = 0; i < 500 && !task.status().isDone(); i++) {
            Thread.sleep(10);
        }
        assertTrue(task.status().isDone(), task.status().name());
    }

    @Test
    void runsInQueueOrderAndLogsIntoTheRunningTask() throws Exception {
        var order = new CopyOnWriteArrayList<String>();
        var first = queue.submit("a", () -> {
            order.add("a");
            queue.log("from a");
            return true;
        });
        // order.add returns true, so && false makes b return false, which the queue records as
        // FAILED.
        var second = queue.submit("b", () -> order.add("b") && false);
        var third = queue.submit("c", () -> {
            throw new IllegalStateException("boom");
        });
        // Waiting for c alone suffices because the tasks run in order.
        awaitDone(third);
        assertEquals(List.of("a", "b"), order);
        assertEquals(TaskStatus.SUCCEEDED, first.status());
        assertEquals(List.of("from a"), first.logs().snapshot());
        assertEquals(TaskStatus.FAILED, second.status());
        // A thrown exception is logged as ERROR plus its message, while lines logged with no task
        // running go to the global log.
        assertEquals(List.of("ERROR boom"), third.logs().snapshot());
        queue.log("idle");
        assertEquals(List.of("idle"), queue.globalLogs().snapshot());
    }

    @Test
    void cancelsQueuedAndRunningTasks() throws Exception {
        var running = blocking();
        var queued = queue.submit("queued", () -> true);
        assertTrue(started.await(5, TimeUnit.SECONDS));
        // A queued task is marked CANCELLED at once and never starts.
        assertTrue(queue.cancel(queued));
        assertEquals(TaskStatus.CANCELLED, queued.status());
        assertFalse(queued.hasStarted());
        // Cancelling the running task interrupts its await, so it ends as CANCELLED after having
        // started.
        assertTrue(queue.cancel(running));
        awaitDone(running);
        assertEquals(TaskStatus.CANCELLED, running.status());
        assertTrue(running.hasStarted());
        assertFalse(queue.cancel(running), "already finished");
    }

    @Test
    void removesClearsMovesAndRestarts() throws Exception {
        var running = blocking();
        var a = queue.submit("a", () -> true);
        var skipped = queue.submit("skipped", () -> true);
        var c = queue.submit("c", () -> true);
        assertTrue(started.await(5, TimeUnit.SECONDS));
        queue.cancel(skipped);
        // remove refuses a running task and returns false.
        assertFalse(queue.remove(running), "a running task stays");
        // c moves past the skipped task onto a, the nearest queued one.
        assertTrue(queue.move(c, -1));
        assertEquals(List.of(running, c, skipped, a), queue.tasks());
        assertFalse(queue.move(c, -1), "nothing queued above");
        assertFalse(queue.move(running, 1), "only queued tasks move");
        assertTrue(queue.remove(skipped));
        assertEquals(List.of(running, c, a), queue.tasks());
        // A restart is refused while the task is still active.
        assertTrue(queue.restart(running).isEmpty(), "an active task is not restarted");
        release.countDown();
        awaitDone(a);
        // Restarting a finished task submits a new one with a new id.
        var again = queue.restart(running).orElseThrow();
        assertNotEquals(running.id(), again.id());
        awaitDone(again);
        // Four tasks are finished: running, c, a and the restarted one; skipped was already
        // removed.
        assertEquals(4, queue.clearFinished());
        assertEquals(List.of(), queue.tasks());
    }

    @Test
    void shutdownStopsTheWorkAndRefusesMore() throws Exception {
        var running = blocking();
        var queued = queue.submit("queued", () -> true);
        assertTrue(started.await(5, TimeUnit.SECONDS));
        // Returns true when the work stopped within the timeout; both the running and the queued
        // task end CANCELLED, and any later submit throws IllegalStateException.
        assertTrue(queue.shutdown(Duration.ofSeconds(5)));
        assertEquals(TaskStatus.CANCELLED, running.status());
        assertEquals(TaskStatus.CANCELLED, queued.status());
        assertThrows(IllegalStateException.class, () -> queue.submit("late", () -> true));
    }

    @Test
    void logBufferKeepsTheNewestLines() {
        // A capacity of 2 keeps the two newest lines, so adding 1, 2, 3 drops 1.
        var buffer = new LogBuffer(2);
        buffer.add("1");
        buffer.add("2");
        buffer.add("3");
        assertEquals(List.of("2", "3"), buffer.snapshot());
        buffer.clear();
        assertEquals(List.of(), buffer.snapshot());
    }
}

/*
 * Tests session guards. A wrapped task runs only while the session it was wrapped in is still
 * current. The guarded executor wraps what it is given, and on a ThreadPoolExecutor it can purge
 * queued tasks and report how many it removed.
 */
package com.valnera.superiortrees.lifecycle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.valnera.superiortrees.GameFixture;

import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TansLifecycleGuardsTest {
    @TempDir
    Path tempDir;

    @Test
    void tasksWrappedInAnEarlierSessionAreDropped() throws Exception {
        GameFixture.newGame(tempDir);
        AtomicInteger runs = new AtomicInteger();
        TansLifecycleGuards.beginSession();
        // The wrapper runs once in its own session. It is skipped after endSession and still
        // skipped after a new beginSession, so the count ends at 1.
        Runnable current = TansLifecycleGuards.guardRunnableForCurrentSession(runs::incrementAndGet, "test");
        current.run();
        TansLifecycleGuards.endSession();
        current.run();
        TansLifecycleGuards.beginSession();
        current.run();
        assertEquals(1, runs.get());
        assertNull(TansLifecycleGuards.guardRunnableForCurrentSession(null, "test"));
        TansLifecycleGuards.endSession();
        // Once the session has ended, the guarded callable returns null instead of "x".
        assertNull(TansLifecycleGuards.guardCallableForCurrentSession(() -> "x", "test").call());
    }

    @Test
    void purgingEmptiesAThreadPoolQueueAndGuardsWhatIsSubmitted() throws Exception {
        GameFixture.newGame(tempDir);
        ThreadPoolExecutor pool = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
        GuardedExecutorService guarded = new GuardedExecutorService(pool, "test");
        CountDownLatch blocker = new CountDownLatch(1);
        AtomicInteger runs = new AtomicInteger();
        TansLifecycleGuards.beginSession();
        // This task holds the pool's single worker until the latch opens, so the next tasks wait
        // in the queue and can be purged.
        guarded.execute(() -> {
            try {
                blocker.await();
            } catch (InterruptedException ignored) {
            }
        });
        guarded.execute(runs::incrementAndGet);
        guarded.execute(runs::incrementAndGet);
        // Both queued increments are removed, and none of the increments ever runs.
        assertEquals(2, guarded.purgeQueuedTasks());

        // This task is queued in the current session and only runs after endSession and the latch
        // release, so the guard drops it and runs stays 0.
        guarded.execute(runs::incrementAndGet);
        TansLifecycleGuards.endSession();
        blocker.countDown();
        assertNull(guarded.submit(() -> "stale").get(5, TimeUnit.SECONDS));
        assertEquals(0, runs.get());
        ExecutorService plain = Executors.newSingleThreadExecutor();
        // Purging through an idle single-thread executor reports zero removed tasks.
        assertEquals(0, new GuardedExecutorService(plain, "test").purgeQueuedTasks());
        plain.shutdown();
        pool.shutdown();
    }
}

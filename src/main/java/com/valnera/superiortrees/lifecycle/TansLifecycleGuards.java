/*
 * Marks world session boundaries for the tanshugetrees Handcode classes. beginSession and
 * endSession each bump a shared epoch counter, flip an active flag and clear that code's static
 * caches, queues and export data, with each step gated by its own config switch. Tasks wrapped by
 * the guard methods capture the epoch when they are wrapped and run only while that same session
 * is still active, so work queued for one world is dropped instead of running in the next. Delayed
 * futures registered through trackDelayedFuture are cancelled at endSession. Each clearing step
 * catches Throwable and logs at debug level, so one failing step does not stop the others or
 * escape to the caller.
 */
package com.valnera.superiortrees.lifecycle;

import com.valnera.superiortrees.SuperiorTreesMod;
import com.valnera.superiortrees.config.SuperiorTreesConfig;
import com.valnera.superiortrees.mixin.tans.accessor.HandcodeAccessor;
import com.valnera.superiortrees.mixin.tans.accessor.TanshugetreesModAccessor;
import com.valnera.superiortrees.mixin.tans.accessor.TreeLocationAccessor;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import tannyjung.tanshugetrees_handcode.Handcode;
import tannyjung.tanshugetrees_handcode.systems.Cache;
import tannyjung.tanshugetrees_handcode.systems.tree_generator.ShapeFileConverter;
import tannyjung.tanshugetrees_handcode.systems.world_gen.TreeLocation;

public final class TansLifecycleGuards {
    /**
     * Session counter that starts at 1 and is incremented once by beginSession and once by
     * endSession, so each begin and each end produces a new value and any epoch captured earlier
     * no longer matches.
     */
    private static final AtomicLong sessionEpoch = new AtomicLong(1L);
    /**
     * True only between beginSession and the next endSession; guarded tasks also require this
     * flag, so nothing captured during an inactive gap can run.
     */
    private static final AtomicBoolean sessionActive = new AtomicBoolean(false);
    /**
     * Concurrent key set of delayed futures to cancel at endSession; ConcurrentHashMap key sets
     * reject null, which is why trackDelayedFuture returns early on a null future.
     */
    private static final Set<ScheduledFuture<?>> trackedDelayedFutures = ConcurrentHashMap.newKeySet();
    /**
     * Size above which trackDelayedFuture prunes finished futures, so the set does not keep
     * growing while a session runs for a long time.
     */
    private static final int FUTURE_SWEEP_THRESHOLD = 4096;

    private TansLifecycleGuards() {
    }

    public static void beginSession() {
        // The epoch is incremented before active is set. Tasks wrapped during the inactive gap
        // hold the gap's epoch: endSession leaves epoch 3, begin makes it 4, then active becomes
        // true, so a task captured at 3 is dropped. Setting active first would briefly let epoch-3
        // tasks run.
        long epoch = sessionEpoch.incrementAndGet();
        sessionActive.set(true);

        // Wrapping comes first so the purge below acts on the guarded wrapper; state is cleared
        // and the queue purged so leftovers from the previous world are gone before new work
        // arrives.
        ensureGuardedMainExecutor();
        clearLifecycleState("beginSession");
        purgeMainExecutorQueue("beginSession");
        sweepDoneFutures();

        if (SuperiorTreesConfig.lifecycleFixDebug.get()) {
            SuperiorTreesMod.LOGGER.debug("Lifecycle guard beginSession epoch={}", epoch);
        }
    }

    public static void endSession() {
        // Deactivating before bumping the epoch makes guarded tasks fail the check from the very
        // first step of shutdown, whichever of the two values they read.
        sessionActive.set(false);
        long epoch = sessionEpoch.incrementAndGet();
        clearLifecycleState("endSession");

        // Tracked futures are cancelled only here; beginSession just prunes finished ones.
        cancelTrackedDelayedFutures();
        purgeMainExecutorQueue("endSession");

        if (SuperiorTreesConfig.lifecycleFixDebug.get()) {
            SuperiorTreesMod.LOGGER.debug("Lifecycle guard endSession epoch={}", epoch);
        }
    }

    /**
     * Delegates directly to guardRunnableForCurrentSession with the same arguments.
     */
    public static Runnable guardForCurrentSession(Runnable delegate, String source) {
        return guardRunnableForCurrentSession(delegate, source);
    }

    /**
     * Wraps delegate so it runs only if the session whose epoch is read now is still the active
     * one when the wrapper runs; otherwise the wrapper returns quietly, logging only with
     * lifecycleFixDebug on. A null delegate yields null. Example: wrapped at epoch 2 and run after
     * endSession (epoch 3, inactive), it is dropped; run before that, it calls delegate.run().
     */
    public static Runnable guardRunnableForCurrentSession(Runnable delegate, String source) {
        if (delegate == null) {
            return null;
        }

        // The epoch is read at wrap time, not at run time; this captured value is what makes the
        // task stale after the next begin or end.
        long epoch = sessionEpoch.get();
        return () -> {
            if (!isEpochActive(epoch)) {
                if (SuperiorTreesConfig.lifecycleFixDebug.get()) {
                    SuperiorTreesMod.LOGGER.debug(
                            "Dropped stale runnable source={} capturedEpoch={} currentEpoch={} active={}",
                            source,
                            epoch,
                            sessionEpoch.get(),
                            sessionActive.get()
                    );
                }
                return;
            }
            delegate.run();
        };
    }

    /**
     * Uses the same epoch check as the Runnable form, but a dropped call returns null instead of
     * the delegate's result, so code consuming the value must accept null; exceptions from
     * delegate.call() propagate unchanged.
     */
    public static <T> Callable<T> guardCallableForCurrentSession(Callable<T> delegate, String source) {
        if (delegate == null) {
            return null;
        }

        long epoch = sessionEpoch.get();
        return () -> {
            if (!isEpochActive(epoch)) {
                if (SuperiorTreesConfig.lifecycleFixDebug.get()) {
                    SuperiorTreesMod.LOGGER.debug(
                            "Dropped stale callable source={} capturedEpoch={} currentEpoch={} active={}",
                            source,
                            epoch,
                            sessionEpoch.get(),
                            sessionActive.get()
                    );
                }
                return null;
            }
            return delegate.call();
        };
    }

    /**
     * Registers a delayed future for cancellation at endSession and ignores null. Once the set
     * exceeds 4096 entries, each add triggers a sweep: the 4097th add removes every finished
     * future and keeps only the pending ones.
     */
    public static void trackDelayedFuture(ScheduledFuture<?> future) {
        if (future == null) {
            return;
        }
        trackedDelayedFutures.add(future);
        if (trackedDelayedFutures.size() > FUTURE_SWEEP_THRESHOLD) {
            sweepDoneFutures();
        }
    }

    /**
     * A task is live only if the session is active and no begin or end has happened since it was
     * wrapped.
     */
    private static boolean isEpochActive(long epoch) {
        return sessionActive.get() && sessionEpoch.get() == epoch;
    }

    /**
     * Runs the four clearing groups in a fixed order; each checks its own config flag and catches
     * its own failures, so a disabled or throwing step leaves the others unaffected.
     */
    private static void clearLifecycleState(String reason) {
        clearStaleQueues(reason);
        clearTanCache(reason);
        clearTreeLocationBatchState(reason);
        clearShapeFileConverterState(reason);
    }

    private static void clearStaleQueues(String reason) {
        // Safe hook point: clear stale work queues between worlds here.
        if (SuperiorTreesConfig.fixHandcodeDelayedWorksLifecycle.get()) {
            clearHandcodeDelayedQueue(reason);
        }
        if (SuperiorTreesConfig.fixTansWorkQueueLifecycle.get()) {
            clearTansWorkQueue(reason);
        }
    }

    /**
     * Replaces Handcode.thread_main with a GuardedExecutorService wrapper. A null executor is left
     * alone and an already wrapped one is not wrapped again, so repeated calls from beginSession
     * and purgeMainExecutorQueue never nest wrappers.
     */
    private static void ensureGuardedMainExecutor() {
        if (!SuperiorTreesConfig.fixTanMainExecutorLifecycle.get()) {
            return;
        }

        try {
            ExecutorService executor = Handcode.thread_main;
            if (executor == null || executor instanceof GuardedExecutorService) {
                return;
            }

            Handcode.thread_main = new GuardedExecutorService(executor, "Handcode.thread_main");
            if (SuperiorTreesConfig.lifecycleFixDebug.get()) {
                SuperiorTreesMod.LOGGER.debug("Wrapped Handcode.thread_main with GuardedExecutorService");
            }
        } catch (Throwable t) {
            SuperiorTreesMod.LOGGER.debug("Failed to guard Handcode.thread_main", t);
        }
    }

    /**
     * Drops tasks still queued on Handcode.thread_main without running them and logs how many. The
     * guarded wrapper purges through its own method; the ThreadPoolExecutor branch is reached only
     * when thread_main stayed unwrapped, for example because wrapping threw.
     */
    private static void purgeMainExecutorQueue(String reason) {
        if (!SuperiorTreesConfig.fixTanMainExecutorLifecycle.get()) {
            return;
        }

        try {
            ensureGuardedMainExecutor();
            ExecutorService executor = Handcode.thread_main;

            int purged = 0;
            if (executor instanceof GuardedExecutorService guarded) {
                purged = guarded.purgeQueuedTasks();
            } else if (executor instanceof ThreadPoolExecutor threadPoolExecutor) {
                // The size is read before clear so the logged count is the number of tasks
                // dropped.
                purged = threadPoolExecutor.getQueue().size();
                threadPoolExecutor.getQueue().clear();
                threadPoolExecutor.purge();
            }

            if (purged > 0 && SuperiorTreesConfig.lifecycleFixDebug.get()) {
                SuperiorTreesMod.LOGGER.debug("Purged Handcode.thread_main queued tasks size={} reason={}", purged, reason);
            }
        } catch (Throwable t) {
            SuperiorTreesMod.LOGGER.debug("Failed to purge Handcode.thread_main queue", t);
        }
    }

    /**
     * Empties the Handcode Cache and logs the returned amount, treated as megabytes, only when it
     * is above zero.
     */
    private static void clearTanCache(String reason) {
        if (!SuperiorTreesConfig.fixTanCacheLifecycle.get()) {
            return;
        }

        try {
            double clearedMb = Cache.clear();
            if (clearedMb > 0 && SuperiorTreesConfig.lifecycleFixDebug.get()) {
                SuperiorTreesMod.LOGGER.debug("Cleared Tan Cache sizeMb={} reason={}", clearedMb, reason);
            }
        } catch (Throwable t) {
            SuperiorTreesMod.LOGGER.debug("Failed to clear Tan Cache", t);
        }
    }

    /**
     * Empties the five TreeLocation caches reached through the accessor and resets the world-gen
     * overlay fields to 0 and empty text. The logged total sums the prior sizes, for example 3 + 0
     * + 2 + 0 + 0 = 5.
     */
    private static void clearTreeLocationBatchState(String reason) {
        if (!SuperiorTreesConfig.fixTreeLocationBatchStateLifecycle.get()) {
            return;
        }

        try {
            int total = 0;
            total += clearMap(TreeLocationAccessor.superiorTrees$getCacheWriteTreeLocation());
            total += clearMap(TreeLocationAccessor.superiorTrees$getCacheWritePlace());

            total += clearMap(TreeLocationAccessor.superiorTrees$getCacheDeadTreeAutoLevel());

            total += clearMap(TreeLocationAccessor.superiorTrees$getCacheOtherRegion());
            total += clearMap(TreeLocationAccessor.superiorTrees$getCacheBiomeTest());

            TreeLocation.world_gen_overlay_animation = 0;
            TreeLocation.world_gen_overlay_bar = 0;
            TreeLocation.world_gen_overlay_details_biome = "";
            TreeLocation.world_gen_overlay_details_tree = "";

            if (total > 0 && SuperiorTreesConfig.lifecycleFixDebug.get()) {
                SuperiorTreesMod.LOGGER.debug("Cleared TreeLocation batch state entries={} reason={}", total, reason);
            }
        } catch (Throwable t) {
            SuperiorTreesMod.LOGGER.debug("Failed to clear TreeLocation batch state", t);
        }
    }

    /**
     * Clears ShapeFileConverter.export_data and logs its prior size when that size is non-zero.
     */
    private static void clearShapeFileConverterState(String reason) {
        if (!SuperiorTreesConfig.fixShapeFileConverterLifecycle.get()) {
            return;
        }

        try {
            int size = ShapeFileConverter.export_data.size();
            ShapeFileConverter.export_data.clear();
            if (size > 0 && SuperiorTreesConfig.lifecycleFixDebug.get()) {
                SuperiorTreesMod.LOGGER.debug("Cleared ShapeFileConverter export_data size={} reason={}", size, reason);
            }
        } catch (Throwable t) {
            SuperiorTreesMod.LOGGER.debug("Failed to clear ShapeFileConverter export_data", t);
        }
    }

    /**
     * Returns how many entries were removed; a null map counts as 0 so an absent cache does not
     * throw.
     */
    private static int clearMap(Map<?, ?> map) {
        if (map == null) {
            return 0;
        }
        int size = map.size();
        map.clear();
        return size;
    }


    /**
     * Clears the Handcode delayed_works collection reached through the accessor and skips it when
     * the accessor returns null.
     */
    private static void clearHandcodeDelayedQueue(String reason) {
        try {
            Collection<?> queue = HandcodeAccessor.superiorTrees$getDelayedWorks();
            if (queue == null) {
                return;
            }
            int size = queue.size();
            queue.clear();
            if (size > 0 && SuperiorTreesConfig.lifecycleFixDebug.get()) {
                SuperiorTreesMod.LOGGER.debug("Cleared Handcode delayed_works queue size={} reason={}", size, reason);
            }
        } catch (Throwable t) {
            SuperiorTreesMod.LOGGER.debug("Failed to clear Handcode delayed_works queue", t);
        }
    }


    /**
     * Clears the work queue reached through TanshugetreesModAccessor and skips it when the
     * accessor returns null.
     */
    private static void clearTansWorkQueue(String reason) {
        try {
            Collection<?> queue = TanshugetreesModAccessor.superiorTrees$getWorkQueue();
            if (queue == null) {
                return;
            }
            int size = queue.size();
            queue.clear();
            if (size > 0 && SuperiorTreesConfig.lifecycleFixDebug.get()) {
                SuperiorTreesMod.LOGGER.debug("Cleared Tan workQueue size={} reason={}", size, reason);
            }
        } catch (Throwable t) {
            SuperiorTreesMod.LOGGER.debug("Failed to clear Tan workQueue", t);
        }
    }


    /**
     * Cancels each pending tracked future with cancel(false), so a task already running is not
     * interrupted; done or cancelled futures are only counted. The set is then emptied, so futures
     * from the ended session are not carried into the next one.
     */
    private static void cancelTrackedDelayedFutures() {
        int cancelled = 0;
        int total = 0;
        for (ScheduledFuture<?> future : trackedDelayedFutures) {
            total++;
            if (future == null || future.isDone() || future.isCancelled()) {
                continue;
            }
            if (future.cancel(false)) {
                cancelled++;
            }
        }
        trackedDelayedFutures.clear();

        // Logs whenever anything was tracked, reporting the number cancelled out of the total.
        if ((cancelled > 0 || total > 0) && SuperiorTreesConfig.lifecycleFixDebug.get()) {
            SuperiorTreesMod.LOGGER.debug(
                    "Cancelled tracked Handcode delayed futures cancelled={} total={}",
                    cancelled,
                    total
            );
        }
    }

    /**
     * Removes futures that have finished or been cancelled, leaving only pending ones for
     * endSession.
     */
    private static void sweepDoneFutures() {
        trackedDelayedFutures.removeIf(future -> future == null || future.isDone() || future.isCancelled());
    }
}

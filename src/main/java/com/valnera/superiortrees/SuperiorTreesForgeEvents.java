/*
 * Ties the mod's per-session state to the server lifecycle and the server tick. Session guards,
 * heap metrics and the safety latch are reset when a server is about to start and again when it
 * stops. The world-gen config is patched before the server starts. On each tick's END phase the
 * write-behind buffers may be flushed on a timer, either inline or as a background task, and then
 * the timing and heap logs run. At stop the order matters: wait for any background flush, do a
 * final blocking flush, drop the buffers, then clear the caches.
 */
package com.valnera.superiortrees;

import com.valnera.superiortrees.cache.WorldGenCacheHub;
import com.valnera.superiortrees.cleanup.TansEntityCleanup;
import com.valnera.superiortrees.config.SuperiorTreesConfig;
import com.valnera.superiortrees.lifecycle.TansLifecycleGuards;
import com.valnera.superiortrees.perf.TanHeapPressureMetrics;
import com.valnera.superiortrees.perf.TansTimings;
import com.valnera.superiortrees.worldgen.Phase3SafetyLatch;
import com.valnera.superiortrees.worldgen.TanWorldGenRegionPressureGuard;
import com.valnera.superiortrees.worldgen.TansWorldGenConfigPatcher;
import com.valnera.superiortrees.worldgen.write.WriteBehindBinBuffer;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import tannyjung.tanshugetrees_handcode.Handcode;

@Mod.EventBusSubscriber(modid = SuperiorTreesMod.MOD_ID)
public final class SuperiorTreesForgeEvents {

    /**
     * Set once the server has started and cleared at stopping, so the tick loggers get null
     * outside a running session.
     */
    private static volatile MinecraftServer currentServer;
    /**
     * Wall-clock time of the last claimed flush; 0 means none yet, so the first eligible tick
     * flushes at once.
     */
    private static final AtomicLong lastWriteBehindFlushMs = new AtomicLong(0);
    /**
     * Raised before a flush starts and lowered when it ends, so a tick never starts a second flush
     * while one is still running.
     */
    private static final AtomicBoolean writeBehindFlushInFlight = new AtomicBoolean(false);
    /**
     * Only the async path sets this; serverStopping joins it so its final flush does not overlap a
     * background one.
     */
    private static volatile CompletableFuture<Void> writeBehindFlushFuture;

    private SuperiorTreesForgeEvents() {}

    @SubscribeEvent
    public static void superiorTrees$serverAboutToStart(ServerAboutToStartEvent event) {
        TanWorldGenRegionPressureGuard.resetSessionState();
        TanHeapPressureMetrics.reset();
        Phase3SafetyLatch.resetForSession();
        TansLifecycleGuards.beginSession();
        // Patch the TANS world-gen config at session start if needed.
        TansWorldGenConfigPatcher.patchConfigWorldGenIfNeeded();
    }

    @SubscribeEvent
    public static void superiorTrees$serverStarted(ServerStartedEvent event) {
        currentServer = event.getServer();
        TansEntityCleanup.cleanupIfEnabled(event.getServer());
        TanWorldGenRegionPressureGuard.auditLargestWorldGenFiles(Handcode.path_world_data);
    }

    @SubscribeEvent
    public static void superiorTrees$serverStopping(ServerStoppingEvent event) {
        // Cleared before teardown so the tick loggers stop receiving the server that is shutting
        // down.
        currentServer = null;
        TansLifecycleGuards.endSession();
        TanWorldGenRegionPressureGuard.resetSessionState();
        TanHeapPressureMetrics.reset();
        Phase3SafetyLatch.resetForSession();
        try {
            CompletableFuture<Void> f = writeBehindFlushFuture;
            if (f != null) {
                f.join();
            }
        } catch (Throwable ignored) {
        }
        // Flush write-behind buffers to disk (before caches are cleared).
        try {
            if (SuperiorTreesConfig.isPhase4Active() && SuperiorTreesConfig.writeBehindDetailedDetectionEnabled.get()) {
                WriteBehindBinBuffer.flushAllBlocking();
            }
        } catch (Throwable t) {
            SuperiorTreesMod.LOGGER.warn("Phase4 write-behind flush on server stop failed", t);
        }
        try {
            WriteBehindBinBuffer.clearAll();
        } catch (Throwable ignored) {
        }
        WorldGenCacheHub.clearAll();
    }

    @SubscribeEvent
    public static void superiorTrees$serverTick(TickEvent.ServerTickEvent event) {
        // Server ticks fire in a START and an END phase; acting only on END runs this work once
        // per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        maybeFlushWriteBehind();
        TansTimings.maybeLog(currentServer);
        TanHeapPressureMetrics.maybeLog(currentServer);
    }

    private static void maybeFlushWriteBehind() {
        if (!SuperiorTreesConfig.isPhase4Active() || !SuperiorTreesConfig.writeBehindDetailedDetectionEnabled.get()) {
            return;
        }
        long intervalSeconds = SuperiorTreesConfig.writeBehindFlushIntervalSeconds.get();
        // A zero or negative interval turns periodic flushing off, leaving only the stop-time
        // flush.
        if (intervalSeconds <= 0) {
            return;
        }
        long now = System.currentTimeMillis();
        // With 30 seconds the interval is 30000 ms; if the last flush was at 1000000 and now is
        // 1020000, then 20000 < 30000 and the tick returns.
        long intervalMs = intervalSeconds * 1000L;
        long last = lastWriteBehindFlushMs.get();
        if (last != 0 && now - last < intervalMs) {
            return;
        }
        // Claims this interval slot; a caller that loses the race to another one returns without
        // flushing.
        if (!lastWriteBehindFlushMs.compareAndSet(last, now)) {
            return;
        }

        if (!writeBehindFlushInFlight.compareAndSet(false, true)) {
            return;
        }

        if (SuperiorTreesConfig.asyncWriteFlushEnabled.get()) {
            // runAsync with no executor runs on the common fork-join pool; whenComplete lowers the
            // flag whether the flush succeeded or threw.
            writeBehindFlushFuture = CompletableFuture.runAsync(() -> {
                try {
                    WriteBehindBinBuffer.flushAllBlocking();
                } catch (Throwable t) {
                    SuperiorTreesMod.LOGGER.warn("Phase4 async write-behind flush failed", t);
                }
            }).whenComplete((v, t) -> writeBehindFlushInFlight.set(false));
            return;
        }

        try {
            // Inline flush on the tick thread; the finally block lowers the flag even when the
            // flush throws.
            WriteBehindBinBuffer.flushAllBlocking();
        } catch (Throwable t) {
            SuperiorTreesMod.LOGGER.warn("Phase4 write-behind flush failed", t);
        } finally {
            writeBehindFlushInFlight.set(false);
        }
    }
}

/*
 * Lets TreeLocation.start be skipped for a chunk when marker memoization is on and the regions
 * under all four diagonal probes, four chunks out from the chunk, are already known to be marked.
 * When debug timings are on, the HEAD hook stores a start time in a thread-local. The RETURN hook
 * reads that time after a normal run of start and records the elapsed time. The fast path records
 * its own time and zeroes the thread-local, and the RETURN hook treats zero as nothing to record.
 */
package com.valnera.superiortrees.mixin.tans;

import com.valnera.superiortrees.config.SuperiorTreesConfig;
import com.valnera.superiortrees.perf.TansTimings;
import com.valnera.superiortrees.worldgen.RegionMarkerCache;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import tannyjung.tanshugetrees_handcode.systems.world_gen.TreeLocation;

@Mixin(value = TreeLocation.class, remap = false)
public final class TreeLocationStartMarkerFastPathMixin {

    /**
     * Because the value is per-thread, start calls on different threads keep separate start times.
     * A value of 0 means no measurement is pending.
     */
    private static final ThreadLocal<Long> startNanosTl = ThreadLocal.withInitial(() -> 0L);

    @Inject(
        method = "start(Lnet/minecraft/world/level/LevelAccessor;Ljava/lang/String;Lnet/minecraft/world/level/ChunkPos;)V",
        at = @At("HEAD"),
        cancellable = true
    )
    private static void superiorTrees$start(LevelAccessor levelAccessor, String dimensionId, ChunkPos chunkPos, CallbackInfo ci) {
        boolean timings = SuperiorTreesConfig.isPhase3Active() && SuperiorTreesConfig.phase3DebugTimings.get();
        long startNanos = timings ? System.nanoTime() : 0L;
        // The time is stored before the early returns below, so that when start runs in full, the
        // RETURN hook measures the whole call.
        if (timings) startNanosTl.set(startNanos);

        // When the feature is off or the input is unusable, returning without cancelling lets the
        // original start run.
        if (!SuperiorTreesConfig.isPhase3Active() || !SuperiorTreesConfig.treeLocationMarkerMemoizationEnabled.get()) return;
        if (chunkPos == null || dimensionId == null || dimensionId.isBlank()) return;

        // Check the regions around the four offset corners of the chunk; only when all of them are already
        // known to be marked is start() skipped.
        int chunkX = chunkPos.f_45578_;
        int chunkZ = chunkPos.f_45579_;

        // Each probe maps to a region by shifting right by 5. For chunk 30, the +4 probe lands at
        // 34 (region 1) and the -4 probe at 26 (region 0), so a chunk near a border needs both
        // regions marked.
        int rx1 = (chunkX + 4) >> 5;
        int rz1 = (chunkZ + 4) >> 5;
        if (!RegionMarkerCache.isKnownMarked(dimensionId, rx1, rz1)) return;

        int rx2 = (chunkX + 4) >> 5;
        int rz2 = (chunkZ - 4) >> 5;
        if (!RegionMarkerCache.isKnownMarked(dimensionId, rx2, rz2)) return;

        int rx3 = (chunkX - 4) >> 5;
        int rz3 = (chunkZ + 4) >> 5;
        if (!RegionMarkerCache.isKnownMarked(dimensionId, rx3, rz3)) return;

        int rx4 = (chunkX - 4) >> 5;
        int rz4 = (chunkZ - 4) >> 5;
        if (!RegionMarkerCache.isKnownMarked(dimensionId, rx4, rz4)) return;

        if (timings) {
            startNanosTl.set(0L);
            TansTimings.recordTreeLocationStart(System.nanoTime() - startNanos);
        }
        // Cancelling at HEAD skips the original body, so the RETURN hook does not fire for this
        // call.
        ci.cancel();
    }

    @Inject(
        method = "start(Lnet/minecraft/world/level/LevelAccessor;Ljava/lang/String;Lnet/minecraft/world/level/ChunkPos;)V",
        at = @At("RETURN")
    )
    private static void superiorTrees$startReturn(LevelAccessor levelAccessor, String dimensionId, ChunkPos chunkPos, CallbackInfo ci) {
        if (!SuperiorTreesConfig.isPhase3Active() || !SuperiorTreesConfig.phase3DebugTimings.get()) return;
        long startNanos = startNanosTl.get();
        // Zero means timing was off when start began, so there is nothing to record.
        if (startNanos == 0L) return;

        startNanosTl.set(0L);
        TansTimings.recordTreeLocationStart(System.nanoTime() - startNanos);
    }
}

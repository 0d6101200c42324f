/*
 * Adds optional phase 3 timing to TreeLocation.run: a thread-local start stamp is taken at HEAD
 * and turned into a duration for TansTimings at RETURN. It also memoizes marker existence per
 * dimension and region in RegionMarkerCache. A region becomes known when File.exists returns true
 * or after run's first writeBIN call, and later exists checks for it return true without touching
 * disk.
 */
package com.valnera.superiortrees.mixin.tans;

import com.valnera.superiortrees.config.SuperiorTreesConfig;
import com.valnera.superiortrees.perf.TansTimings;
import com.valnera.superiortrees.worldgen.RegionMarkerCache;

import java.io.File;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import tannyjung.tanshugetrees_handcode.systems.world_gen.TreeLocation;

/**
 * Phase 3: memoizes the region marker existence check in TreeLocation.run(...).
 *
 * We keep the overall control flow intact and only intercept:
 * - the start and end of run(...) for optional debug timings
 * - the marker file existence check
 * - the first writeBIN(...) call, which creates the marker
 */
@Mixin(value = TreeLocation.class, remap = false)
public final class TreeLocationRunMarkerPopulateMixin {

    /**
     * The start stamp is per thread, so concurrent runs cannot overwrite each other's stamp; 0
     * means no stamp was taken.
     */
    private static final ThreadLocal<Long> START_NANOS = ThreadLocal.withInitial(() -> 0L);

    @Inject(method = "run(Lnet/minecraft/world/level/LevelAccessor;Ljava/lang/String;Lnet/minecraft/world/level/ChunkPos;)V", at = @At("HEAD"))
    private static void superiorTrees$runHead(LevelAccessor level, String dimension, ChunkPos chunkPos, CallbackInfo ci) {
        if (!SuperiorTreesConfig.isPhase3Active()) return;
        if (!SuperiorTreesConfig.phase3DebugTimings.get()) return;
        START_NANOS.set(System.nanoTime());
    }

    @Inject(method = "run(Lnet/minecraft/world/level/LevelAccessor;Ljava/lang/String;Lnet/minecraft/world/level/ChunkPos;)V", at = @At("RETURN"))
    private static void superiorTrees$runReturn(LevelAccessor level, String dimension, ChunkPos chunkPos, CallbackInfo ci) {
        if (!SuperiorTreesConfig.isPhase3Active()) return;
        if (!SuperiorTreesConfig.phase3DebugTimings.get()) return;
        long start = START_NANOS.get();
        // If timings were switched on after HEAD ran, no stamp exists, and recording a duration
        // from 0 is avoided.
        if (start == 0L) return;
        // Resetting keeps a later run without a HEAD stamp from reusing this start.
        START_NANOS.set(0L);
        TansTimings.recordTreeLocationRun(System.nanoTime() - start);
    }

    /**
     * Redirect Tann's marker exists() check; a region already known to be marked skips the filesystem check.
     */
    @Redirect(method = "run(Lnet/minecraft/world/level/LevelAccessor;Ljava/lang/String;Lnet/minecraft/world/level/ChunkPos;)V",
              at = @At(value = "INVOKE", target = "Ljava/io/File;exists()Z"))
    private static boolean superiorTrees$exists(File file, LevelAccessor level, String dimension, ChunkPos chunkPos) {
        if (!SuperiorTreesConfig.isPhase3Active()) {
            return file.exists();
        }
        if (!SuperiorTreesConfig.treeLocationMarkerMemoizationEnabled.get()) {
            return file.exists();
        }

        // Without a dimension or chunk position there is no cache key, so the disk check is used.
        if (dimension == null || dimension.isBlank() || chunkPos == null) {
            return file.exists();
        }

        // Arithmetic shift floors: 70 gives 2, 31 gives 0, and -1 gives -1, so negative values do
        // not collapse into region 0.
        int regionX = chunkPos.f_45578_ >> 5;
        int regionZ = chunkPos.f_45579_ >> 5;
        // The redirect has no ordinal, so every File.exists call in run shares this region key.
        if (RegionMarkerCache.isKnownMarked(dimension, regionX, regionZ)) {
            return true;
        }

        boolean exists = file.exists();
        // Only a positive result is cached, so a region without a marker is rechecked on disk on
        // each call.
        if (exists) {
            RegionMarkerCache.markKnown(dimension, regionX, regionZ);
        }
        return exists;
    }

    /**
     * Marker creation callsite: after the first writeBIN(...) in TreeLocation.run,
     * mark the region as known-marked to avoid future exists() checks.
     */
    @Inject(method = "run(Lnet/minecraft/world/level/LevelAccessor;Ljava/lang/String;Lnet/minecraft/world/level/ChunkPos;)V",
            at = @At(value = "INVOKE", target = "Ltannyjung/tanshugetrees_core/FileManager;writeBIN(Ljava/lang/String;Ljava/util/List;Z)V", ordinal = 0, shift = At.Shift.AFTER))
    private static void superiorTrees$markerCreated(LevelAccessor level, String dimension, ChunkPos chunkPos, CallbackInfo ci) {
        if (!SuperiorTreesConfig.isPhase3Active()) return;
        if (!SuperiorTreesConfig.treeLocationMarkerMemoizationEnabled.get()) return;
        if (dimension == null || dimension.isBlank() || chunkPos == null) return;
        // The same shift as the exists redirect keeps both cache keys identical.
        int regionX = chunkPos.f_45578_ >> 5;
        int regionZ = chunkPos.f_45579_ >> 5;
        RegionMarkerCache.markKnown(dimension, regionX, regionZ);
    }
}

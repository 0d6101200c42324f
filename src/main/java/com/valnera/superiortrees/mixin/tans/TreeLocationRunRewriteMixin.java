/*
 * Replaces the body of TreeLocation.run with a rewritten version that claims the 32x32-chunk
 * region holding a chunk, scans it once for tree locations, writes the batched results to disk and
 * resets the shared batch state. TreeLocation's static caches and overlay fields are reached
 * through shadows, and getData is reached through an invoker. RegionMarkerCache memoizes which
 * regions already have a marker file, so repeat calls can skip the file check. The marker is
 * written before the scan starts. The finally block can clear batch state after a failed scan and
 * records the run time when debug timings are on.
 */
package com.valnera.superiortrees.mixin.tans;

import com.valnera.superiortrees.config.SuperiorTreesConfig;
import com.valnera.superiortrees.perf.TansTimings;
import com.valnera.superiortrees.worldgen.RegionMarkerCache;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.gen.Invoker;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import tannyjung.tanshugetrees.TanshugetreesMod;
import tannyjung.tanshugetrees_core.FileManager;
import tannyjung.tanshugetrees_handcode.Handcode;
import tannyjung.tanshugetrees_handcode.data.FileConfig;
import tannyjung.tanshugetrees_handcode.systems.world_gen.TreeLocation;

/**
 * With remap off, the target, shadow and invoker names are used exactly as written rather than
 * mapped.
 */
@Mixin(value = TreeLocation.class, remap = false)
public abstract class TreeLocationRunRewriteMixin {
    /**
     * These static caches belong to TreeLocation and are shared by every call. The two write
     * caches are flushed to disk after a scan, and superiorTrees$clearBatchState empties all five.
     */
    @Shadow @Final private static Map<String, List<String>> cache_write_tree_location;
    @Shadow @Final private static Map<String, List<String>> cache_write_place;
    @Shadow @Final private static Map<String, List<String>> cache_dead_tree_auto_level;
    @Shadow @Final private static Map<String, ByteBuffer> cache_other_region;
    @Shadow @Final private static Map<String, Boolean> cache_biome_test;

    /**
     * An animation value of 0 means idle. The scan sets it to 4, and the overlay loop cycles it
     * while it is non-zero. The bar value counts chunks visited, up to 1024.
     */
    @Shadow public static int world_gen_overlay_animation;
    @Shadow public static int world_gen_overlay_bar;
    @Shadow public static String world_gen_overlay_details_biome;
    @Shadow public static String world_gen_overlay_details_tree;

    /**
     * This hook cancels on every normal exit, so the original run body never executes. If an
     * exception escapes, it still propagates to the caller after the finally block.
     */
    @Inject(
        method = "run(Lnet/minecraft/world/level/LevelAccessor;Ljava/lang/String;Lnet/minecraft/world/level/ChunkPos;)V",
        at = @At("HEAD"),
        cancellable = true
    )
    private static void superiorTrees$run(LevelAccessor levelAccessor, String dimensionId, ChunkPos chunkPos, CallbackInfo ci) {
        boolean timings = SuperiorTreesConfig.isPhase3Active() && SuperiorTreesConfig.phase3DebugTimings.get();
        long startNanos = timings ? System.nanoTime() : 0L;
        // The first flag records that this call has claimed the region, so the caches may hold
        // partial data. The second stops the finally block from clearing the caches a second time.
        boolean enteredRegionInitialization = false;
        boolean clearedBatchState = false;

        try {
            // Shifting by 5 divides by 32 and rounds down. For example, chunk 31 maps to region 0,
            // chunk -1 maps to region -1, and chunk -33 maps to region -2.
            int regionPosX = chunkPos.f_45578_ >> 5;
            int regionPosZ = chunkPos.f_45579_ >> 5;
            File regionFile = new File(Handcode.path_world_data + "/world_gen/#regions/" + dimensionId + "/" + regionPosX + "," + regionPosZ + ".bin");

            boolean markerMemoization = SuperiorTreesConfig.isPhase3Active() && SuperiorTreesConfig.treeLocationMarkerMemoizationEnabled.get();
            if (markerMemoization && RegionMarkerCache.isKnownMarked(dimensionId, regionPosX, regionPosZ)) {
                // Marker hit is unconditional (best-effort memoization): we skip the upstream "region not generated yet"
                // scan even if the marker might be stale. Disable via
                // treeLocationMarkerMemoizationEnabled if exact scan semantics are required.
                ci.cancel();
                return;
            }

            // An existing file means the region was already claimed. Recording it in the memo lets
            // later calls return without touching the file system.
            if (regionFile.exists()) {
                if (markerMemoization) {
                    RegionMarkerCache.markKnown(dimensionId, regionPosX, regionPosZ);
                }
                ci.cancel();
                return;
            }

            // From this point the marker may be on disk, so the finally block knows a failed scan
            // has left state worth clearing.
            enteredRegionInitialization = true;

            // create a marker to prevent other processes from accessing this region
            FileManager.writeBIN(regionFile.getPath(), new ArrayList<>(), false);

            if (markerMemoization) {
                RegionMarkerCache.markKnown(dimensionId, regionPosX, regionPosZ);
            }

            File configWorldGen = new File(Handcode.path_config + "/config_worldgen.txt");
            // If the config file is missing, the region stays marked but gets no locations, and
            // the caches are still cleared below.
            if (configWorldGen.exists() && !configWorldGen.isDirectory()) {
                TanshugetreesMod.LOGGER.info("Generating tree locations for a new region ({} -> {}/{})",
                    dimensionId.replace("-", ":"), regionPosX, regionPosZ);

                // create a random source using the world seed and region position
                long seed = levelAccessor.m_7654_().m_129783_().m_7328_();
                // Mixing the region coordinates into the world seed gives each region its own
                // repeatable random stream. The products are computed in long, so large
                // coordinates wrap in 64 bits instead of overflowing int.
                seed ^= regionPosX * 341873128712L + regionPosZ * 132897987541L;
                RandomSource random = RandomSource.m_216335_(seed);

                world_gen_overlay_animation = 4;
                world_gen_overlay_bar = 0;
                if (FileConfig.world_gen_icon) {
                    // The loop runs once off-thread and then reschedules itself until the scan
                    // resets the animation value to 0.
                    CompletableFuture.runAsync(TreeLocationRunRewriteMixin::superiorTrees$scanningOverlayLoop);
                }

                String[] configWorldGenLines = FileManager.readTXT(configWorldGen.getPath());
                // This is the region origin in chunk units: region 2 starts at chunk 64, and
                // region -1 starts at chunk -32.
                int posX = regionPosX * 32;
                int posZ = regionPosZ * 32;

                // The loop visits all 1024 chunks and takes one random draw per chunk in a fixed
                // order. A chunk goes to getData when the draw is below region_scan_percent/100;
                // for example, a setting of 25 selects draws under 0.25.
                for (int scanX = 0; scanX < 32; scanX++) {
                    for (int scanZ = 0; scanZ < 32; scanZ++) {
                        world_gen_overlay_bar++;
                        if (random.m_188500_() < FileConfig.region_scan_percent * 0.01) {
                            superiorTrees$invokeGetData(levelAccessor, dimensionId, random, posX + scanX, posZ + scanZ, configWorldGenLines);
                        }
                    }
                }

                world_gen_overlay_animation = 0;
                TanshugetreesMod.LOGGER.info("Completed!");

                // write tree locations data
                for (Map.Entry<String, List<String>> entry : cache_write_tree_location.entrySet()) {
                    // Each cache key becomes a file name under the dimension's tree_locations
                    // folder.
                    FileManager.writeBIN(Handcode.path_world_data + "/world_gen/tree_locations/" + dimensionId + "/" + entry.getKey() + ".bin", entry.getValue(), true);
                }

                // write placed instances data
                for (Map.Entry<String, List<String>> entry : cache_write_place.entrySet()) {
                    FileManager.writeBIN(Handcode.path_world_data + "/world_gen/place/" + dimensionId + "/" + entry.getKey() + ".bin", entry.getValue(), true);
                }
            }

            // The caches are static and shared across regions. Emptying them here keeps the next
            // region from writing this region's entries again.
            superiorTrees$clearBatchState();
            clearedBatchState = true;
            ci.cancel();
        } finally {
            // This only runs when the region was claimed, the option is on and the normal clear
            // above was skipped by an exception. With the option off, partial entries stay in the
            // caches.
            if (enteredRegionInitialization && SuperiorTreesConfig.fixTreeLocationRunExceptionSafe.get() && !clearedBatchState) {
                superiorTrees$clearBatchState();
            }

            if (timings) {
                TansTimings.recordTreeLocationRun(System.nanoTime() - startNanos);
            }
        }
    }

    /**
     * Advances the animation 1, 2, 3, 4 and wraps from 4 back to 1, then schedules itself again.
     * Once the value is 0 the chain stops.
     */
    private static void superiorTrees$scanningOverlayLoop() {
        if (world_gen_overlay_animation != 0) {
            world_gen_overlay_animation = world_gen_overlay_animation < 4 ? world_gen_overlay_animation + 1 : 1;
            Handcode.createDelayedWorks(true, 20, TreeLocationRunRewriteMixin::superiorTrees$scanningOverlayLoop);
        }
    }

    /**
     * Empties all five shadowed caches and resets the overlay fields, so the next region starts
     * from an empty batch.
     */
    private static void superiorTrees$clearBatchState() {
        cache_write_tree_location.clear();
        cache_write_place.clear();
        cache_dead_tree_auto_level.clear();
        cache_other_region.clear();
        cache_biome_test.clear();
        world_gen_overlay_animation = 0;
        world_gen_overlay_bar = 0;
        world_gen_overlay_details_biome = "";
        world_gen_overlay_details_tree = "";
    }

    /**
     * Mixin replaces this body with a call to TreeLocation.getData. The AssertionError is only
     * reached if the invoker is not applied.
     */
    @Invoker("getData")
    private static void superiorTrees$invokeGetData(LevelAccessor levelAccessor, String dimensionId, RandomSource random, int chunkPosX, int chunkPosZ, String[] configWorldGen) {
        throw new AssertionError();
    }
}

/*
 * Takes over DataFolderWorldGenCleaner.start. It counts processed chunks per 32 by 32 chunk region
 * in RegionProgressSavedData and defers cleanup until a region's count reaches 1024. Until then it
 * only makes sure a region marker file exists. At 1024 it flushes pending write-behind data,
 * deletes the region's place and detailed_detection files, invalidates their cache paths, rewrites
 * the marker and clears the stored count. In both cases the original method is cancelled; it runs
 * only when the server, world data path, dimension or chunk position is missing.
 */
package com.valnera.superiortrees.mixin.tans;

import com.valnera.superiortrees.cache.WorldGenCacheHub;
import com.valnera.superiortrees.data.RegionProgressSavedData;
import com.valnera.superiortrees.worldgen.write.WriteBehindBinBuffer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import tannyjung.tanshugetrees_core.FileManager;
import tannyjung.tanshugetrees_handcode.Handcode;
import tannyjung.tanshugetrees_handcode.systems.world_gen.DataFolderWorldGenCleaner;

@Mixin(value = DataFolderWorldGenCleaner.class, remap = false)
public final class DataFolderWorldGenCleanerRewriteMixin {
    /**
     * Number of chunks in one region: 32 × 32 = 1024.
     */
    private static final int REGION_CHUNK_COUNT = 32 * 32;

    @Inject(
        method = "start(Ljava/lang/String;Lnet/minecraft/world/level/ChunkPos;)V",
        at = @At("HEAD"),
        cancellable = true
    )
    private static void superiorTrees$rewriteStart(String dimensionId, ChunkPos chunkPos, CallbackInfo ci) {
        // Each early return leaves ci uncancelled, so the original start runs instead, with its
        // deletes passing through the delete redirect.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return;
        }

        if (Handcode.path_world_data == null || Handcode.path_world_data.isBlank()) {
            return;
        }
        if (dimensionId == null || dimensionId.isBlank() || chunkPos == null) {
            return;
        }

        // Region coordinates come from an arithmetic shift by 5, which divides by 32 rounding
        // down: chunk x 70 gives region 2, and chunk x -1 gives region -1.
        int rx = chunkPos.f_45578_ >> 5;
        int rz = chunkPos.f_45579_ >> 5;

        RegionProgressSavedData data = RegionProgressSavedData.get(server);
        // count is the value increment returns after recording this chunk; a return of 1023 stays
        // below 1024, so only the marker is checked and start is cancelled.
        int count = data.increment(dimensionId, rx, rz);
        if (count < REGION_CHUNK_COUNT) {
            ensureRegionMarkerExistsIfSafe(dimensionId, rx, rz);
            ci.cancel();
            return;
        }

        // Region files are named rx,rz.bin under each world_gen subfolder; region (2,-1) maps to
        // place/<dimension>/2,-1.bin.
        String placePath = Handcode.path_world_data + "/world_gen/place/" + dimensionId + "/" + rx + "," + rz + ".bin";
        String ddPath = Handcode.path_world_data + "/world_gen/detailed_detection/" + dimensionId + "/" + rx + "," + rz + ".bin";
        String regionMarkerPath = Handcode.path_world_data + "/world_gen/#regions/" + dimensionId + "/" + rx + "," + rz + ".bin";

        // Pending write-behind appends are flushed first, so no later flush writes the file back.
        // Delete failures are ignored. The cache paths are invalidated anyway.
        WriteBehindBinBuffer.flushAllBlocking();
        try {
            new File(placePath).delete();
        } catch (Exception ignored) {
        }
        try {
            new File(ddPath).delete();
        } catch (Exception ignored) {
        }

        // Both paths are invalidated even when a delete threw or returned false.
        WorldGenCacheHub.invalidatePath(placePath);
        WorldGenCacheHub.invalidatePath(ddPath);

        // Always re-create marker after cleanup.
        try {
            FileManager.writeBIN(regionMarkerPath, List.of("b1"), false);
        } catch (Exception ignored) {
        }

        data.clearRegion(dimensionId, rx, rz);
        ci.cancel();
    }

    /**
     * Writes an empty marker for the region only if none exists and at least one of its
     * tree_locations, place or detailed_detection files is a regular file, so a region with no
     * data gets no marker. Write failures are ignored.
     */
    private static void ensureRegionMarkerExistsIfSafe(String dimensionId, int regionX, int regionZ) {
        String regionMarkerPath = Handcode.path_world_data + "/world_gen/#regions/" + dimensionId + "/" + regionX + "," + regionZ + ".bin";
        File marker = new File(regionMarkerPath);
        if (marker.exists()) {
            return;
        }

        String treeLocationsPath = Handcode.path_world_data + "/world_gen/tree_locations/" + dimensionId + "/" + regionX + "," + regionZ + ".bin";
        String placePath = Handcode.path_world_data + "/world_gen/place/" + dimensionId + "/" + regionX + "," + regionZ + ".bin";
        String ddPath = Handcode.path_world_data + "/world_gen/detailed_detection/" + dimensionId + "/" + regionX + "," + regionZ + ".bin";

        if (!new File(treeLocationsPath).isFile() && !new File(placePath).isFile() && !new File(ddPath).isFile()) {
            return;
        }

        try {
            FileManager.writeBIN(regionMarkerPath, new ArrayList<>(), false);
        } catch (Exception ignored) {
        }
    }
}

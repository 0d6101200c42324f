/*
 * Three hooks on the tree placer's detailed-detection routine share the structure-presence cache.
 * At the method head, a cached "structures present" entry lets the hook append an encoded
 * detection record to the region file of each region the chunk range covers, then cancel the
 * routine, provided no record exists yet for that centre position. Appends go through the
 * write-behind buffer when it accepts them, and otherwise straight to the file under a per-file
 * lock. A redirect on the routine's first Set toArray call reuses a per-thread array sized to the
 * set. A redirect on its first decoration-step equals check stores the positive cache entry that
 * later head calls depend on.
 */
package com.valnera.superiortrees.mixin.tans;

import com.valnera.superiortrees.SuperiorTreesMod;
import com.valnera.superiortrees.cache.ReadBinCache;
import com.valnera.superiortrees.cache.WorldGenCacheHub;
import com.valnera.superiortrees.config.SuperiorTreesConfig;
import com.valnera.superiortrees.worldgen.Phase3SafetyLatch;
import com.valnera.superiortrees.worldgen.StructurePresenceCache;
import com.valnera.superiortrees.worldgen.detect.DetailedDetectionRegionCache;
import com.valnera.superiortrees.worldgen.detect.DetailedDetectionRegionIndex;
import com.valnera.superiortrees.worldgen.locks.TansLocks;
import com.valnera.superiortrees.worldgen.write.DetailedDetectionRecordEncoder;
import com.valnera.superiortrees.worldgen.write.WriteBehindBinBuffer;

import java.io.FileOutputStream;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.structure.Structure;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import tannyjung.tanshugetrees_core.FileManager;
import tannyjung.tanshugetrees_handcode.Handcode;
import tannyjung.tanshugetrees_handcode.data.FileConfig;
import tannyjung.tanshugetrees_handcode.systems.world_gen.TreePlacer;

/**
 * <p>Micro optimizations applied inside {@link TreePlacer#testDetailedDetection}.</p>
 */
@Mixin(value = TreePlacer.class, remap = false, priority = 1100)
public final class TreePlacerStructureDetectionMicroOptMixin {
    /**
     * The tree placer's own static lock, used for the append section when per-region locks are
     * switched off.
     */
    @Shadow
    @Final
    private static Object lock;

    /**
     * Per-thread array reused as the destination of the structure set's {@code toArray} call;
     * it is replaced whenever the set size changes.
     */
    private static final ThreadLocal<Structure[]> reusableStructuresArrayTl = ThreadLocal.withInitial(() -> new Structure[0]);
    /**
     * Flips to true once, so the null-entry warning is logged at most once while this class is
     * loaded.
     */
    private static final AtomicBoolean loggedNullStructureArray = new AtomicBoolean(false);

    /**
     * Fast-fail path (positive structure cache):
     * if the structure-presence cache says the detection range has nearby surface structures and no
     * detailed-detection record exists yet for {@code (centerPosX, centerPosZ)}, a record is appended to
     * every covered region file and the original detection is skipped.
     *
     * <p>If a record is already pending or indexed for that position, the original detection runs.</p>
     */
    @Inject(
        method = "testDetailedDetection(Lnet/minecraft/world/level/LevelAccessor;Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/level/chunk/ChunkGenerator;Ljava/lang/String;Lnet/minecraft/world/level/ChunkPos;IIIILjava/lang/String;Ljava/lang/String;IIIZILjava/lang/String;I)V",
        at = @At("HEAD"),
        cancellable = true
    )
    private static void superiorTrees$positiveStructureCacheFailFast(LevelAccessor levelAccessor,
                                                                     ServerLevel levelServer,
                                                                     ChunkGenerator chunkGenerator,
                                                                     String dimensionId,
                                                                     ChunkPos chunkPos,
                                                                     int fromChunkX,
                                                                     int fromChunkZ,
                                                                     int toChunkX,
                                                                     int toChunkZ,
                                                                     String id,
                                                                     String chosen,
                                                                     int centerPosX,
                                                                     int centerPosZ,
                                                                     int rotation,
                                                                     boolean mirrored,
                                                                     int startHeightOffset,
                                                                     String groundBlock,
                                                                     int deadTreeLevel,
                                                                     CallbackInfo ci) {
        // Each switch must be on; a failing check returns without cancelling, so the original
        // detection runs unchanged.
        if (!SuperiorTreesConfig.isPhase4Active()) return;
        if (!SuperiorTreesConfig.structureDetectionMicroOptEnabled.get()) return;
        if (!SuperiorTreesConfig.isPhase3Active()) return;
        if (!SuperiorTreesConfig.structureDetectionCacheEnabled.get()) return;
        if (!SuperiorTreesConfig.treePlacerDetailedDetectionFastFoundEnabled.get()) return;
        if (Phase3SafetyLatch.isDisabledForSession()) return;

        // Region coordinates and file paths are built from the chunk position and the dimension
        // id, so neither may be missing.
        if (chunkPos == null || dimensionId == null || dimensionId.isBlank()) return;

        int configuredSize = FileConfig.structure_detection_size;
        // A negative configured size leaves nothing to shortcut, and no cache entry is written for
        // it either.
        if (configuredSize < 0) return;

        Boolean hasSurfaceStructures = StructurePresenceCache.getCachedHasSurfaceStructures(
            dimensionId,
            fromChunkX,
            fromChunkZ,
            toChunkX,
            toChunkZ,
            configuredSize
        );
        // Only a cached true continues; null (unknown) and false (handled by the size redirect in
        // the other mixin) both leave the routine to run.
        if (hasSurfaceStructures == null || !hasSurfaceStructures) return;

        // Shifting right by 5 groups 32 chunks per region and floors negative values, so chunk -1
        // maps to region -1 and chunk 33 to region 1.
        int currentRx = chunkPos.f_45578_ >> 5;
        int currentRz = chunkPos.f_45579_ >> 5;

        // A record for this position is already pending; let the original detection run.
        if (WriteBehindBinBuffer.getPendingDetailedDetectionRecord(dimensionId, currentRx, currentRz, centerPosX, centerPosZ) != null) {
            return;
        }

        DetailedDetectionRegionIndex index;
        try {
            // May read and decode the region's file; any failure counts toward the session safety
            // latch instead of propagating.
            index = DetailedDetectionRegionCache.getOrLoad(dimensionId, currentRx, currentRz);
        } catch (Throwable t) {
            // Decode failures are reported to the safety latch; the original detection runs.
            Phase3SafetyLatch.recordDecodeException(t);
            return;
        }
        // Without an index there is no way to rule out an existing record, so no shortcut is
        // taken.
        if (index == null) return;
        if (index.get(centerPosX, centerPosZ) != null) return;

        // The region file paths below are built from this directory, so a missing value falls back
        // to the original detection.
        if (Handcode.path_world_data == null || Handcode.path_world_data.isBlank()) return;

        // Append path: write-behind if possible, else append directly to the region file.
        Object lockToUse = TreePlacerStructureDetectionMicroOptMixin.lock;
        // Only the current region's lock is taken here. Every covered region's file is locked
        // separately inside the loop.
        if (SuperiorTreesConfig.isPhase3Active()
            && SuperiorTreesConfig.treePlacerPerRegionLockEnabled.get()) {
            lockToUse = TansLocks.detailedDetectionLock(dimensionId, currentRx, currentRz);
        }

        // The index check above runs outside this lock; the lock only orders the appends against
        // other holders of the same lock.
        synchronized (lockToUse) {
            boolean hasNoMutation = false;
            int offsetX = centerPosX;
            int offsetY = 0;
            int offsetZ = centerPosZ;
            int recordLevel = deadTreeLevel;

            // Encoded once and reused for each region: no-mutation flag false, offsets at the
            // centre X and Z with Y 0, and the dead-tree level as the record level.
            byte[] recordBytes = DetailedDetectionRecordEncoder.encode(
                hasNoMutation,
                offsetX,
                offsetY,
                offsetZ,
                recordLevel
            );

            // Min and max make the loop independent of the range's direction; for example chunks
            // -40 to 10 give regions -2 to 0, which is three columns.
            int fromRx = fromChunkX >> 5;
            int fromRz = fromChunkZ >> 5;
            int toRx = toChunkX >> 5;
            int toRz = toChunkZ >> 5;
            int minRx = Math.min(fromRx, toRx);
            int maxRx = Math.max(fromRx, toRx);
            int minRz = Math.min(fromRz, toRz);
            int maxRz = Math.max(fromRz, toRz);

            boolean allWritesOk = true;
            for (int rx = minRx; rx <= maxRx; rx++) {
                for (int rz = minRz; rz <= maxRz; rz++) {
                    // One file per region, named by its coordinates, for example "-2,0.bin" under
                    // the dimension's folder.
                    String regionDirStr = Handcode.path_world_data + "/world_gen/detailed_detection/" + dimensionId;
                    String filePathStr = regionDirStr + "/" + rx + "," + rz + ".bin";
                    String normalizedPath = ReadBinCache.normalizeKey(filePathStr);

                    try {
                        // Makes sure the file exists before buffering or appending; a failure here
                        // surfaces only if the direct append below also fails.
                        FileManager.createEmptyFile(filePathStr, false);
                    } catch (Throwable ignored) {
                        // Ignored; a failing direct append below marks the write as failed.
                    }

                    boolean buffered = false;
                    try {
                        // When the buffer accepts the bytes they are written later; false or an
                        // exception sends the record to the direct append instead.
                        buffered = WriteBehindBinBuffer.tryBufferDetailedDetectionAppend(filePathStr, normalizedPath, recordBytes);
                    } catch (Throwable ignored) {
                        buffered = false;
                    }

                    if (!buffered) {
                        // A file lock, not the region's own lock: a thread detecting in a
                        // neighbour region may hold that one while it waits for ours.
                        Object immediateLock = TansLocks.detailedDetectionFileLock(dimensionId, rx, rz);
                        synchronized (immediateLock) {
                            // Append mode keeps the existing records in the file; cached copies of
                            // that path are invalidated after the write so readers reload it.
                            try (FileOutputStream out = new FileOutputStream(filePathStr, true)) {
                                out.write(recordBytes);
                                WorldGenCacheHub.invalidatePath(filePathStr);
                            } catch (Exception e) {
                                // The loop still tries the remaining regions, and records already
                                // appended there stay in place even though the routine will not be
                                // cancelled.
                                allWritesOk = false;
                            }
                        }
                    }
                }
            }

            // Any failed write returns before the cancel, so the original detection runs and
            // handles this position itself.
            if (!allWritesOk) return;
        }

        // Record written for every covered region; skip the original detection.
        ci.cancel();
    }

    /**
     * Replace the per-call {@code Set#toArray} allocation with a reusable thread-local array of matching size.
     */
    @Redirect(
        method = "testDetailedDetection(Lnet/minecraft/world/level/LevelAccessor;Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/level/chunk/ChunkGenerator;Ljava/lang/String;Lnet/minecraft/world/level/ChunkPos;IIIILjava/lang/String;Ljava/lang/String;IIIZILjava/lang/String;I)V",
        at = @At(value = "INVOKE", target = "Ljava/util/Set;toArray([Ljava/lang/Object;)[Ljava/lang/Object;", ordinal = 0)
    )
    private static Object[] superiorTrees$reuseStructureArray(Set<?> set, Object[] original) {
        // Each disabled switch falls back to the plain call with the caller's array, as if no
        // redirect were present.
        if (!SuperiorTreesConfig.isPhase4Active()) return set.toArray(original);
        if (!SuperiorTreesConfig.structureDetectionMicroOptEnabled.get()) return set.toArray(original);
        if (!SuperiorTreesConfig.isPhase3Active()) return set.toArray(original);
        if (Phase3SafetyLatch.isDisabledForSession()) return set.toArray(original);

        @SuppressWarnings("unchecked")
        Set<Structure> structures = (Set<Structure>) set;
        int n = structures.size();
        // An empty set gets a fresh zero-length array, not the caller's array or the per-thread
        // one.
        if (n <= 0) return new Structure[0];

        Structure[] reusable = reusableStructuresArrayTl.get();
        // The array is replaced unless its length equals the set size, so toArray fills it in
        // place rather than allocating or writing a trailing null; for example a cached length of
        // 5 and a set of 3 give a new length-3 array.
        if (reusable.length != n) {
            reusable = new Structure[n];
            reusableStructuresArrayTl.set(reusable);
        }
        // The returned array is the same per-thread object on every call with the same size, so
        // its contents are overwritten by the next call on this thread.
        Object[] filled = structures.toArray(reusable);
        // Defensive: if any element is null, fall back to safest behavior.
        for (int i = 0; i < filled.length; i++) {
            if (filled[i] == null) {
                if (loggedNullStructureArray.compareAndSet(false, true)) {
                    SuperiorTreesMod.LOGGER.warn("Structure array contained null entries during Tan structure detection; falling back to safe toArray behavior for this session.");
                }
                // Falls back to a freshly sized array for this call only; later calls still try
                // the reusable array.
                return structures.toArray(new Structure[0]);
            }
        }
        return filled;
    }

    /**
     * Passes the original decoration-step comparison through; on a match, records a positive
     * structure-presence entry for the detection range.
     */
    @Redirect(
        method = "testDetailedDetection(Lnet/minecraft/world/level/LevelAccessor;Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/level/chunk/ChunkGenerator;Ljava/lang/String;Lnet/minecraft/world/level/ChunkPos;IIIILjava/lang/String;Ljava/lang/String;IIIZILjava/lang/String;I)V",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/levelgen/GenerationStep$Decoration;equals(Ljava/lang/Object;)Z", ordinal = 0)
    )
    private static boolean superiorTrees$recordPositiveStructureCache(
        GenerationStep.Decoration decoration,
        Object stepObj,
        LevelAccessor levelAccessor,
        ServerLevel levelServer,
        ChunkGenerator chunkGenerator,
        String dimensionId,
        ChunkPos chunkPos,
        int fromChunkX,
        int fromChunkZ,
        int toChunkX,
        int toChunkZ,
        String id,
        String chosen,
        int centerPosX,
        int centerPosZ,
        int rotation,
        boolean mirrored,
        int startHeightOffset,
        String groundBlock,
        int deadTreeLevel
    ) {
        // The original comparison result is what every path returns, so the routine's control flow
        // is unchanged.
        boolean nearSurfaceStructure = decoration.equals(stepObj);

        // A non-match returns before touching the cache, so only matching decoration steps produce
        // positive entries.
        if (!nearSurfaceStructure) return false;
        if (!SuperiorTreesConfig.isPhase4Active()) return true;
        if (!SuperiorTreesConfig.structureDetectionMicroOptEnabled.get()) return true;
        if (!SuperiorTreesConfig.isPhase3Active()) return true;
        if (!SuperiorTreesConfig.structureDetectionCacheEnabled.get()) return true;

        int configuredSize = FileConfig.structure_detection_size;
        if (configuredSize < 0) return true; // detection disabled; preserve prior behavior
        // Stored for the same dimension, range and size key that the head fail-fast hook reads on
        // later calls.
        StructurePresenceCache.putHasSurfaceStructures(
            dimensionId,
            fromChunkX,
            fromChunkZ,
            toChunkX,
            toChunkZ,
            configuredSize,
            true
        );
        return true;
    }
}

/*
 * Short-circuits TreePlacer.testDetailedDetection using detection results already stored for the
 * tree's region. The HEAD hook first looks in WriteBehindBinBuffer for a pending record, then in
 * the region index from DetailedDetectionRegionCache. When it finds a record, it places the tree
 * through the place invoker if the record passes, and it cancels the original detection. With no
 * record, invalid settings or the feature switched off, the original method runs unchanged. When
 * debug timings are on, the start time is kept in a thread-local so that either the fast path or
 * the RETURN hook records each call's duration once.
 */
package com.valnera.superiortrees.mixin.tans;

import com.valnera.superiortrees.SuperiorTreesMod;
import com.valnera.superiortrees.config.SuperiorTreesConfig;
import com.valnera.superiortrees.perf.TansTimings;
import com.valnera.superiortrees.worldgen.Phase3SafetyLatch;
import com.valnera.superiortrees.worldgen.detect.DetailedDetectionRecord;
import com.valnera.superiortrees.worldgen.detect.DetailedDetectionRegionCache;
import com.valnera.superiortrees.worldgen.detect.DetailedDetectionRegionIndex;
import com.valnera.superiortrees.worldgen.settings.WorldGenSettingsIndex;
import com.valnera.superiortrees.worldgen.write.WriteBehindBinBuffer;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.chunk.ChunkGenerator;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.gen.Invoker;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import tannyjung.tanshugetrees_handcode.systems.world_gen.TreePlacer;

@Mixin(value = TreePlacer.class, remap = false)
public final class TreePlacerDetailedDetectionFastFoundMixin {
    // Start time of the current testDetailedDetection call; 0 means nothing pending to record.
    @Unique private static final ThreadLocal<Long> startNanosTl = ThreadLocal.withInitial(() -> 0L);

    /**
     * Mixin replaces this body with a call to TreePlacer's private static place, so once applied
     * the AssertionError is never reached.
     */
    @Invoker("place")
    private static void superiorTrees$invokePlace(LevelAccessor levelAccessor, ServerLevel levelServer, ChunkPos chunkPos, String id, String chosen, String pathStorage, String pathSettings, int centerPosX, int centerPosY, int centerPosZ, int rotation, boolean mirrored, int deadTreeLevel, int fallenDirection) {
        throw new AssertionError();
    }

    /**
     * Runs at HEAD and may cancel; a cancel here returns before the original body, so every cancel
     * below records its own elapsed time first.
     */
    @Inject(method = "testDetailedDetection(Lnet/minecraft/world/level/LevelAccessor;Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/level/chunk/ChunkGenerator;Ljava/lang/String;Lnet/minecraft/world/level/ChunkPos;IIIILjava/lang/String;Ljava/lang/String;IIIZILjava/lang/String;I)V", at = @At("HEAD"), cancellable = true)
    private static void superiorTrees$fastFound(LevelAccessor levelAccessor, ServerLevel levelServer, ChunkGenerator chunkGenerator, String dimensionId, ChunkPos chunkPos, int fromChunkX, int fromChunkZ, int toChunkX, int toChunkZ, String id, String chosen, int centerPosX, int centerPosZ, int rotation, boolean mirrored, int startHeightOffset, String groundBlock, int deadTreeLevel, CallbackInfo ci) {
        // Timing starts before the feature checks, so calls that fall through to the original
        // method are timed too, by the RETURN hook.
        boolean debugTimings = SuperiorTreesConfig.isPhase3Active() && SuperiorTreesConfig.phase3DebugTimings.get();
        long startNanos = debugTimings ? System.nanoTime() : 0L;
        if (debugTimings) startNanosTl.set(startNanos);

        // Failing any of these checks returns without cancelling, and the original detection runs
        // as usual.
        if (!SuperiorTreesConfig.isPhase3Active()) return;
        if (!SuperiorTreesConfig.treePlacerDetailedDetectionFastFoundEnabled.get()) return;
        if (Phase3SafetyLatch.isDisabledForSession()) return;
        if (chunkPos == null) return;
        if (dimensionId == null || dimensionId.isBlank()) return;

        // Region coordinates (32x32 chunks per region)
        int regionX = chunkPos.f_45578_ >> 5;
        // An arithmetic shift by 5 is floor division by 32, also for negatives: chunk (-1, 40)
        // gives region (-1, 1).
        int regionZ = chunkPos.f_45579_ >> 5;

        // A pending record is checked before the region cache; when one is found this branch
        // always ends in a return, and the cache is never loaded.
        DetailedDetectionRecord pending = WriteBehindBinBuffer.getPendingDetailedDetectionRecord(dimensionId, regionX, regionZ, centerPosX, centerPosZ);
        if (pending != null) {
            try {
                WorldGenSettingsIndex.Parsed wg = WorldGenSettingsIndex.get(id);
                // Missing or invalid settings for id leave the call uncancelled, so the original
                // detection handles it.
                if (wg == null || !wg.isValid()) return;

                // Fallen direction derived deterministically from the world seed and tree position
                int power = 0;
                // power is passed to place as fallenDirection; it is derived only for
                // deadTreeLevel above 200 and stays 0 otherwise.
                if (deadTreeLevel > 200) {
                    long seed = levelServer.m_7328_();
                    // The int is widened to long before multiplying, so the product cannot
                    // overflow int; for example centerPosX 1 and centerPosZ 0 XOR the m_7328_ seed
                    // with 341873128712. The same seed and position give the same power, 1 plus
                    // m_188503_(4).
                    long s1 = centerPosX * 341873128712L;
                    long s2 = centerPosZ * 132897987541L;
                    seed ^= s1 + s2;
                    RandomSource rnd = RandomSource.m_216335_(seed);
                    power = rnd.m_188503_(4) + 1;
                }

                // A failing record cancels without placing, so the tree is skipped rather than
                // re-detected. A passing one places at the stored centerPosY with the stored
                // deadTreeLevel, not the argument.
                if (pending.pass()) {
                    superiorTrees$invokePlace(
                        levelAccessor,
                        levelServer,
                        chunkPos,
                        id,
                        chosen,
                        wg.pathStorage(),
                        wg.pathSettings(),
                        centerPosX,
                        pending.centerPosY(),
                        centerPosZ,
                        rotation,
                        mirrored,
                        pending.deadTreeLevel(),
                        power
                    );
                }

                // Resetting the thread-local to 0 makes the RETURN hook ignore this call, so it is
                // timed only once.
                if (debugTimings) { startNanosTl.set(0L); TansTimings.recordTreePlacerTestDetailedDetection(System.nanoTime() - startNanos); }
                ci.cancel();
            } catch (Throwable t) {
                SuperiorTreesMod.LOGGER.warn(
                    "TreePlacer.testDetailedDetection fast-found(pending) failed (dimensionId={}, chunkPos={}, centerPosX={}, centerPosZ={})",
                    dimensionId,
                    chunkPos,
                    centerPosX,
                    centerPosZ,
                    t
                );
                Phase3SafetyLatch.recordDecodeException(t);
                // Tripping the session latch makes later calls stop at the latch check; this call
                // is still cancelled.
                Phase3SafetyLatch.disableForSession("exception during TreePlacer.testDetailedDetection fast-found(pending)", t);
                if (debugTimings) { startNanosTl.set(0L); TansTimings.recordTreePlacerTestDetailedDetection(System.nanoTime() - startNanos); }
                ci.cancel();
            }
            return;
        }

        DetailedDetectionRegionIndex idx;
        try {
            // A load failure is only recorded and does not disable the session, so the original
            // detection runs.
            idx = DetailedDetectionRegionCache.getOrLoad(dimensionId, regionX, regionZ);
        } catch (Throwable t) {
            Phase3SafetyLatch.recordDecodeException(t);
            return;
        }
        if (idx == null) return;
        // A quarantined region index cancels outright: no tree is placed, and the original
        // detection is skipped as well.
        if (idx.isQuarantined()) { if (debugTimings) { startNanosTl.set(0L); TansTimings.recordTreePlacerTestDetailedDetection(System.nanoTime() - startNanos); } ci.cancel(); return; }

        DetailedDetectionRecord rec = idx.get(centerPosX, centerPosZ);
        // No stored record for this center means the original detection runs.
        if (rec == null) return;

        try {
            WorldGenSettingsIndex.Parsed wg = WorldGenSettingsIndex.get(id);
            if (wg == null || !wg.isValid()) return;

            int power = 0;
            if (deadTreeLevel > 200) {
                long seed = levelServer.m_7328_();
                long s1 = centerPosX * 341873128712L;
                long s2 = centerPosZ * 132897987541L;
                seed ^= s1 + s2;
                RandomSource rnd = RandomSource.m_216335_(seed);
                power = rnd.m_188503_(4) + 1;
            }

            if (rec.pass()) {
                superiorTrees$invokePlace(
                    levelAccessor,
                    levelServer,
                    chunkPos,
                    id,
                    chosen,
                    wg.pathStorage(),
                    wg.pathSettings(),
                    centerPosX,
                    rec.centerPosY(),
                    centerPosZ,
                    rotation,
                    mirrored,
                    rec.deadTreeLevel(),
                    power
                );
            }

            if (debugTimings) { startNanosTl.set(0L); TansTimings.recordTreePlacerTestDetailedDetection(System.nanoTime() - startNanos); }
            ci.cancel();
        } catch (Throwable t) {
            SuperiorTreesMod.LOGGER.warn(
                "TreePlacer.testDetailedDetection fast-found failed (dimensionId={}, chunkPos={}, centerPosX={}, centerPosZ={})",
                dimensionId,
                chunkPos,
                centerPosX,
                centerPosZ,
                t
            );
            Phase3SafetyLatch.recordDecodeException(t);
            // Same handling as the pending branch: log the tree location, record the error, trip
            // the latch and cancel.
            Phase3SafetyLatch.disableForSession("exception during TreePlacer.testDetailedDetection fast-found path", t);
            if (debugTimings) { startNanosTl.set(0L); TansTimings.recordTreePlacerTestDetailedDetection(System.nanoTime() - startNanos); }
            ci.cancel();
        }
    }

    /**
     * Only reached when the original body completes. A start of 0 means timings were off at HEAD
     * or a fast path has already recorded this call.
     */
    @Inject(method = "testDetailedDetection(Lnet/minecraft/world/level/LevelAccessor;Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/level/chunk/ChunkGenerator;Ljava/lang/String;Lnet/minecraft/world/level/ChunkPos;IIIILjava/lang/String;Ljava/lang/String;IIIZILjava/lang/String;I)V", at = @At("RETURN"))
    private static void superiorTrees$timingReturn(LevelAccessor levelAccessor, ServerLevel levelServer, ChunkGenerator chunkGenerator, String dimensionId, ChunkPos chunkPos, int fromChunkX, int fromChunkZ, int toChunkX, int toChunkZ, String id, String chosen, int centerPosX, int centerPosZ, int rotation, boolean mirrored, int startHeightOffset, String groundBlock, int deadTreeLevel, CallbackInfo ci) {
        if (!(SuperiorTreesConfig.isPhase3Active() && SuperiorTreesConfig.phase3DebugTimings.get())) return;
        long startNanos = startNanosTl.get();
        if (startNanos == 0L) return;
        startNanosTl.set(0L);
        TansTimings.recordTreePlacerTestDetailedDetection(System.nanoTime() - startNanos);
    }
}

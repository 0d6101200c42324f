/*
 * When phase 3 and its fast-path flag allow, replaces TreePlacer.start for a chunk with a run
 * driven by a precomputed place index. It loads the index for the region that holds chunkPos,
 * calls testDetailedDetection once for each record listed for the chunk, then calls functionRun
 * and cancels the original body. Every exception is reported to Phase3SafetyLatch. A failure
 * before any detection was attempted returns without cancelling, so the original start runs. A
 * later failure disables the fast path for the session and still cancels, so detections already
 * done are not repeated. A thread-local start time lets the cancelling paths or the RETURN hook
 * record the elapsed time.
 */
package com.valnera.superiortrees.mixin.tans;

import com.valnera.superiortrees.SuperiorTreesMod;
import com.valnera.superiortrees.config.SuperiorTreesConfig;
import com.valnera.superiortrees.perf.TansTimings;
import com.valnera.superiortrees.worldgen.Phase3SafetyLatch;
import com.valnera.superiortrees.worldgen.place.PlaceRecord;
import com.valnera.superiortrees.worldgen.place.PlaceRegionCache;
import com.valnera.superiortrees.worldgen.place.PlaceRegionIndex;

import net.minecraft.server.level.ServerLevel;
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

/**
 * Phase 3 hook: fast-path tansTerra {@code TreePlacer.start(...)} by consuming the place-index
 * for the chunk and invoking {@code testDetailedDetection} for each record, then invoking
 * {@code functionRun} for the chunk.
 *
 * <p>This mixin is gated behind {@code treePlacerStartFastPathEnabled}.
 * Session safety is latched via {@link Phase3SafetyLatch}: an exception after detections have
 * started disables the fast-path for the rest of the session; an exception before that lets the
 * call fall back to vanilla.</p>
 */
@Mixin(value = TreePlacer.class, remap = false)
public final class TreePlacerStartFastPathMixin {
    /**
     * Start time kept so the RETURN hook can time calls that fell through to the original start; 0
     * means nothing is pending.
     */
    @Unique private static final ThreadLocal<Long> startNanosTl = ThreadLocal.withInitial(() -> 0L);

    @Inject(
        method = "start(Lnet/minecraft/world/level/LevelAccessor;Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/level/chunk/ChunkGenerator;Ljava/lang/String;Lnet/minecraft/world/level/ChunkPos;)V",
        at = @At("HEAD"),
        cancellable = true)
    private static void superiorTrees$start(
        LevelAccessor levelAccessor,
        ServerLevel levelServer,
        ChunkGenerator chunkGenerator,
        String dimensionId,
        ChunkPos chunkPos,
        CallbackInfo ci)
    {
        // Timing starts before the fast-path gates, so calls that fall back to the original body
        // are timed as well, by the RETURN hook.
        boolean timings = SuperiorTreesConfig.isPhase3Active() && SuperiorTreesConfig.phase3DebugTimings.get();
        long startNanos = timings ? System.nanoTime() : 0L;
        if (timings) startNanosTl.set(startNanos);
        if (!SuperiorTreesConfig.isPhase3Active()) return;
        if (!SuperiorTreesConfig.treePlacerStartFastPathEnabled.get()) return;
        // Once the fast path has been disabled for this session, always fall back to vanilla.
        if (Phase3SafetyLatch.isDisabledForSession()) return;
        // A null or blank dimension, or a null chunkPos, leaves the call to the original start.
        if (dimensionId == null || dimensionId.isBlank()) return;
        if (chunkPos == null) return;

        // The arithmetic shift by five groups 32 consecutive values into one region and rounds
        // negatives down, e.g. 70 >> 5 = 2 and -1 >> 5 = -1, so each chunkPos maps to exactly one
        // region.
        final int rx = chunkPos.f_45578_ >> 5;
        final int rz = chunkPos.f_45579_ >> 5;

        PlaceRegionIndex index;
        // A load failure is reported as a decode exception and the original start runs, since
        // nothing has been invoked yet.
        try {
            index = PlaceRegionCache.getOrLoad(dimensionId, rx, rz);
        } catch (Throwable t) {
            Phase3SafetyLatch.recordDecodeException(t);
            return;
        }
        // With no index for the region the fast path has nothing to use, so the original start
        // runs.
        if (index == null) return;
        if (index.isQuarantined()) {
            // Quarantined region: only run functionRun for the chunk and skip the detections.
            try {
                superiorTrees$invokeFunctionRun(levelAccessor, levelServer, chunkPos);
            } catch (Throwable e) {
                // Logged and latched like a failure after detections began; vanilla is cancelled
                // either way since detections are skipped.
                SuperiorTreesMod.LOGGER.warn("TreePlacer.start fast path failed (dimensionId={}, chunkPos={})", dimensionId, chunkPos, e);
                Phase3SafetyLatch.disableForSession("exception during TreePlacer.start fast path", e);
            }
            // Zeroing the thread-local before recording keeps the RETURN hook from recording this
            // call a second time.
            if (timings) {
                startNanosTl.set(0L);
                TansTimings.recordTreePlacerStart(System.nanoTime() - startNanos);
            }
            ci.cancel();
            return;
        }

        boolean invokedTan = false;
        boolean functionRunInvoked = false;
        try {
            // An empty list skips the loop, and the chunk still gets functionRun below.
            int[] recordIndices = index.recordIndicesForChunk(chunkPos.f_45578_, chunkPos.f_45579_);
            for (int recordIndex : recordIndices) {
                PlaceRecord record = index.recordAt(recordIndex);
                // Set before the call, so an exception thrown inside the first detection already
                // counts as started; an exception from recordAt on the first record still allows
                // fallback.
                invokedTan = true;

                superiorTrees$invokeTestDetailedDetection(
                    levelAccessor,
                    levelServer,
                    chunkGenerator,
                    dimensionId,
                    chunkPos,
                    record.fromChunkX(),
                    record.fromChunkZ(),
                    record.toChunkX(),
                    record.toChunkZ(),
                    record.id(),
                    record.chosen(),
                    record.centerPosX(),
                    record.centerPosZ(),
                    record.rotation(),
                    record.mirrored(),
                    record.startHeightOffset(),
                    record.groundBlock(),
                    record.deadTreeLevel()
                );
            }

            // Set again for chunks with no records, so a failure in functionRun also counts as
            // started and is not followed by the original start.
            invokedTan = true;
            // Set before the call, so a functionRun that throws is not retried by the drain below.
            functionRunInvoked = true;
            superiorTrees$invokeFunctionRun(levelAccessor, levelServer, chunkPos);

            if (timings) {
                startNanosTl.set(0L);
                TansTimings.recordTreePlacerStart(System.nanoTime() - startNanos);
            }

            ci.cancel();
        } catch (Throwable t) {
            SuperiorTreesMod.LOGGER.warn(
                "TreePlacer.start fast path failed (dimensionId={}, chunkPos={})",
                dimensionId,
                chunkPos,
                t
            );
            // Every failure reaching this catch is reported to the latch, whether or not it then
            // disables the session.
            Phase3SafetyLatch.recordDecodeException(t);

            // Detections already started: if functionRun didn't run yet, try running it now,
            // then cancel vanilla to avoid re-running the detections we already did.
            if (invokedTan) {
                // The drain runs only when functionRun was never attempted and both fix flags are
                // on; its own failure is only logged, so the session is still disabled and the
                // original still cancelled.
                if (!functionRunInvoked
                    && SuperiorTreesConfig.fixTreePlacerFastPathExceptionDrain.get()
                    && SuperiorTreesConfig.fixTreePlacerFunctionsLifecycle.get()) {
                    try {
                        superiorTrees$invokeFunctionRun(levelAccessor, levelServer, chunkPos);
                    } catch (Throwable drainFailure) {
                        SuperiorTreesMod.LOGGER.warn(
                            "TreePlacer.start fast-path drain attempt failed after exception (dimensionId={}, chunkPos={})",
                            dimensionId, chunkPos, drainFailure);
                    }
                }
                Phase3SafetyLatch.disableForSession("exception during TreePlacer.start fast path", t);
                if (timings) {
                    startNanosTl.set(0L);
                    TansTimings.recordTreePlacerStart(System.nanoTime() - startNanos);
                }
                ci.cancel();
                return;
            }

            // No records invoked yet => safe to fall back to vanilla.
        }
    }

    /**
     * Records the elapsed time for start calls that ran the original body; cancelled fast-path
     * calls have already reset the start to 0, so they record nothing here.
     */
    @Inject(
        method = "start(Lnet/minecraft/world/level/LevelAccessor;Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/level/chunk/ChunkGenerator;Ljava/lang/String;Lnet/minecraft/world/level/ChunkPos;)V",
        at = @At("RETURN"))
    private static void superiorTrees$startReturn(
        LevelAccessor levelAccessor,
        ServerLevel levelServer,
        ChunkGenerator chunkGenerator,
        String dimensionId,
        ChunkPos chunkPos,
        CallbackInfo ci)
    {
        if (!SuperiorTreesConfig.isPhase3Active()) return;
        if (!SuperiorTreesConfig.phase3DebugTimings.get()) return;

        long startNanos = startNanosTl.get();
        if (startNanos == 0L) return;
        startNanosTl.set(0L);
        TansTimings.recordTreePlacerStart(System.nanoTime() - startNanos);
    }

    /**
     * Calls the private TreePlacer.testDetailedDetection directly; Mixin replaces this body when
     * it applies the invoker, so the AssertionError is reached only if the invoker was not
     * applied.
     */
    @Invoker("testDetailedDetection")
    private static void superiorTrees$invokeTestDetailedDetection(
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
        throw new AssertionError();
    }

    /**
     * Calls TreePlacer.functionRun for the chunk in the same way.
     */
    @Invoker("functionRun")
    private static void superiorTrees$invokeFunctionRun(LevelAccessor levelAccessor, ServerLevel levelServer, ChunkPos chunkPos) {
        throw new AssertionError();
    }
}

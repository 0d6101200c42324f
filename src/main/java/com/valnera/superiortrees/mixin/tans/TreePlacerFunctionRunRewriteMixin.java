/*
 * Replaces TreePlacer.functionRun when fixTreePlacerFunctionsLifecycle is on. Under the chosen
 * lock it takes the chunk's map of block positions to function paths and runs each path with
 * TXTFunction.run at that position. It removes the chunk's entry in a finally block, so the entry
 * is dropped even when functions fail. Single failures are counted while the remaining paths still
 * run. One warning with the first error is logged after the lock is released, and then the
 * original method is cancelled.
 */
package com.valnera.superiortrees.mixin.tans;

import com.valnera.superiortrees.SuperiorTreesMod;
import com.valnera.superiortrees.config.SuperiorTreesConfig;
import com.valnera.superiortrees.worldgen.locks.TansLocks;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import tannyjung.tanshugetrees_core.game.TXTFunction;
import tannyjung.tanshugetrees_handcode.systems.world_gen.TreePlacer;

@Mixin(value = TreePlacer.class, remap = false, priority = 1200)
public final class TreePlacerFunctionRunRewriteMixin {
    /**
     * Shadows TreePlacer's static monitor and its function table, keyed by chunk, then block
     * position, to a list of function paths.
     */
    @Shadow @Final private static Object lock;
    @Shadow @Final private static Map<ChunkPos, Map<BlockPos, List<String>>> functions;

    @Inject(method = "functionRun(Lnet/minecraft/world/level/LevelAccessor;Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/level/ChunkPos;)V", at = @At("HEAD"), cancellable = true)
    private static void superiorTrees$functionRun(LevelAccessor levelAccessor, ServerLevel levelServer, ChunkPos chunkPos, CallbackInfo ci) {
        // With the fix off, returning without cancelling leaves the original functionRun in
        // charge.
        if (!SuperiorTreesConfig.fixTreePlacerFunctionsLifecycle.get()) return;

        int failures = 0;
        Throwable firstFailure = null;
        Object runLock = superiorTrees$resolveFunctionsLock();

        synchronized (runLock) {
            Map<BlockPos, List<String>> byPos = functions.get(chunkPos);
            // An absent or empty entry is removed and the call cancelled, so an empty map does not
            // linger under the chunk key.
            if (byPos == null || byPos.isEmpty()) {
                functions.remove(chunkPos);
                ci.cancel();
                return;
            }

            try {
                for (Map.Entry<BlockPos, List<String>> e : byPos.entrySet()) {
                    BlockPos pos = e.getKey();
                    List<String> paths = e.getValue();
                    // Null positions, null or empty path lists and blank paths are skipped rather
                    // than failing the chunk.
                    if (pos == null || paths == null || paths.isEmpty()) continue;

                    int x = pos.m_123341_();
                    int y = pos.m_123342_();
                    int z = pos.m_123343_();

                    for (String path : paths) {
                        if (path == null || path.isBlank()) continue;
                        try {
                            TXTFunction.run(levelAccessor, levelServer, x, y, z, path, false);
                        } catch (Throwable t) {
                            failures++;
                            if (firstFailure == null) firstFailure = t;
                        }
                    }
                }
            } finally {
                // Always drop the chunk's entries, even if a function failed
                functions.remove(chunkPos);
            }
        }

        // The warning is issued after the lock is released; for example, three failures log a
        // count of 3 with the first error's stack.
        if (failures > 0) {
            SuperiorTreesMod.LOGGER.warn(
                "Recovered from {} TXTFunction execution errors in TreePlacer.functionRun chunkPos={}",
                failures,
                chunkPos,
                firstFailure
            );
        }

        ci.cancel();
    }

    /**
     * Uses the same condition as the functionAdd and functionRun redirects in
     * TreePlacerLockRedirectMixin, so adds and this run synchronize on one monitor:
     * TansLocks.functionsLock() when phase 3 and per-region locks are both on, otherwise
     * TreePlacer's own lock.
     */
    private static Object superiorTrees$resolveFunctionsLock() {
        if (SuperiorTreesConfig.isPhase3Active() && SuperiorTreesConfig.treePlacerPerRegionLockEnabled.get()) {
            return TansLocks.functionsLock();
        }
        return lock;
    }
}

/*
 * Changes which monitor TreePlacer gets when it reads its static lock field in three methods. In
 * testDetailedDetection the read returns a lock that TansLocks picks by dimension and by
 * 32x32-chunk region. In functionAdd and functionRun it returns TansLocks.functionsLock(). Each
 * redirect falls back to the original lock unless phase 3 and the per-region lock setting are both
 * on.
 */
package com.valnera.superiortrees.mixin.tans;

import com.valnera.superiortrees.config.SuperiorTreesConfig;
import com.valnera.superiortrees.worldgen.locks.TansLocks;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.chunk.ChunkGenerator;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

import tannyjung.tanshugetrees_handcode.systems.world_gen.TreePlacer;

@Mixin(value = TreePlacer.class, remap = false)
public final class TreePlacerLockRedirectMixin {
    @Shadow @Final private static Object lock;

    /**
     * Replaces each GETSTATIC of lock in testDetailedDetection; the handler receives the target
     * method's arguments so it can derive a region key.
     */
    @Redirect(method = "testDetailedDetection(Lnet/minecraft/world/level/LevelAccessor;Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/level/chunk/ChunkGenerator;Ljava/lang/String;Lnet/minecraft/world/level/ChunkPos;IIIILjava/lang/String;Ljava/lang/String;IIIZILjava/lang/String;I)V", at = @At(value = "FIELD", target = "Ltannyjung/tanshugetrees_handcode/systems/world_gen/TreePlacer;lock:Ljava/lang/Object;", opcode = org.objectweb.asm.Opcodes.GETSTATIC))
    private static Object superiorTrees$detailedDetectionLock(LevelAccessor levelAccessor, ServerLevel levelServer, ChunkGenerator chunkGenerator, String dimensionId, ChunkPos chunkPos, int fromChunkX, int fromChunkZ, int toChunkX, int toChunkZ, String id, String chosen, int centerPosX, int centerPosZ, int rotation, boolean mirrored, int startHeightOffset, String groundBlock, int deadTreeLevel) {
        if (!SuperiorTreesConfig.isPhase3Active()) return lock;
        if (!SuperiorTreesConfig.treePlacerPerRegionLockEnabled.get()) return lock;
        // Without a chunk and a non-blank dimension no region key can be formed, so the shared
        // lock is kept.
        if (chunkPos == null) return lock;
        if (dimensionId == null || dimensionId.isBlank()) return lock;

        // Region coordinates (32x32 chunks per region)
        int regionX = chunkPos.f_45578_ >> 5;
        // The shift floors toward negative infinity: chunk (-1, 40) maps to region (-1, 1), the
        // same key the fast-found mixin uses for its cache lookup.
        int regionZ = chunkPos.f_45579_ >> 5;
        return TansLocks.detailedDetectionLock(dimensionId, regionX, regionZ);
    }

    /**
     * The add and run redirects use identical conditions, so the monitor taken when adding
     * functions matches the one taken when running them.
     */
    @Redirect(method = "functionAdd(Lnet/minecraft/world/level/ChunkPos;Lnet/minecraft/core/BlockPos;Ljava/lang/String;)V", at = @At(value = "FIELD", target = "Ltannyjung/tanshugetrees_handcode/systems/world_gen/TreePlacer;lock:Ljava/lang/Object;", opcode = org.objectweb.asm.Opcodes.GETSTATIC))
    private static Object superiorTrees$functionsLockForAdd() {
        if (!SuperiorTreesConfig.isPhase3Active()) return lock;
        if (!SuperiorTreesConfig.treePlacerPerRegionLockEnabled.get()) return lock;
        return TansLocks.functionsLock();
    }

    /**
     * Only reached when the original functionRun body runs, that is, when
     * TreePlacerFunctionRunRewriteMixin left the call uncancelled.
     */
    @Redirect(method = "functionRun(Lnet/minecraft/world/level/LevelAccessor;Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/level/ChunkPos;)V", at = @At(value = "FIELD", target = "Ltannyjung/tanshugetrees_handcode/systems/world_gen/TreePlacer;lock:Ljava/lang/Object;", opcode = org.objectweb.asm.Opcodes.GETSTATIC))
    private static Object superiorTrees$functionsLockForRun() {
        if (!SuperiorTreesConfig.isPhase3Active()) return lock;
        if (!SuperiorTreesConfig.treePlacerPerRegionLockEnabled.get()) return lock;
        return TansLocks.functionsLock();
    }
}

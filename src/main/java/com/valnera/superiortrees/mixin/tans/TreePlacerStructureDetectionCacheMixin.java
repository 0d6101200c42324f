/*
 * Lets a tree-placement detection routine skip its structure checks when an earlier run already
 * found no nearby surface structures. One hook replaces each read of the configured detection size
 * inside that routine with -1 when the presence cache holds a "no structures" entry for the same
 * dimension, chunk range and size. A second hook stores that "no structures" entry just before the
 * routine's first base-height lookup. The positive counterpart, stored when a decoration-step
 * match is seen, comes from the other structure-detection mixin on the same routine.
 */
package com.valnera.superiortrees.mixin.tans;

import com.valnera.superiortrees.config.SuperiorTreesConfig;
import com.valnera.superiortrees.worldgen.StructurePresenceCache;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.chunk.ChunkGenerator;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import tannyjung.tanshugetrees_handcode.data.FileConfig;
import tannyjung.tanshugetrees_handcode.systems.world_gen.TreePlacer;

/**
 * Phase 3 optimization:
 * cache structure-presence decisions so repeated detailed-detection calls can
 * skip structure checks when no structures are in range.
 */
@Mixin(value = TreePlacer.class, remap = false)
public final class TreePlacerStructureDetectionCacheMixin {
    /**
     * Targets every read of the static detection-size field in the detection routine, so each such
     * read gets the value returned here.
     */
    @Redirect(
        method = "testDetailedDetection(Lnet/minecraft/world/level/LevelAccessor;Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/level/chunk/ChunkGenerator;Ljava/lang/String;Lnet/minecraft/world/level/ChunkPos;IIIILjava/lang/String;Ljava/lang/String;IIIZILjava/lang/String;I)V",
        at = @At(value = "FIELD", target = "Ltannyjung/tanshugetrees_handcode/data/FileConfig;structure_detection_size:I", opcode = Opcodes.GETSTATIC)
    )
    private static int superiorTrees$structureDetectionSize(LevelAccessor levelAccessor, ServerLevel levelServer,
                                                            ChunkGenerator chunkGenerator, String dimensionId, ChunkPos chunkPos,
                                                            int fromChunkX, int fromChunkZ, int toChunkX, int toChunkZ,
                                                            String id, String chosen, int centerPosX, int centerPosZ,
                                                            int rotation, boolean mirrored, int startHeightOffset,
                                                            String groundBlock, int deadTreeLevel) {
        // The real configured value, which every branch below returns unless the cache gives a
        // negative hit.
        int size = FileConfig.structure_detection_size;
        // A size that is already negative passes through untouched, so the cache is never
        // consulted or changed for it.
        if (size < 0) {
            return size;
        }
        if (!SuperiorTreesConfig.isPhase3Active()) {
            return size;
        }
        if (!SuperiorTreesConfig.structureDetectionCacheEnabled.get()) {
            return size;
        }

        // The dimension, the chunk range and the configured size are all passed as the lookup key;
        // null means nothing is cached for that key yet.
        Boolean cached = StructurePresenceCache.getCachedHasSurfaceStructures(
                dimensionId,
                fromChunkX,
                fromChunkZ,
                toChunkX,
                toChunkZ,
                size
        );
        // Cache hit says "no nearby structures" -> skip structure checks by forcing size=-1.
        if (cached != null && !cached) {
            // Worked example: size 8 with a cached false returns -1; size 8 with null or true
            // returns 8, so only a known-empty range changes what the routine sees.
            return -1;
        }
        return size;
    }

    /**
     * Records a negative structure-presence entry just before the original detection's first
     * base-height lookup.
     */
    @Inject(
        method = "testDetailedDetection(Lnet/minecraft/world/level/LevelAccessor;Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/level/chunk/ChunkGenerator;Ljava/lang/String;Lnet/minecraft/world/level/ChunkPos;IIIILjava/lang/String;Ljava/lang/String;IIIZILjava/lang/String;I)V",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/chunk/ChunkGenerator;m_214096_(IILnet/minecraft/world/level/levelgen/Heightmap$Types;Lnet/minecraft/world/level/LevelHeightAccessor;Lnet/minecraft/world/level/levelgen/RandomState;)I", ordinal = 0, shift = At.Shift.BEFORE)
    )
    private static void superiorTrees$storeNoSurfaceStructures(LevelAccessor levelAccessor, ServerLevel levelServer,
                                                               ChunkGenerator chunkGenerator, String dimensionId,
                                                               ChunkPos chunkPos, int fromChunkX, int fromChunkZ,
                                                               int toChunkX, int toChunkZ, String id, String chosen,
                                                               int centerPosX, int centerPosZ, int rotation,
                                                               boolean mirrored, int startHeightOffset, String groundBlock,
                                                               int deadTreeLevel, CallbackInfo ci) {
        // Reads the same switches as the redirect, so entries are only written while the redirect
        // can also use them.
        if (!SuperiorTreesConfig.isPhase3Active()) {
            return;
        }
        if (!SuperiorTreesConfig.structureDetectionCacheEnabled.get()) {
            return;
        }
        // Reads the field directly rather than through the redirect, so a negative configured size
        // skips the write.
        int size = FileConfig.structure_detection_size;
        if (size < 0) {
            return;
        }
        // Stored as false before any structure has been examined; a true entry is stored by the
        // other mixin's decoration-step redirect when a match is found later in the same call.
        StructurePresenceCache.putHasSurfaceStructures(
                dimensionId,
                fromChunkX,
                fromChunkZ,
                toChunkX,
                toChunkZ,
                size,
                false
        );
    }
}

/*
 * Asks WorldGenPrefetcher to prefetch data for the dimension and chunk at the head of every
 * TreePlacer.start call; this class applies no config gate. Any Exception from the prefetch is
 * swallowed, so start continues the same way whether or not prefetching worked.
 */
package com.valnera.superiortrees.mixin.tans;

import com.valnera.superiortrees.worldgen.WorldGenPrefetcher;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.chunk.ChunkGenerator;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import tannyjung.tanshugetrees_handcode.systems.world_gen.TreePlacer;

/**
 * Best-effort worldgen prefetch hook.
 *
 * <p>Prefetches data for the dimension and chunk before {@code TreePlacer.start(...)} runs.</p>
 */
@Mixin(value = TreePlacer.class, remap = false)
public final class TreePlacerPrefetchMixin {
    @Inject(
        method = "start(Lnet/minecraft/world/level/LevelAccessor;Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/level/chunk/ChunkGenerator;Ljava/lang/String;Lnet/minecraft/world/level/ChunkPos;)V",
        at = @At("HEAD")
    )
    private static void superiorTrees$prefetch(
        LevelAccessor level,
        ServerLevel serverLevel,
        ChunkGenerator chunkGenerator,
        String dimensionId,
        ChunkPos chunkPos,
        CallbackInfo ci
    ) {
        // Only Exception is caught, so an Error thrown by prefetch still propagates out of start.
        // The call runs inline, so the time prefetch takes before returning is spent inside start.
        try {
            WorldGenPrefetcher.prefetch(dimensionId, chunkPos);
        } catch (Exception ignored) {
            // Prefetch is best-effort; do not allow failures to change worldgen behavior.
        }
    }
}

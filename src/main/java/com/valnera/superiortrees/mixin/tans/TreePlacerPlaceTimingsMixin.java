/*
 * Measures how long each TreePlacer.place call takes on the current thread and reports the elapsed
 * nanoseconds to TansTimings. The HEAD hook stores a System.nanoTime start in a thread-local and
 * the RETURN hook subtracts it from the current time. Both hooks act only while phase 4 is active
 * and its debug timing flag is set.
 */
package com.valnera.superiortrees.mixin.tans;

import com.valnera.superiortrees.config.SuperiorTreesConfig;
import com.valnera.superiortrees.perf.TansTimings;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import tannyjung.tanshugetrees_handcode.systems.world_gen.TreePlacer;

/**
 * Phase 4: measure TreePlacer.place (gated).
 *
 * <p>Only active when phase 4 is active and {@link SuperiorTreesConfig#phase4DebugTimings} is enabled.</p>
 */
@Mixin(value = TreePlacer.class, remap = false)
public final class TreePlacerPlaceTimingsMixin {
    /**
     * Start time of the place call running on this thread; 0 means no measurement is pending, and
     * 0 is also the initial value.
     */
    @Unique private static final ThreadLocal<Long> startNanosTl = ThreadLocal.withInitial(() -> 0L);

    @Inject(
        method = "place(Lnet/minecraft/world/level/LevelAccessor;Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/level/ChunkPos;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;IIIIZII)V",
        at = @At("HEAD"))
    private static void superiorTrees$placeHead(
        LevelAccessor levelAccessor,
        ServerLevel levelServer,
        ChunkPos chunkPos,
        String id,
        String chosen,
        String pathStorage,
        String pathSettings,
        int centerPosX,
        int centerPosY,
        int centerPosZ,
        int rotation,
        boolean mirrored,
        int deadTreeLevel,
        int fallenDirection,
        CallbackInfo ci)
    {
        // When either gate is off no start is stored, so the RETURN hook finds 0 and records
        // nothing, even if the flags are switched on during the call.
        if (!SuperiorTreesConfig.isPhase4Active()) return;
        if (!SuperiorTreesConfig.phase4DebugTimings.get()) return;
        startNanosTl.set(System.nanoTime());
    }

    @Inject(
        method = "place(Lnet/minecraft/world/level/LevelAccessor;Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/level/ChunkPos;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;IIIIZII)V",
        at = @At("RETURN"))
    private static void superiorTrees$placeReturn(
        LevelAccessor levelAccessor,
        ServerLevel levelServer,
        ChunkPos chunkPos,
        String id,
        String chosen,
        String pathStorage,
        String pathSettings,
        int centerPosX,
        int centerPosY,
        int centerPosZ,
        int rotation,
        boolean mirrored,
        int deadTreeLevel,
        int fallenDirection,
        CallbackInfo ci)
    {
        if (!SuperiorTreesConfig.isPhase4Active()) return;
        if (!SuperiorTreesConfig.phase4DebugTimings.get()) return;

        long start = startNanosTl.get();
        // A zero start means the HEAD hook stored nothing for this call, for example because
        // timing was switched on after place began.
        if (start == 0L) return;
        // Reset before recording so that a later return with no matching start cannot reuse this
        // value and report a duration that spans several calls.
        startNanosTl.set(0L);
        TansTimings.recordTreePlacerPlace(System.nanoTime() - start);
    }
}

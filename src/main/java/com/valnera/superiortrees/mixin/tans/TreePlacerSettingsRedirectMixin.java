/*
 * Answers the world-gen and tree settings lookups made inside TreePlacer.testDetailedDetection
 * from WorldGenSettingsIndex and TreeSettingsIndex instead of Cache. This happens only while phase
 * 3 is active and the parsed settings cache is on. The replacement arrays are the parsed entries'
 * minimal lines, not the arrays Cache returns. In any other state, or with a missing or invalid
 * parsed entry, the original Cache call runs with the same argument.
 */
package com.valnera.superiortrees.mixin.tans;

import com.valnera.superiortrees.config.SuperiorTreesConfig;
import com.valnera.superiortrees.worldgen.settings.TreeSettingsIndex;
import com.valnera.superiortrees.worldgen.settings.WorldGenSettingsIndex;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

import tannyjung.tanshugetrees_handcode.systems.Cache;
import tannyjung.tanshugetrees_handcode.systems.world_gen.TreePlacer;

/**
 * Redirect high-frequency settings reads in phase 3 mode.
 *
 * <p>These redirects are no-op when phase 3 is disabled by config.</p>
 */
@Mixin(value = TreePlacer.class, remap = false)
public final class TreePlacerSettingsRedirectMixin {
    @Redirect(
        method = "testDetailedDetection(Lnet/minecraft/world/level/LevelAccessor;Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/level/chunk/ChunkGenerator;Ljava/lang/String;Lnet/minecraft/world/level/ChunkPos;IIIILjava/lang/String;Ljava/lang/String;IIIZILjava/lang/String;I)V",
        at = @At(
            value = "INVOKE",
            target = "Ltannyjung/tanshugetrees_handcode/systems/Cache;getWorldGenSettings(Ljava/lang/String;)[Ljava/lang/String;"
        )
    )
    private static String[] superiorTrees$getWorldGenSettings(String id) {
        // If either gate is off, the lookup goes straight to Cache and detection behaves exactly
        // as without this mixin.
        if (!SuperiorTreesConfig.isPhase3Active() || !SuperiorTreesConfig.parsedSettingsCacheEnabled.get()) {
            return Cache.getWorldGenSettings(id);
        }

        // The index is keyed by the same id that detection passed to Cache; only a non-null, valid
        // entry replaces the Cache result.
        WorldGenSettingsIndex.Parsed parsed = WorldGenSettingsIndex.get(id);
        if (parsed != null && parsed.isValid()) {
            return parsed.minimalLines();
        }

        return Cache.getWorldGenSettings(id);
    }

    @Redirect(
        method = "testDetailedDetection(Lnet/minecraft/world/level/LevelAccessor;Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/level/chunk/ChunkGenerator;Ljava/lang/String;Lnet/minecraft/world/level/ChunkPos;IIIILjava/lang/String;Ljava/lang/String;IIIZILjava/lang/String;I)V",
        at = @At(
            value = "INVOKE",
            target = "Ltannyjung/tanshugetrees_handcode/systems/Cache;getTreeSettings(Ljava/lang/String;)[Ljava/lang/String;"
        )
    )
    private static String[] superiorTrees$getTreeSettings(String pathSettings) {
        // Uses the same gating as the world-gen lookup, so both redirects switch on and off
        // together for any one config state.
        if (!SuperiorTreesConfig.isPhase3Active() || !SuperiorTreesConfig.parsedSettingsCacheEnabled.get()) {
            return Cache.getTreeSettings(pathSettings);
        }

        TreeSettingsIndex.Parsed parsed = TreeSettingsIndex.get(pathSettings);
        if (parsed != null && parsed.isValid()) {
            return parsed.minimalLines();
        }

        return Cache.getTreeSettings(pathSettings);
    }
}

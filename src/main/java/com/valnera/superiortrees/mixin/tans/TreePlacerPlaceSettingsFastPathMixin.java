/*
 * Lets TreePlacer.place skip its per-tree scan of tree settings by supplying values that
 * PlaceSettingsIndex parsed earlier. The HEAD hook decides, for each call on each thread, whether
 * a valid parsed entry is available and parks it in a thread-local. The ModifyVariable hooks then
 * overwrite the place locals stored before the Cache.getTreeSettings call with the parsed token
 * map, the root and leaf decisions and the leaf types. The redirect hands that call an empty
 * array, so the scan has nothing to overwrite. The RETURN hook clears the thread-local, and with
 * no entry parked every hook passes the original value through.
 */
package com.valnera.superiortrees.mixin.tans;

import com.valnera.superiortrees.config.SuperiorTreesConfig;
import com.valnera.superiortrees.worldgen.settings.PlaceSettingsIndex;

import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.Slice;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import tannyjung.tanshugetrees_handcode.systems.Cache;
import tannyjung.tanshugetrees_handcode.systems.world_gen.TreePlacer;

/**
 * Phase 4: avoid scanning the tree settings per tree placement.
 *
 * <p>When parsed settings are available, the scan via {@code Cache.getTreeSettings(pathSettings)} is
 * skipped and the parsed settings map + derived decisions are injected into {@code TreePlacer.place(...)} locals.</p>
 */
@Mixin(value = TreePlacer.class, remap = false)
public final class TreePlacerPlaceSettingsFastPathMixin {
    /**
     * Holds the parsed settings for the place call now running on this thread, or null when that
     * call takes the unmodified path; keeping it per thread lets concurrent worldgen threads place
     * different trees without seeing each other's entry.
     */
    private static final ThreadLocal<PlaceSettingsIndex.Parsed> parsedTl = new ThreadLocal<>();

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
        // Cleared first so that an entry left by an earlier call on this thread cannot leak into
        // this call; a call that ended by exception never reached the RETURN hook's remove.
        parsedTl.set(null);
        // All three flags must be on; if any is off, the thread-local stays null and place runs
        // its settings scan as usual.
        if (!SuperiorTreesConfig.isPhase4Active()) return;
        if (!SuperiorTreesConfig.placeParsedSettingsCacheEnabled.get()) return;
        if (!SuperiorTreesConfig.placeSkipTreeSettingsScanEnabled.get()) return;

        // With warmup enabled this call never parses synchronously: it uses a cached entry only
        // when that entry is already valid, and otherwise leaves this placement on the normal
        // scan.
        if (SuperiorTreesConfig.asyncSettingsParseWarmupEnabled.get()) {
            PlaceSettingsIndex.Parsed cached = PlaceSettingsIndex.getIfCached(pathSettings);
            if (cached != null && cached.isValid()) {
                parsedTl.set(cached);
                return;
            }

            // Background parsing starts only when nothing is cached at all; a cached but invalid
            // entry starts no new warmup, so later placements with that path keep using the scan.
            if (cached == null) {
                PlaceSettingsIndex.warmupAsync(pathSettings);
            }
            return;
        }

        // Without warmup the entry is fetched synchronously through PlaceSettingsIndex.get; a null
        // or invalid result leaves this call on the normal path.
        PlaceSettingsIndex.Parsed parsed = PlaceSettingsIndex.get(pathSettings);
        if (parsed == null || !parsed.isValid()) return;
        parsedTl.set(parsed);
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
        parsedTl.remove();
    }

    /**
     * The fourteen parameters of the static place method fill local slots 0 to 13, so slots 15 to
     * 20 are locals of its body. The slice limits each hook to stores made before the
     * Cache.getTreeSettings call, so assignments after that call are untouched. This hook swaps
     * the token map stored at slot 15 for the parsed one.
     */
    @ModifyVariable(
        method = "place(Lnet/minecraft/world/level/LevelAccessor;Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/level/ChunkPos;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;IIIIZII)V",
        at = @At("STORE"),
        index = 15,
        slice = @Slice(
            to = @At(value = "INVOKE", target = "Ltannyjung/tanshugetrees_handcode/systems/Cache;getTreeSettings(Ljava/lang/String;)[Ljava/lang/String;")))
    private static Map<String, String> superiorTrees$tokens(Map<String, String> original) {
        // Read again on each matching store; a null here means the HEAD hook declined this call,
        // and the stored value passes through unchanged.
        PlaceSettingsIndex.Parsed parsed = parsedTl.get();
        return parsed == null ? original : parsed.tokens();
    }

    /**
     * Slots 16 to 19 follow the same pattern: each boolean that place stores before the scan is
     * replaced by the matching decision already derived from the parsed settings.
     */
    @ModifyVariable(
        method = "place(Lnet/minecraft/world/level/LevelAccessor;Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/level/ChunkPos;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;IIIIZII)V",
        at = @At("STORE"),
        index = 16,
        slice = @Slice(
            to = @At(value = "INVOKE", target = "Ltannyjung/tanshugetrees_handcode/systems/Cache;getTreeSettings(Ljava/lang/String;)[Ljava/lang/String;")))
    private static boolean superiorTrees$canDisableRoots(boolean original) {
        PlaceSettingsIndex.Parsed parsed = parsedTl.get();
        return parsed == null ? original : parsed.canDisableRoots();
    }

    @ModifyVariable(
        method = "place(Lnet/minecraft/world/level/LevelAccessor;Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/level/ChunkPos;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;IIIIZII)V",
        at = @At("STORE"),
        index = 17,
        slice = @Slice(
            to = @At(value = "INVOKE", target = "Ltannyjung/tanshugetrees_handcode/systems/Cache;getTreeSettings(Ljava/lang/String;)[Ljava/lang/String;")))
    private static boolean superiorTrees$canLeavesDecay(boolean original) {
        PlaceSettingsIndex.Parsed parsed = parsedTl.get();
        return parsed == null ? original : parsed.canLeavesDecay();
    }

    @ModifyVariable(
        method = "place(Lnet/minecraft/world/level/LevelAccessor;Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/level/ChunkPos;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;IIIIZII)V",
        at = @At("STORE"),
        index = 18,
        slice = @Slice(
            to = @At(value = "INVOKE", target = "Ltannyjung/tanshugetrees_handcode/systems/Cache;getTreeSettings(Ljava/lang/String;)[Ljava/lang/String;")))
    private static boolean superiorTrees$canLeavesDrop(boolean original) {
        PlaceSettingsIndex.Parsed parsed = parsedTl.get();
        return parsed == null ? original : parsed.canLeavesDrop();
    }

    @ModifyVariable(
        method = "place(Lnet/minecraft/world/level/LevelAccessor;Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/level/ChunkPos;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;IIIIZII)V",
        at = @At("STORE"),
        index = 19,
        slice = @Slice(
            to = @At(value = "INVOKE", target = "Ltannyjung/tanshugetrees_handcode/systems/Cache;getTreeSettings(Ljava/lang/String;)[Ljava/lang/String;")))
    private static boolean superiorTrees$canLeavesRegrow(boolean original) {
        PlaceSettingsIndex.Parsed parsed = parsedTl.get();
        return parsed == null ? original : parsed.canLeavesRegrow();
    }

    /**
     * Slot 20 receives the leaf type array from the parsed entry in place of the one place built
     * before the scan.
     */
    @ModifyVariable(
        method = "place(Lnet/minecraft/world/level/LevelAccessor;Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/level/ChunkPos;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;IIIIZII)V",
        at = @At("STORE"),
        index = 20,
        slice = @Slice(
            to = @At(value = "INVOKE", target = "Ltannyjung/tanshugetrees_handcode/systems/Cache;getTreeSettings(Ljava/lang/String;)[Ljava/lang/String;")))
    private static int[] superiorTrees$leafTypes(int[] original) {
        PlaceSettingsIndex.Parsed parsed = parsedTl.get();
        return parsed == null ? original : parsed.leafTypes();
    }

    /**
     * An empty array gives the scan no lines to process, so the values injected above are not
     * overwritten; with no parked entry the real Cache.getTreeSettings call runs with the same
     * path.
     */
    @Redirect(
        method = "place(Lnet/minecraft/world/level/LevelAccessor;Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/level/ChunkPos;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;IIIIZII)V",
        at = @At(value = "INVOKE", target = "Ltannyjung/tanshugetrees_handcode/systems/Cache;getTreeSettings(Ljava/lang/String;)[Ljava/lang/String;"))
    private static String[] superiorTrees$skipSettingsScan(String pathSettings) {
        PlaceSettingsIndex.Parsed parsed = parsedTl.get();
        if (parsed != null) {
            return new String[] {};
        }
        return Cache.getTreeSettings(pathSettings);
    }
}

/*
 * Forces selected Handcode FileConfig settings off after FileConfig.apply() runs, but only while
 * tansAggressivePerformanceMode is on. Each SuperiorTreesConfig switch controls one group: living
 * tree mechanics, tree location markers, leaf litter, leaf drop animations, world-gen roots or
 * abscission world gen. Booleans become false, and numeric chances and limits become 0. A field is
 * written only when its value differs, and one info line is logged only when at least one field
 * changed.
 */
package com.valnera.superiortrees.mixin.tans;

import com.valnera.superiortrees.SuperiorTreesMod;
import com.valnera.superiortrees.config.SuperiorTreesConfig;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import tannyjung.tanshugetrees_handcode.data.FileConfig;

@Mixin(value = FileConfig.class, remap = false)
public final class FileConfigAggressivePerfOverridesMixin {
    /**
     * Shadow fields map onto FileConfig's static fields, so assignments here overwrite the values
     * apply() just set.
     */
    @Shadow public static boolean living_tree_mechanics;
    @Shadow public static int living_tree_mechanics_tick;
    @Shadow public static int living_tree_mechanics_process_limit;
    @Shadow public static boolean tree_location;
    @Shadow public static boolean leaf_litter;
    @Shadow public static boolean leaf_litter_world_gen;
    @Shadow public static double leaf_litter_world_gen_chance;
    @Shadow public static double leaf_litter_world_gen_chance_coniferous;
    @Shadow public static double leaf_litter_remover_chance;
    @Shadow public static int leaf_litter_remover_count_limit;
    @Shadow public static double leaf_drop_animation_chance;
    @Shadow public static int leaf_drop_animation_count_limit;
    @Shadow public static boolean world_gen_roots;
    @Shadow public static boolean abscission_world_gen;

    /**
     * Injected at TAIL so the overrides land after apply() has filled in its values, and they are
     * reapplied on every call of apply().
     */
    @Inject(method = "apply()V", at = @At("TAIL"))
    private static void superiorTrees$applyAggressiveOverrides(CallbackInfo ci) {
        if (!SuperiorTreesConfig.tansAggressivePerformanceMode.get()) {
            return;
        }

        // Set only when a field actually changes value, so the log line below is skipped when
        // every targeted field was already off or 0.
        boolean changed = false;

        // Disabling living tree mechanics also zeroes its tick and process limit, not just the
        // flag.
        if (SuperiorTreesConfig.disableLivingTreeMechanics.get()) {
            if (living_tree_mechanics) {
                living_tree_mechanics = false;
                changed = true;
            }
            if (living_tree_mechanics_tick != 0) {
                living_tree_mechanics_tick = 0;
                changed = true;
            }
            if (living_tree_mechanics_process_limit != 0) {
                living_tree_mechanics_process_limit = 0;
                changed = true;
            }
        }

        if (SuperiorTreesConfig.disableTreeLocationMarkers.get() && tree_location) {
            tree_location = false;
            changed = true;
        }

        if (SuperiorTreesConfig.disableLeafLitterEverywhere.get()) {
            if (leaf_litter) {
                leaf_litter = false;
                changed = true;
            }
            if (leaf_litter_world_gen) {
                leaf_litter_world_gen = false;
                changed = true;
            }
            // The exact 0.0 comparison means any other value, including a negative value or NaN,
            // is reset to 0.0.
            if (leaf_litter_world_gen_chance != 0.0D) {
                leaf_litter_world_gen_chance = 0.0D;
                changed = true;
            }
            if (leaf_litter_world_gen_chance_coniferous != 0.0D) {
                leaf_litter_world_gen_chance_coniferous = 0.0D;
                changed = true;
            }
            if (leaf_litter_remover_chance != 0.0D) {
                leaf_litter_remover_chance = 0.0D;
                changed = true;
            }
            if (leaf_litter_remover_count_limit != 0) {
                leaf_litter_remover_count_limit = 0;
                changed = true;
            }
        }

        if (SuperiorTreesConfig.disableLeafDropAnimations.get()) {
            if (leaf_drop_animation_chance != 0.0D) {
                leaf_drop_animation_chance = 0.0D;
                changed = true;
            }
            if (leaf_drop_animation_count_limit != 0) {
                leaf_drop_animation_count_limit = 0;
                changed = true;
            }
        }

        if (SuperiorTreesConfig.disableWorldGenRoots.get() && world_gen_roots) {
            world_gen_roots = false;
            changed = true;
        }

        if (SuperiorTreesConfig.disableAbscissionWorldGen.get() && abscission_world_gen) {
            abscission_world_gen = false;
            changed = true;
        }

        if (changed) {
            // The log shows one value per group; the tick, limit and chance fields other than
            // leaf_drop_animation_chance are not printed.
            SuperiorTreesMod.LOGGER.info(
                "Applied Tan aggressive perf overrides: livingTreeMechanics={}, treeLocation={}, leafLitter={}, leafDropAnimChance={}, worldGenRoots={}, abscissionWorldGen={}",
                living_tree_mechanics,
                tree_location,
                leaf_litter,
                leaf_drop_animation_chance,
                world_gen_roots,
                abscission_world_gen
            );
        }
    }
}

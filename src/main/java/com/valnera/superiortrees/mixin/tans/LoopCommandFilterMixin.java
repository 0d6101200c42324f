/*
 * Redirects the GameUtils.command calls in Loop.tick and Loop.second through shouldSkip. A skipped
 * run call does nothing, and a skipped result call reports false; all others are forwarded with
 * their arguments unchanged. Filtering works by substring matches on the command text, gated by
 * config toggles.
 */
package com.valnera.superiortrees.mixin.tans;

import com.valnera.superiortrees.config.SuperiorTreesConfig;

import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

import tannyjung.tanshugetrees_core.game.GameUtils;
import tannyjung.tanshugetrees_handcode.systems.Loop;

@Mixin(value = Loop.class, remap = false)
public final class LoopCommandFilterMixin {

    @Redirect(method = "tick(Lnet/minecraft/world/level/LevelAccessor;Lnet/minecraft/server/level/ServerLevel;)V",
              at = @At(value = "INVOKE", target = "Ltannyjung/tanshugetrees_core/game/GameUtils$command;run(ZLnet/minecraft/server/level/ServerLevel;DDDLjava/lang/String;)V"))
    private static void superiorTrees$filterCommandRunTick(boolean reduced, ServerLevel level, double x, double y, double z, String command) {
        if (shouldSkip(command)) return;
        GameUtils.command.run(reduced, level, x, y, z, command);
    }

    @Redirect(method = "second(Lnet/minecraft/server/level/ServerLevel;)V",
              at = @At(value = "INVOKE", target = "Ltannyjung/tanshugetrees_core/game/GameUtils$command;run(ZLnet/minecraft/server/level/ServerLevel;DDDLjava/lang/String;)V"))
    private static void superiorTrees$filterCommandRunSecond(boolean reduced, ServerLevel level, double x, double y, double z, String command) {
        if (shouldSkip(command)) return;
        GameUtils.command.run(reduced, level, x, y, z, command);
    }

    @Redirect(method = "second(Lnet/minecraft/server/level/ServerLevel;)V",
              at = @At(value = "INVOKE", target = "Ltannyjung/tanshugetrees_core/game/GameUtils$command;result(Lnet/minecraft/server/level/ServerLevel;IIILjava/lang/String;)Z"))
    private static boolean superiorTrees$filterCommandResultSecond(ServerLevel level, int x, int y, int z, String command) {
        // The caller sees false, the same value as a command whose result was false.
        if (shouldSkip(command)) return false;
        return GameUtils.command.result(level, x, y, z, command);
    }

    private static boolean shouldSkip(String command) {
        // With aggressive mode off, nothing is skipped, whatever the individual toggles say.
        if (!SuperiorTreesConfig.tansAggressivePerformanceMode.get()) return false;
        // Null or blank commands are forwarded so the original call handles them.
        if (command == null || command.isBlank()) return false;

        // Never disable tree generation core loop.
        if (command.contains("TANSHUGETREES-tree_generator") || command.contains("TANNYJUNG-delayed_command")) return false;

        // Aggressive options (can be toggled off in config).
        if (SuperiorTreesConfig.disableTreeLocationMarkers.get() && command.contains("TANSHUGETREES-tree_location")) {
            // The generator check comes first, so a command containing both the generator marker
            // and tree_location is still forwarded.
            return true;
        }

        // The living-tree toggle covers leaf_drop and leaf_litter_remover too, so either it or the
        // dedicated toggles below can skip those. For example, a leaf_drop command with the living
        // toggle off but disableLeafDropAnimations on is skipped at the later check.
        boolean disableAmbient = SuperiorTreesConfig.disableLivingTreeMechanics.get();
        if (disableAmbient && command.contains("living_tree_mechanics")) return true;
        if (disableAmbient && command.contains("TANSHUGETREES-leaf_drop")) return true;
        if (disableAmbient && command.contains("TANSHUGETREES-leaf_litter_remover")) return true;

        if (SuperiorTreesConfig.disableLeafDropAnimations.get() && command.contains("TANSHUGETREES-leaf_drop")) return true;
        if (SuperiorTreesConfig.disableLeafLitterEverywhere.get() && command.contains("TANSHUGETREES-leaf_litter_remover")) return true;

        return false;
    }
}

/*
 * Stand-in for the tree mod's Loop: the mechanic commands it runs every tick and every second, and
 * the work each second hands to the tree mod's queues.
 */
package tannyjung.tanshugetrees_handcode.systems;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LevelAccessor;
import tannyjung.tanshugetrees.TanshugetreesMod;
import tannyjung.tanshugetrees_core.game.GameUtils;
import tannyjung.tanshugetrees_handcode.Handcode;

public class Loop {
    public static void tick(LevelAccessor level, ServerLevel levelServer) {
        GameUtils.command.run(false, levelServer, 0, 0, 0, "execute as @e[tag=TANSHUGETREES-tree_generator] at @s run function tanshugetrees:tree_generator/tick");
        GameUtils.command.run(false, levelServer, 0, 0, 0, "execute as @e[tag=TANSHUGETREES-leaf_drop] at @s run function tanshugetrees:living_tree_mechanics/leaf_drop");
    }

    public static void second(ServerLevel levelServer) {
        GameUtils.command.run(false, levelServer, 0, 0, 0, "function tanshugetrees:living_tree_mechanics/second");
        if (GameUtils.command.result(levelServer, 0, 0, 0, "execute if entity @e[tag=TANSHUGETREES-tree_location]")) {
            GameUtils.command.run(false, levelServer, 0, 0, 0, "execute as @e[tag=TANSHUGETREES-tree_location] at @s run function tanshugetrees:tree_location/update");
        }
        if (GameUtils.command.result(levelServer, 0, 0, 0, "execute if entity @e[tag=TANSHUGETREES-leaf_litter_remover]")) {
            GameUtils.command.run(false, levelServer, 0, 0, 0, "execute as @e[tag=TANSHUGETREES-leaf_litter_remover] at @s run function tanshugetrees:living_tree_mechanics/leaf_litter_remover");
        }
        GameUtils.command.run(false, levelServer, 0, 0, 0, "execute as @e[tag=TANNYJUNG-delayed_command] at @s run function tanshugetrees:delayed_command");
        // The work the second hands on: a work through the server work queue, a main-thread
        // delayed work and a background task on thread_main.
        TanshugetreesMod.queueServerWork(1, () -> TanshugetreesMod.LOGGER.info("Ran a queued server work"));
        Handcode.createDelayedWorks(false, 1, () -> TanshugetreesMod.LOGGER.info("Ran a main-thread delayed work"));
        Handcode.thread_main.execute(() -> TanshugetreesMod.LOGGER.info("Ran a background task on thread_main"));
    }
}

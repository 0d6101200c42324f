/*
 * For each level, matching entities are first collected into a list. m_146870_ is only called on
 * them afterwards, so the level's entity collection is not changed while it is being iterated.
 * Per-tag counts are then logged for any level where something was removed.
 */
package com.valnera.superiortrees.cleanup;

import com.valnera.superiortrees.SuperiorTreesMod;
import com.valnera.superiortrees.config.SuperiorTreesConfig;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public final class TansEntityCleanup {
    private TansEntityCleanup() {
    }

    public static void cleanupIfEnabled(MinecraftServer server) {
        if (server == null) {
            return;
        }

        if (!SuperiorTreesConfig.tansAggressivePerformanceMode.get()) {
            return;
        }

        boolean removeTreeLocation = SuperiorTreesConfig.disableTreeLocationMarkers.get();
        // disableLivingTreeMechanics turns on both leaf-drop and leaf-litter-remover removal, in
        // addition to their own individual flags.
        boolean removeLeafDrop = SuperiorTreesConfig.disableLivingTreeMechanics.get() || SuperiorTreesConfig.disableLeafDropAnimations.get();
        boolean removeLeafLitterRemover = SuperiorTreesConfig.disableLivingTreeMechanics.get() || SuperiorTreesConfig.disableLeafLitterEverywhere.get();

        // When no tag is targeted, the method returns before scanning any level's entities.
        if (!removeTreeLocation && !removeLeafDrop && !removeLeafLitterRemover) {
            return;
        }

        for (ServerLevel level : server.m_129785_()) {
            long removedTreeLocationCount = 0;
            long removedLeafDropCount = 0;
            long removedLeafLitterRemoverCount = 0;

            List<Entity> toRemove = new ArrayList<>();
            for (Entity entity : level.m_142646_().m_142273_()) {
                // Players are skipped even if they carry one of the matching tags.
                if (entity instanceof Player) continue;

                // The continue statements add an entity to the list at most once, even if it
                // carries several targeted tags.
                if (removeTreeLocation && entity.m_19880_().contains("TANSHUGETREES-tree_location")) {
                    toRemove.add(entity);
                    continue;
                }

                if (removeLeafDrop && entity.m_19880_().contains("TANSHUGETREES-leaf_drop")) {
                    toRemove.add(entity);
                    continue;
                }

                if (removeLeafLitterRemover && entity.m_19880_().contains("TANSHUGETREES-leaf_litter_remover")) {
                    toRemove.add(entity);
                }
            }

            // Counting rechecks every enabled tag, so an entity carrying two targeted tags raises
            // two counters although it is removed once. The logged numbers can therefore add up to
            // more than the entities removed.
            for (Entity entity : toRemove) {
                if (removeTreeLocation && entity.m_19880_().contains("TANSHUGETREES-tree_location")) {
                    removedTreeLocationCount++;
                }

                if (removeLeafDrop && entity.m_19880_().contains("TANSHUGETREES-leaf_drop")) {
                    removedLeafDropCount++;
                }

                if (removeLeafLitterRemover && entity.m_19880_().contains("TANSHUGETREES-leaf_litter_remover")) {
                    removedLeafLitterRemoverCount++;
                }

                entity.m_146870_();
            }

            // Levels where nothing matched produce no log line.
            if (removedTreeLocationCount + removedLeafDropCount + removedLeafLitterRemoverCount > 0) {
                SuperiorTreesMod.LOGGER.info(
                    "Removed Tan mechanic entities in {}: tree_location={}, leaf_drop={}, leaf_litter_remover={}",
                    level.m_46472_().m_135782_(),
                    removedTreeLocationCount,
                    removedLeafDropCount,
                    removedLeafLitterRemoverCount
                );
            }
        }
    }
}

/* Stand-in for Minecraft's Player: an entity of type player. */
package net.minecraft.world.entity.player;

import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

public class Player extends Entity {
    public Player(ServerLevel level, Set<String> tags) {
        super(level, "player", tags);
    }
}

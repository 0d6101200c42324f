/* Stand-in for Minecraft's LevelHeightAccessor: what the height generator is given for the level. */
package net.minecraft.world.level;

public interface LevelHeightAccessor {
}

/* Stand-in for Minecraft's LevelHeightAccessor: the level's lowest block height. */
package net.minecraft.world.level;

public interface LevelHeightAccessor {
    default int minBuildHeight() {
        return -64;
    }
}

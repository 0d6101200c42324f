/* Stand-in for Minecraft's RandomState: the world seed that the generator's noise uses. */
package net.minecraft.world.level.levelgen;

public class RandomState {
    private final long seed;

    public RandomState(long seed) {
        this.seed = seed;
    }

    public long seed() {
        return seed;
    }
}

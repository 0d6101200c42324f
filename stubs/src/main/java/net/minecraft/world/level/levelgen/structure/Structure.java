/* Stand-in for Minecraft's Structure: a named structure at a chunk, with its generation step. */
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.world.level.levelgen.GenerationStep;

/**
 * Holds a fixed name and chunk here, while a Minecraft Structure is an abstract type whose placed
 * instances are separate starts.
 */
public class Structure {
    private final String name;
    private final int chunkX;
    private final int chunkZ;
    private final GenerationStep.Decoration step;

    public Structure(String name, int chunkX, int chunkZ, GenerationStep.Decoration step) {
        this.name = name;
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
        this.step = step;
    }

    public GenerationStep.Decoration step() {
        return step;
    }

    public boolean within(int minChunkX, int minChunkZ, int maxChunkX, int maxChunkZ) {
        return chunkX >= minChunkX && chunkX <= maxChunkX && chunkZ >= minChunkZ && chunkZ <= maxChunkZ;
    }

    @Override
    public String toString() {
        return name + "@" + chunkX + "," + chunkZ;
    }
}

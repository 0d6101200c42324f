/* Stand-in for Minecraft's ChunkGenerator: m_214096_ gives a base height from a seeded noise. */
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

public class ChunkGenerator {
    public int m_214096_(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
        // Gentle hills between 64 and 79, the same for the same seed and column.
        long h = random.seed() ^ (x * 341873128712L + z * 132897987541L);
        h = (h ^ (h >>> 29)) * 0xBF58476D1CE4E5B9L;
        int hills = (int) ((h >>> 60) & 15);
        return 64 + hills;
    }
}

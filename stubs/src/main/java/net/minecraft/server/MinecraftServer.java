/*
 * Stand-in for Minecraft's MinecraftServer: the world folder and its levels; m_129783_ is the
 * overworld, m_129785_ every level.
 */
package net.minecraft.server;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;

public class MinecraftServer {
    private final Path worldFolder;
    private final long seed;
    private final List<ServerLevel> levels = new ArrayList<>();

    public MinecraftServer(Path worldFolder, long seed) {
        this.worldFolder = worldFolder;
        this.seed = seed;
    }

    public void loadLevels(List<String> dimensionIds) throws IOException {
        for (String dimensionId : dimensionIds) {
            levels.add(new ServerLevel(this, dimensionId, seed, worldFolder));
        }
    }

    /**
     * Gives the first loaded level, whatever its id, where Minecraft looks up the overworld by its
     * key.
     */
    public ServerLevel m_129783_() {
        return levels.get(0);
    }

    public Iterable<ServerLevel> m_129785_() {
        return levels;
    }

    public void save() throws IOException {
        for (ServerLevel level : levels) {
            level.save();
        }
    }
}

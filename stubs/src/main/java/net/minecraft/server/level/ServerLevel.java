/*
 * Stand-in for Minecraft's ServerLevel: a dimension with its seed (m_7328_), saved data (m_8895_),
 * entities (m_142646_, loaded from and saved to the world folder), surface structures, placed
 * blocks and the commands run in it.
 */
package net.minecraft.server.level;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.entity.LevelEntityGetter;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel implements LevelAccessor, LevelHeightAccessor {
    private final MinecraftServer server;
    private final ResourceKey<ServerLevel> dimension;
    private final long seed;
    private final Path worldFolder;
    private final DimensionDataStorage dataStorage;
    private final List<Entity> entities = new CopyOnWriteArrayList<>();
    private final List<Structure> structures = new ArrayList<>();
    private final Map<BlockPos, String> blocks = new ConcurrentHashMap<>();
    private final List<String> commands = Collections.synchronizedList(new ArrayList<>());
    private final ChunkGenerator generator = new ChunkGenerator();
    private final RandomState randomState;

    public ServerLevel(MinecraftServer server, String dimensionId, long seed, Path worldFolder) throws IOException {
        this.server = server;
        this.dimension = new ResourceKey<>(new ResourceLocation(dimensionId));
        this.seed = seed;
        this.worldFolder = worldFolder;
        // Other dimensions keep their data under dimensions/<namespace>-<path>/data here, while
        // Minecraft nests the namespace and path as two folders.
        this.dataStorage = new DimensionDataStorage(dimensionId.equals("minecraft:overworld")
                ? worldFolder.resolve("data") : worldFolder.resolve("dimensions").resolve(fileName().replace(".txt", "")).resolve("data"));
        this.randomState = new RandomState(seed);
        // Entities come from a plain text file, one type and its tags per line, and save writes
        // them back there; Minecraft stores entities in region files.
        Path entityFile = entityFile();
        if (Files.isRegularFile(entityFile)) {
            for (String line : Files.readAllLines(entityFile)) {
                String[] parts = line.trim().split("\\s+");
                if (parts[0].isEmpty()) {
                    continue;
                }
                Set<String> tags = new LinkedHashSet<>(Arrays.asList(parts).subList(1, parts.length));
                entities.add(parts[0].equals("player") ? new Player(this, tags) : new Entity(this, parts[0], tags));
            }
        }
        // Structures are read from a text file of name, chunk x, chunk z and step, and lines
        // without exactly four fields are skipped; Minecraft holds no such list on the level.
        Path structureFile = worldFolder.resolve("structures").resolve(fileName());
        if (Files.isRegularFile(structureFile)) {
            for (String line : Files.readAllLines(structureFile)) {
                String[] parts = line.trim().split("\\s+");
                if (parts.length == 4) {
                    structures.add(new Structure(parts[0], Integer.parseInt(parts[1]), Integer.parseInt(parts[2]),
                            GenerationStep.Decoration.valueOf(parts[3])));
                }
            }
        }
    }

    private String fileName() {
        return dimension.location().id().replace(':', '-') + ".txt";
    }

    private Path entityFile() {
        return worldFolder.resolve("entities").resolve(fileName());
    }

    @Override
    public MinecraftServer m_7654_() {
        return server;
    }

    public long m_7328_() {
        return seed;
    }

    public DimensionDataStorage m_8895_() {
        return dataStorage;
    }

    public LevelEntityGetter<Entity> m_142646_() {
        return () -> entities;
    }

    public ResourceKey<ServerLevel> m_46472_() {
        return dimension;
    }

    public ChunkGenerator generator() {
        return generator;
    }

    public RandomState randomState() {
        return randomState;
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    /** The structures whose chunk lies inside the range. */
    public Set<Structure> structuresIn(int minChunkX, int minChunkZ, int maxChunkX, int maxChunkZ) {
        Set<Structure> found = new HashSet<>();
        for (Structure structure : structures) {
            if (structure.within(minChunkX, minChunkZ, maxChunkX, maxChunkZ)) {
                found.add(structure);
            }
        }
        return found;
    }

    public void setBlock(BlockPos pos, String block) {
        blocks.put(pos, block);
    }

    public Map<BlockPos, String> blocks() {
        return blocks;
    }

    public void recordCommand(String command) {
        commands.add(command);
    }

    public List<String> commands() {
        return commands;
    }

    public void save() throws IOException {
        dataStorage.save();
        Files.createDirectories(entityFile().getParent());
        List<String> lines = new ArrayList<>();
        for (Entity entity : entities) {
            lines.add(entity.type() + (entity.m_19880_().isEmpty() ? "" : " " + String.join(" ", entity.m_19880_())));
        }
        Files.write(entityFile(), lines);
    }
}

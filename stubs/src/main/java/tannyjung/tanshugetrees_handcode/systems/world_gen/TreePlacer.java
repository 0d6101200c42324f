/*
 * Stand-in for the tree mod's TreePlacer: for each place record that covers a chunk it runs the
 * detailed detection (an earlier result in the region's detailed_detection file decides; else
 * nearby surface structures fail it and the generator gives the height), places the tree's
 * blocks in the chunk from the preset settings, and runs the functions the tree adds there.
 */
package tannyjung.tanshugetrees_handcode.systems.world_gen;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import tannyjung.tanshugetrees.TanshugetreesMod;
import tannyjung.tanshugetrees_core.FileManager;
import tannyjung.tanshugetrees_core.game.TXTFunction;
import tannyjung.tanshugetrees_handcode.Handcode;
import tannyjung.tanshugetrees_handcode.data.FileConfig;
import tannyjung.tanshugetrees_handcode.systems.Cache;

/**
 * For each place record whose chunk range covers the given chunk, the code reuses a stored
 * detection result or computes and stores a new one, then builds a small fixed-shape tree: a trunk
 * column 4 to 7 blocks tall set by the rotation value, one root block beneath it and 5×5 leaf
 * layers above it, setting only blocks inside the chunk; functions are queued per chunk under a
 * shared lock and are run and cleared at the end of start.
 */
public class TreePlacer {
    private static final Object lock = new Object();
    private static final Map<ChunkPos, Map<BlockPos, List<String>>> functions = new HashMap<>();

    public static void start(LevelAccessor levelAccessor, ServerLevel levelServer, ChunkGenerator chunkGenerator, String dimension, ChunkPos chunkPos) {
        ByteBuffer place = FileManager.readBIN(Handcode.path_world_data + "/world_gen/place/" + dimension + "/"
                + (chunkPos.f_45578_ >> 5) + "," + (chunkPos.f_45579_ >> 5) + ".bin");
        while (place.remaining() >= 36) {
            int fromChunkX = place.getInt();
            int fromChunkZ = place.getInt();
            int toChunkX = place.getInt();
            int toChunkZ = place.getInt();
            short id = place.getShort();
            short chosen = place.getShort();
            int centerPosX = place.getInt();
            int centerPosZ = place.getInt();
            int rotation = place.get();
            boolean mirrored = place.get() == 1;
            int startHeightOffset = place.getShort();
            short groundBlock = place.getShort();
            int deadTreeLevel = place.getShort();
            if (chunkPos.f_45578_ >= Math.min(fromChunkX, toChunkX) && chunkPos.f_45578_ <= Math.max(fromChunkX, toChunkX)
                    && chunkPos.f_45579_ >= Math.min(fromChunkZ, toChunkZ) && chunkPos.f_45579_ <= Math.max(fromChunkZ, toChunkZ)) {
                testDetailedDetection(levelAccessor, levelServer, chunkGenerator, dimension, chunkPos, fromChunkX, fromChunkZ, toChunkX, toChunkZ,
                        Cache.getDictionary(Integer.toString(id), true), Cache.getDictionary(Integer.toString(chosen), true), centerPosX, centerPosZ,
                        rotation, mirrored, startHeightOffset, Cache.getDictionary(Integer.toString(groundBlock), true), deadTreeLevel);
            }
        }
        functionRun(levelAccessor, levelServer, chunkPos);
    }

    private static void testDetailedDetection(LevelAccessor levelAccessor, ServerLevel levelServer, ChunkGenerator chunkGenerator, String dimension, ChunkPos chunkPos,
                                              int fromChunkX, int fromChunkZ, int toChunkX, int toChunkZ, String id, String chosen, int centerPosX, int centerPosZ,
                                              int rotation, boolean mirrored, int startHeightOffset, String groundBlock, int deadTreeLevel) {
        synchronized (lock) {
            String folder = Handcode.path_world_data + "/world_gen/detailed_detection/" + dimension + "/";
            int fallenDirection = deadTreeLevel > 200 ? RandomSource.m_216335_(levelServer.m_7328_() ^ ((long) centerPosX * 341873128712L + (long) centerPosZ * 132897987541L)).m_188503_(4) + 1 : 0;
            String pathStorage = "";
            String pathSettings = "";
            for (String line : Cache.getWorldGenSettings(id)) {
                pathStorage = line.startsWith("path_storage = ") ? line.substring(15) : pathStorage;
                pathSettings = line.startsWith("path_settings = ") ? line.substring(16) : pathSettings;
            }
            ByteBuffer detected = FileManager.readBIN(folder + (chunkPos.f_45578_ >> 5) + "," + (chunkPos.f_45579_ >> 5) + ".bin");
            while (detected.remaining() >= 15) {
                boolean pass = detected.get() == 1;
                int x = detected.getInt();
                int y = detected.getInt();
                int z = detected.getInt();
                int level = detected.getShort();
                if (x == centerPosX && z == centerPosZ) {
                    if (pass) {
                        place(levelAccessor, levelServer, chunkPos, id, chosen, pathStorage, pathSettings, centerPosX, y, centerPosZ, rotation, mirrored, level, fallenDirection);
                    }
                    return;
                }
            }
            int startHeight = 0;
            for (String line : Cache.getTreeSettings(pathSettings)) {
                startHeight = line.startsWith("start_height = ") ? Integer.parseInt(line.substring(15).trim()) : startHeight;
            }
            int minChunkX = Math.min(fromChunkX, toChunkX);
            int maxChunkX = Math.max(fromChunkX, toChunkX);
            int minChunkZ = Math.min(fromChunkZ, toChunkZ);
            int maxChunkZ = Math.max(fromChunkZ, toChunkZ);
            boolean pass = true;
            int centerPosY = 0;
            if (FileConfig.structure_detection_size >= 0) {
                int size = FileConfig.structure_detection_size;
                Set<Structure> near = levelServer.structuresIn(minChunkX - size, minChunkZ - size, maxChunkX + size, maxChunkZ + size);
                for (Structure structure : near.toArray(new Structure[0])) {
                    if (GenerationStep.Decoration.SURFACE_STRUCTURES.equals(structure.step())) {
                        pass = false;
                        break;
                    }
                }
            }
            if (pass) {
                centerPosY = chunkGenerator.m_214096_(centerPosX, centerPosZ, Heightmap.Types.WORLD_SURFACE_WG, levelServer, levelServer.randomState())
                        + startHeight + startHeightOffset;
            }
            List<String> record = List.of("l" + pass, "i" + centerPosX, "i" + centerPosY, "i" + centerPosZ, "s" + deadTreeLevel);
            for (int rx = minChunkX >> 5; rx <= maxChunkX >> 5; rx++) {
                for (int rz = minChunkZ >> 5; rz <= maxChunkZ >> 5; rz++) {
                    FileManager.writeBIN(folder + rx + "," + rz + ".bin", record, true);
                }
            }
            if (pass) {
                place(levelAccessor, levelServer, chunkPos, id, chosen, pathStorage, pathSettings, centerPosX, centerPosY, centerPosZ, rotation, mirrored, deadTreeLevel, fallenDirection);
            }
        }
    }

    /** Places the part of the tree inside chunkPos: roots (10xx), trunk (11xx) and leaves (12xx) blocks, and adds its functions (###). */
    private static void place(LevelAccessor levelAccessor, ServerLevel levelServer, ChunkPos chunkPos, String id, String chosen, String pathStorage, String pathSettings,
                              int centerPosX, int centerPosY, int centerPosZ, int rotation, boolean mirrored, int deadTreeLevel, int fallenDirection) {
        int height = 4 + Math.floorMod(rotation, 4);
        Map<String, String> tokens = new HashMap<>();
        boolean canDisableRoots = false;
        boolean canLeavesDecay = false;
        boolean canLeavesDrop = false;
        boolean canLeavesRegrow = false;
        int[] leafTypes = new int[2];
        for (String line : Cache.getTreeSettings(pathSettings)) {
            if (line.startsWith("can_disable_roots = ")) {
                canDisableRoots = Boolean.parseBoolean(line.substring(20));
            } else if (line.startsWith("can_leaves_decay = ")) {
                canLeavesDecay = Boolean.parseBoolean(line.substring(19));
            } else if (line.startsWith("can_leaves_drop = ")) {
                canLeavesDrop = Boolean.parseBoolean(line.substring(18));
            } else if (line.startsWith("can_leaves_regrow = ")) {
                canLeavesRegrow = Boolean.parseBoolean(line.substring(20));
            } else if (line.startsWith("Block ### ") && line.length() > 17) {
                tokens.put(line.substring(10, 14), line.substring(17));
                if (line.startsWith("Block ### 120") && line.charAt(13) >= '1' && line.charAt(13) <= '2') {
                    String leaf = line.substring(17).replace(" keep", "").replaceAll("\\[.*]$", "");
                    leafTypes[line.charAt(13) - '1'] = FileConfig.deciduous_leaves_list.contains(leaf) ? 1 : FileConfig.coniferous_leaves_list.contains(leaf) ? 2 : 0;
                }
            } else if (line.startsWith("Function ## ") && line.length() > 18) {
                tokens.put(line.substring(12, 15), line.substring(18));
            }
        }
        int top = centerPosY + height;
        for (Map.Entry<String, String> token : new TreeMap<>(tokens).entrySet()) {
            String key = token.getKey();
            String block = token.getValue();
            if (key.length() == 3) {
                if (inChunk(chunkPos, centerPosX, centerPosZ)) {
                    functionAdd(chunkPos, new BlockPos(centerPosX, top + 1, centerPosZ), block);
                }
            } else if (key.startsWith("10") && FileConfig.world_gen_roots && !canDisableRoots) {
                setBlock(levelServer, chunkPos, centerPosX, centerPosY - 1, centerPosZ, block);
            } else if (key.startsWith("11")) {
                for (int y = centerPosY; y < top; y++) {
                    setBlock(levelServer, chunkPos, centerPosX, y, centerPosZ, block);
                }
            } else if (key.startsWith("12")) {
                for (int dx = -2; dx <= 2; dx++) {
                    for (int dz = -2; dz <= 2; dz++) {
                        setBlock(levelServer, chunkPos, centerPosX + (mirrored ? -dx : dx), top + key.charAt(3) - '1', centerPosZ + dz, block);
                    }
                }
            }
        }
        if (inChunk(chunkPos, centerPosX, centerPosZ)) {
            TanshugetreesMod.LOGGER.info("Placed tree {} ({}) at {} {} {} [leafTypes={}, decay={}, drop={}, regrow={}, dead={}, fallen={}]", id, chosen, centerPosX, centerPosY, centerPosZ,
                    leafTypes[0] + "/" + leafTypes[1], canLeavesDecay, canLeavesDrop, canLeavesRegrow, deadTreeLevel, fallenDirection);
        }
    }

    private static boolean inChunk(ChunkPos chunkPos, int x, int z) {
        return x >> 4 == chunkPos.f_45578_ && z >> 4 == chunkPos.f_45579_;
    }

    private static void setBlock(ServerLevel level, ChunkPos chunkPos, int x, int y, int z, String block) {
        BlockPos pos = new BlockPos(x, y, z);
        if (!inChunk(chunkPos, x, z) || (block.endsWith(" keep") && level.blocks().containsKey(pos))) {
            return;
        }
        level.setBlock(pos, block.replace(" keep", ""));
    }

    public static void functionAdd(ChunkPos chunkPos, BlockPos pos, String path) {
        synchronized (lock) {
            functions.computeIfAbsent(chunkPos, k -> new HashMap<>()).computeIfAbsent(pos, k -> new ArrayList<>()).add(path);
        }
    }

    private static void functionRun(LevelAccessor levelAccessor, ServerLevel levelServer, ChunkPos chunkPos) {
        synchronized (lock) {
            Map<BlockPos, List<String>> byPos = functions.get(chunkPos);
            if (byPos == null) {
                return;
            }
            for (Map.Entry<BlockPos, List<String>> entry : byPos.entrySet()) {
                for (String path : entry.getValue()) {
                    TXTFunction.run(levelAccessor, levelServer, entry.getKey().m_123341_(), entry.getKey().m_123342_(), entry.getKey().m_123343_(), path, false);
                }
            }
            functions.remove(chunkPos);
        }
    }
}

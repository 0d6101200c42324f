/*
 * Stand-in for the tree mod's TreeLocation: on the first visit to a 32x32-chunk region it writes
 * the region's #regions marker, picks trees for a share of its chunks from the enabled
 * config_worldgen.txt sections, and writes their tree_locations and place records.
 */
package tannyjung.tanshugetrees_handcode.systems.world_gen;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelAccessor;
import tannyjung.tanshugetrees.TanshugetreesMod;
import tannyjung.tanshugetrees_core.FileManager;
import tannyjung.tanshugetrees_handcode.Handcode;
import tannyjung.tanshugetrees_handcode.data.FileConfig;
import tannyjung.tanshugetrees_handcode.systems.Cache;

public class TreeLocation {
    private static final int MIN_DISTANCE = 6;
    private static final int TREE_RADIUS = 6;
    private static final Map<String, List<String>> cache_write_tree_location = new HashMap<>();
    private static final Map<String, List<String>> cache_write_place = new HashMap<>();
    private static final Map<String, List<String>> cache_dead_tree_auto_level = new HashMap<>();
    private static final Map<String, ByteBuffer> cache_other_region = new HashMap<>();
    private static final Map<String, Boolean> cache_biome_test = new HashMap<>();
    public static int world_gen_overlay_animation = 0;
    public static int world_gen_overlay_bar = 0;
    public static String world_gen_overlay_details_biome = "";
    public static String world_gen_overlay_details_tree = "";

    public static void start(LevelAccessor levelAccessor, String dimension, ChunkPos chunkPos) {
        run(levelAccessor, dimension, new ChunkPos(chunkPos.f_45578_ + 4, chunkPos.f_45579_ + 4));
        run(levelAccessor, dimension, new ChunkPos(chunkPos.f_45578_ + 4, chunkPos.f_45579_ - 4));
        run(levelAccessor, dimension, new ChunkPos(chunkPos.f_45578_ - 4, chunkPos.f_45579_ + 4));
        run(levelAccessor, dimension, new ChunkPos(chunkPos.f_45578_ - 4, chunkPos.f_45579_ - 4));
    }

    private static void run(LevelAccessor levelAccessor, String dimension, ChunkPos chunkPos) {
        int regionX = chunkPos.f_45578_ >> 5;
        int regionZ = chunkPos.f_45579_ >> 5;
        File marker = new File(Handcode.path_world_data + "/world_gen/#regions/" + dimension + "/" + regionX + "," + regionZ + ".bin");
        if (marker.exists()) {
            return;
        }
        FileManager.writeBIN(marker.getPath(), new ArrayList<>(), false);
        File configWorldGen = new File(Handcode.path_config + "/config_worldgen.txt");
        if (configWorldGen.isFile()) {
            long seed = levelAccessor.m_7654_().m_129783_().m_7328_() ^ ((long) regionX * 341873128712L + (long) regionZ * 132897987541L);
            RandomSource random = RandomSource.m_216335_(seed);
            String[] lines = FileManager.readTXT(configWorldGen.getPath());
            for (int scanX = 0; scanX < 32; scanX++) {
                for (int scanZ = 0; scanZ < 32; scanZ++) {
                    world_gen_overlay_bar++;
                    if (random.m_188500_() < FileConfig.region_scan_percent * 0.01) {
                        getData(levelAccessor, dimension, random, regionX * 32 + scanX, regionZ * 32 + scanZ, lines);
                    }
                }
            }
            for (Map.Entry<String, List<String>> entry : cache_write_tree_location.entrySet()) {
                FileManager.writeBIN(Handcode.path_world_data + "/world_gen/tree_locations/" + dimension + "/" + entry.getKey() + ".bin", entry.getValue(), true);
            }
            for (Map.Entry<String, List<String>> entry : cache_write_place.entrySet()) {
                FileManager.writeBIN(Handcode.path_world_data + "/world_gen/place/" + dimension + "/" + entry.getKey() + ".bin", entry.getValue(), true);
            }
        }
        cache_write_tree_location.clear();
        cache_write_place.clear();
        world_gen_overlay_bar = 0;
    }

    /** Trees for one chunk: each enabled section places a group there one time in four. */
    private static void getData(LevelAccessor levelAccessor, String dimension, RandomSource random, int chunkPosX, int chunkPosZ, String[] configWorldGen) {
        List<String[]> sections = new ArrayList<>();
        String[] section = null;
        for (String line : configWorldGen) {
            String trimmed = line.trim();
            if (trimmed.startsWith("[") && trimmed.contains("] ")) {
                // id, world_gen, group_size, path_storage
                section = new String[] {trimmed.substring(trimmed.indexOf("] ") + 2).trim(), "false", "1 <> 1", ""};
                sections.add(section);
            } else if (section != null && trimmed.startsWith("world_gen = ")) {
                section[1] = trimmed.substring(12).trim();
            } else if (section != null && trimmed.startsWith("group_size = ")) {
                section[2] = trimmed.substring(13).trim();
            } else if (section != null && trimmed.startsWith("path_storage = ")) {
                section[3] = trimmed.substring(15).trim();
            }
        }
        for (String[] tree : sections) {
            if (!Boolean.parseBoolean(tree[1]) || random.m_188503_(4) != 0) {
                continue;
            }
            String[] group = tree[2].split("<>");
            int min = Integer.parseInt(group[0].trim());
            int max = Math.max(min, Integer.parseInt(group[1].trim()));
            int count = min + random.m_188503_(max - min + 1);
            world_gen_overlay_details_tree = tree[0];
            for (int i = 0; i < count; i++) {
                int posX = chunkPosX * 16 + random.m_188503_(16);
                int posZ = chunkPosZ * 16 + random.m_188503_(16);
                if (!testDistance(dimension, tree[0], posX, posZ, MIN_DISTANCE)) {
                    continue;
                }
                String idDict = Cache.getDictionary(tree[0], false);
                cache_write_tree_location.computeIfAbsent((posX >> 9) + "," + (posZ >> 9), k -> new ArrayList<>())
                        .addAll(List.of("s" + idDict, "i" + posX, "i" + posZ));
                int fromX = (posX - TREE_RADIUS) >> 4;
                int fromZ = (posZ - TREE_RADIUS) >> 4;
                int toX = (posX + TREE_RADIUS) >> 4;
                int toZ = (posZ + TREE_RADIUS) >> 4;
                int deadTreeLevel = random.m_188503_(10) == 0 ? 201 + random.m_188503_(100) : 0;
                List<String> record = List.of("i" + fromX, "i" + fromZ, "i" + toX, "i" + toZ, "s" + idDict,
                        "s" + Cache.getDictionary(tree[3] + "/" + (1 + random.m_188503_(3)), false), "i" + posX, "i" + posZ,
                        "b" + random.m_188503_(4), "l" + (random.m_188503_(2) == 0), "s0",
                        "s" + Cache.getDictionary("minecraft:grass_block", false), "s" + deadTreeLevel);
                for (int rx = fromX >> 5; rx <= toX >> 5; rx++) {
                    for (int rz = fromZ >> 5; rz <= toZ >> 5; rz++) {
                        cache_write_place.computeIfAbsent(rx + "," + rz, k -> new ArrayList<>()).addAll(record);
                    }
                }
            }
        }
        TanshugetreesMod.LOGGER.debug("Scanned chunk {} {} in {}", chunkPosX, chunkPosZ, levelAccessor);
    }

    /** False when a tree of the same id lies within minDistance on both axes, or any tree at the same spot. */
    private static boolean testDistance(String dimension, String id, int centerPosX, int centerPosZ, int minDistance) {
        short idDict = Short.parseShort(Cache.getDictionary(id, false));
        Set<String> tested = new HashSet<>();
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                String region = ((centerPosX + dx * minDistance) >> 9) + "," + ((centerPosZ + dz * minDistance) >> 9);
                if (!tested.add(region)) {
                    continue;
                }
                List<String> pending = cache_write_tree_location.getOrDefault(region, List.of());
                ByteBuffer file = FileManager.readBIN(Handcode.path_world_data + "/world_gen/tree_locations/" + dimension + "/" + region + ".bin");
                for (int i = 0; i + 2 < pending.size() || file.remaining() >= 10; i += 3) {
                    boolean fromPending = i + 2 < pending.size();
                    short otherId = fromPending ? Short.parseShort(pending.get(i).substring(1)) : file.getShort();
                    int x = fromPending ? Integer.parseInt(pending.get(i + 1).substring(1)) : file.getInt();
                    int z = fromPending ? Integer.parseInt(pending.get(i + 2).substring(1)) : file.getInt();
                    if ((x == centerPosX && z == centerPosZ)
                            || (otherId == idDict && Math.abs(x - centerPosX) <= minDistance && Math.abs(z - centerPosZ) <= minDistance)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }
}

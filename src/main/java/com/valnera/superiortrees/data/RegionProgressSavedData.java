/*
 * Keeps a small per-dimension counter for each region, keyed by packed region coordinates, in a
 * SavedData so the values persist across restarts. get loads or creates the instance through the
 * data storage reached from m_129783_, using load for an existing file and the constructor
 * otherwise.
 */
package com.valnera.superiortrees.data;

import com.valnera.superiortrees.worldgen.RegionKey;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

import tannyjung.tanshugetrees_handcode.Handcode;

/**
 * Persists per-region progress counters.
 *
 * <p>This is backed by a {@code SavedData} file so progress survives server restarts.
 */
public final class RegionProgressSavedData extends SavedData {
    private static final String DATA_NAME = "superior_trees_region_progress";
    /**
     * 32 * 32 = 1024 is the cap applied to every stored count, whether it comes from load,
     * increment or file seeding.
     */
    private static final int REGION_CHUNK_COUNT = 32 * 32;

    /**
     * Dimension maps are created lazily by increment and removed by clearRegion once their last
     * region is gone.
     */
    private final Map<String, Long2IntOpenHashMap> countsByDimension = new HashMap<>();

    public static RegionProgressSavedData get(MinecraftServer server) {
        Objects.requireNonNull(server, "server");

        // load and m_7176_ convert between this map and a "dims" list, where each entry has a
        // "dim" id and a "regions" list of "k" (packed key) and "c" (count) pairs.
        return server.m_129783_().m_8895_().m_164861_(
            RegionProgressSavedData::load,
            RegionProgressSavedData::new,
            DATA_NAME
        );
    }

    public static RegionProgressSavedData load(CompoundTag tag) {
        RegionProgressSavedData data = new RegionProgressSavedData();

        ListTag dims = tag.m_128437_("dims", 10);
        for (int i = 0; i < dims.size(); i++) {
            CompoundTag dimTag = dims.m_128728_(i);
            String dimId = dimTag.m_128461_("dim");
            // Entries with a blank dimension id are skipped, so they are never loaded.
            if (dimId == null || dimId.isBlank()) {
                continue;
            }

            ListTag regions = dimTag.m_128437_("regions", 10);
            if (regions.isEmpty()) {
                continue;
            }

            Long2IntOpenHashMap map = new Long2IntOpenHashMap();
            for (int r = 0; r < regions.size(); r++) {
                CompoundTag regionTag = regions.m_128728_(r);
                long key = regionTag.m_128454_("k");
                int count = regionTag.m_128451_("c");

                // Clamp to expected range.
                if (count > 0) {
                    // Non-positive counts are dropped, so getCount reports 0 for them. For
                    // example, c = 2000 loads as 1024.
                    map.put(key, Math.min(REGION_CHUNK_COUNT, count));
                }
            }

            if (!map.isEmpty()) {
                data.countsByDimension.put(dimId, map);
            }
        }

        return data;
    }

    public int increment(String dimensionId, int regionX, int regionZ) {
        if (dimensionId == null || dimensionId.isBlank()) {
            return 0;
        }

        Long2IntOpenHashMap map = this.countsByDimension.computeIfAbsent(dimensionId, k -> new Long2IntOpenHashMap());
        long key = RegionKey.pack(regionX, regionZ);

        int current;
        // containsKey is needed because get returns 0 for absent keys, and the first touch of a
        // region must seed from disk rather than start at 0.
        if (map.containsKey(key)) {
            current = map.get(key);
        } else {
            current = this.seedFromRegionsFile(dimensionId, regionX, regionZ);
        }

        // Example: a 500-byte regions file seeds 500, so this returns 501. A region already at
        // 1024 stays at 1024.
        int updated = Math.min(REGION_CHUNK_COUNT, current + 1);
        map.put(key, updated);
        // Flags the data as changed so the new count is written on the next save.
        this.m_77762_();
        return updated;
    }

    public int getCount(String dimensionId, int regionX, int regionZ) {
        if (dimensionId == null || dimensionId.isBlank()) {
            return 0;
        }

        Long2IntOpenHashMap map = this.countsByDimension.get(dimensionId);
        if (map == null) {
            return 0;
        }

        // Absent regions yield the map's default return value, so unseen regions read as 0 without
        // any seeding.
        return map.get(RegionKey.pack(regionX, regionZ));
    }

    public void clearRegion(String dimensionId, int regionX, int regionZ) {
        if (dimensionId == null || dimensionId.isBlank()) {
            return;
        }

        Long2IntOpenHashMap map = this.countsByDimension.get(dimensionId);
        if (map == null) {
            return;
        }

        map.remove(RegionKey.pack(regionX, regionZ));
        if (map.isEmpty()) {
            this.countsByDimension.remove(dimensionId);
        }

        // The data is flagged as changed even when the key was not present.
        this.m_77762_();
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        List<String> dims = new ArrayList<>(this.countsByDimension.keySet());
        // Dimensions and region keys are both sorted, so the same contents always serialize in the
        // same order.
        dims.sort(Comparator.naturalOrder());

        ListTag dimsTag = new ListTag();
        for (String dimId : dims) {
            Long2IntOpenHashMap map = this.countsByDimension.get(dimId);
            if (map == null || map.isEmpty()) {
                continue;
            }

            long[] keys = map.keySet().toLongArray();
            Arrays.sort(keys);

            ListTag regions = new ListTag();
            for (long key : keys) {
                int count = map.get(key);
                // Zero counts are omitted, and a dimension whose regions all get omitted is left
                // out of "dims" entirely.
                if (count <= 0) {
                    continue;
                }

                CompoundTag region = new CompoundTag();
                region.m_128356_("k", key);
                region.m_128405_("c", count);
                regions.add(region);
            }

            if (regions.isEmpty()) {
                continue;
            }

            CompoundTag dim = new CompoundTag();
            dim.m_128359_("dim", dimId);
            dim.m_128365_("regions", regions);
            dimsTag.add(dim);
        }

        tag.m_128365_("dims", dimsTag);
        return tag;
    }

    /**
     * Seeds the count from the existing {@code #regions} file size, capped at the region chunk count.
     */
    private int seedFromRegionsFile(String dimensionId, int regionX, int regionZ) {
        String baseDir = Handcode.path_world_data;
        if (baseDir == null || baseDir.isBlank()) {
            return 0;
        }

        // The path uses the same "#regions/<dim>/<rx>,<rz>.bin" layout that WorldGenCacheHub
        // parses.
        String filePath = baseDir + "/world_gen/#regions/" + dimensionId + "/" + regionX + "," + regionZ + ".bin";

        try {
            Path path = Path.of(filePath);
            if (!Files.isRegularFile(path)) {
                return 0;
            }

            long size = Files.size(path);
            if (size <= 0) {
                return 0;
            }

            // The file's byte size is used directly as the count. For example, 300 bytes seeds
            // 300, and anything over 1024 bytes seeds 1024.
            return (int) Math.min(REGION_CHUNK_COUNT, size);
        } catch (Exception ignored) {
            return 0;
        }
    }
}

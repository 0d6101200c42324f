/*
 * Caches decoded place region indexes per dimension and region, bounded by a time-to-live, a
 * region count and an estimated byte total, all read from config on each call. getOrLoad returns a
 * live entry when there is one; otherwise it asks the pressure guard and either caches an empty
 * quarantined index or reads and decodes the region's .bin file under the world data path.
 * warmupFromBytes fills the same map from bytes already in memory. Lookups read the concurrent map
 * without the lock, and going over either bound clears the whole map rather than evicting single
 * entries.
 */
package com.valnera.superiortrees.worldgen.place;

import com.valnera.superiortrees.SuperiorTreesMod;
import com.valnera.superiortrees.config.SuperiorTreesConfig;
import com.valnera.superiortrees.worldgen.Phase3SafetyLatch;
import com.valnera.superiortrees.worldgen.TanWorldGenRegionPressureGuard;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import tannyjung.tanshugetrees_core.FileManager;
import tannyjung.tanshugetrees_handcode.Handcode;

/**
 * Session-local decoded region cache for PlaceBinDecoder outputs.
 */
public final class PlaceRegionCache {

    /**
     * Keys look like "dim|-1,2". The byte total is a running sum kept alongside the map, and
     * every change to both runs under the class lock.
     */
    private static final ConcurrentHashMap<String, CacheEntry> cache = new ConcurrentHashMap<>();
    private static final AtomicLong totalEstimatedBytes = new AtomicLong(0L);

    private PlaceRegionCache() {
    }

    /**
     * Returns null when phase 3 or the fast path is off, the dimension is blank, no world data
     * path is set, or loading fails, so callers must treat null differently from an empty index.
     */
    public static PlaceRegionIndex getOrLoad(String dimId, int regionX, int regionZ) {
        if (!SuperiorTreesConfig.isPhase3Active()) {
            return null;
        }
        if (!SuperiorTreesConfig.treePlacerStartFastPathEnabled.get()) {
            return null;
        }
        if (dimId == null || dimId.isBlank()) {
            return null;
        }

        String basePath = Handcode.path_world_data;
        if (basePath == null || basePath.isBlank()) {
            return null;
        }

        long now = System.currentTimeMillis();
        // E.g. a 30-second setting gives 30000 ms; with 0 an entry expires in the same millisecond
        // it is stored, since a hit needs expiresAtMs strictly greater than now.
        long ttlMs = SuperiorTreesConfig.decodedRegionCacheTtlSeconds.get() * 1000L;
        long maxRegions = SuperiorTreesConfig.decodedRegionCacheMaxRegions.get();
        long maxBytes = SuperiorTreesConfig.decodedRegionCacheMaxBytes.get();
        String key = dimId + "|" + regionX + "," + regionZ;

        CacheEntry entry = cache.get(key);
        // An expired entry is left in the map and is replaced by the put that follows a reload.
        if (entry != null && entry.expiresAtMs > now) {
            return entry.index;
        }

        // The test is strictly greater and runs before the new put, so with a limit of 64 the map
        // can reach 65 entries and is cleared on the next miss.
        if (maxRegions > 0 && cache.size() > maxRegions) {
            clearAll();
        }

        TanWorldGenRegionPressureGuard.Assessment assessment = TanWorldGenRegionPressureGuard.assessRegion(
                TanWorldGenRegionPressureGuard.Kind.PLACE,
                dimId,
                regionX,
                regionZ
        );
        // A quarantined region is cached as an empty index costing 0 bytes, so its file is not
        // read again until the entry expires; a null assessment means no verdict and the file is
        // read.
        if (assessment != null && assessment.decision() == TanWorldGenRegionPressureGuard.Decision.QUARANTINE) {
            PlaceRegionIndex quarantined = PlaceRegionIndex.quarantined(regionX, regionZ, assessment.sizeBytes());
            put(key, quarantined, now + ttlMs, 0L, maxBytes);
            return quarantined;
        }

        String path = basePath + "/world_gen/place/" + dimId + "/" + regionX + "," + regionZ + ".bin";
        try {
            ByteBuffer buf = FileManager.readBIN(path);
            PlaceRegionIndex index = PlaceBinDecoder.decode(regionX, regionZ, buf);
            // The decoder read through its own view, so remaining() is still the full buffer size
            // here.
            long estimatedBytes = assessment == null ? Math.max(0L, buf.remaining()) : assessment.sizeBytes();
            put(key, index, now + ttlMs, estimatedBytes, maxBytes);
            return index;
        } catch (Exception e) {
            SuperiorTreesMod.LOGGER.debug("Failed to decode place region ({}): {}", key, path, e);
            Phase3SafetyLatch.recordDecodeException(e);
            return null;
        }
    }

    /**
     * Subtracts the removed entry's bytes so the running total keeps matching the map.
     */
    public static synchronized void invalidateRegion(String dimId, int regionX, int regionZ) {
        if (dimId == null || dimId.isBlank()) {
            return;
        }
        String key = dimId + "|" + regionX + "," + regionZ;
        CacheEntry removed = cache.remove(key);
        if (removed != null) {
            totalEstimatedBytes.addAndGet(-removed.estimatedBytes);
        }
    }

    /**
     * Warm the decoded region cache from an in-memory place/*.bin buffer.
     *
     * <p>This is best-effort; decode failures are reported to {@link Phase3SafetyLatch}.
     */
    public static void warmupFromBytes(String dimId, int regionX, int regionZ, byte[] bytes) {
        if (!SuperiorTreesConfig.isPhase3Active()) {
            return;
        }
        if (!SuperiorTreesConfig.treePlacerStartFastPathEnabled.get()) {
            return;
        }
        if (Phase3SafetyLatch.isDisabledForSession()) {
            return;
        }
        if (dimId == null || dimId.isBlank()) {
            return;
        }

        long now = System.currentTimeMillis();
        long ttlMs = SuperiorTreesConfig.decodedRegionCacheTtlSeconds.get() * 1000L;
        long maxRegions = SuperiorTreesConfig.decodedRegionCacheMaxRegions.get();

        // Same count bound as getOrLoad, checked before the existing-entry lookup.
        if (maxRegions > 0 && cache.size() > maxRegions) {
            clearAll();
        }

        String key = dimId + "|" + regionX + "," + regionZ;
        CacheEntry entry = cache.get(key);
        if (entry != null && entry.expiresAtMs > now) {
            return;
        }

        try {
            // A null array gives a null buffer, which the decoder turns into an empty index cached
            // with 0 bytes.
            ByteBuffer buf = bytes == null ? null : ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN);
            PlaceRegionIndex index = PlaceBinDecoder.decode(regionX, regionZ, buf);
            long estimatedBytes = bytes == null ? 0L : bytes.length;
            long maxBytes = SuperiorTreesConfig.decodedRegionCacheMaxBytes.get();
            put(key, index, now + ttlMs, estimatedBytes, maxBytes);
        } catch (Throwable t) {
            Phase3SafetyLatch.recordDecodeException(t);
        }
    }

    public static synchronized void clearAll() {
        cache.clear();
        totalEstimatedBytes.set(0L);
    }

    public static int getEntryCount() {
        return cache.size();
    }

    public static long getEstimatedBytes() {
        return totalEstimatedBytes.get();
    }

    /**
     * A null index is ignored, an entry bigger than the byte cap on its own is never stored, and a
     * cap of 0 or less turns byte limiting off.
     */
    private static synchronized void put(String key, PlaceRegionIndex index, long expiresAtMs, long estimatedBytes, long maxBytes) {
        if (index == null) {
            return;
        }
        if (maxBytes > 0 && estimatedBytes > maxBytes) {
            return;
        }

        CacheEntry previous = cache.put(key, new CacheEntry(index, expiresAtMs, estimatedBytes));
        if (previous != null) {
            totalEstimatedBytes.addAndGet(-previous.estimatedBytes);
        }
        totalEstimatedBytes.addAndGet(estimatedBytes);

        // E.g. cap 1000, total 800, new entry 300: the total becomes 1100, so the map is cleared
        // and only the new entry is put back, leaving a total of 300.
        if (maxBytes > 0 && totalEstimatedBytes.get() > maxBytes) {
            clearAll();
            if (estimatedBytes <= maxBytes || maxBytes == 0L) {
                cache.put(key, new CacheEntry(index, expiresAtMs, estimatedBytes));
                totalEstimatedBytes.set(estimatedBytes);
            }
        }
    }

    private record CacheEntry(PlaceRegionIndex index, long expiresAtMs, long estimatedBytes) {
    }
}

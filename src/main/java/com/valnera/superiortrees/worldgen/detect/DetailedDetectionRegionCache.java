/*
 * Keeps decoded detailed-detection region indexes in a process-wide, time-limited map keyed by
 * dimension and region. On a miss, getOrLoad asks the pressure guard first and then reads and
 * decodes the region's binary file. warmupFromBytes fills the same map from bytes already in
 * memory. Every insertion goes through put, which keeps a running byte estimate beside the map.
 * put empties the whole cache when the byte budget is exceeded, and the load paths empty it when
 * the region count limit is passed.
 */
package com.valnera.superiortrees.worldgen.detect;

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

public final class DetailedDetectionRegionCache {
    private static final ConcurrentHashMap<String, CacheEntry> cache = new ConcurrentHashMap<>();
    private static final AtomicLong totalEstimatedBytes = new AtomicLong(0);

    private DetailedDetectionRegionCache() {
    }

    /**
     * Returns null when the feature is off, the dimension or world data path is missing, or
     * reading or decoding fails, so callers must treat null as no index. A stale entry is not
     * removed here, only replaced by the reload.
     */
    public static DetailedDetectionRegionIndex getOrLoad(String dimensionId, int regionX, int regionZ) {
        if (!SuperiorTreesConfig.isPhase3Active()) return null;
        if (!SuperiorTreesConfig.treePlacerDetailedDetectionFastFoundEnabled.get()) return null;
        if (dimensionId == null || dimensionId.isBlank()) return null;
        if (Handcode.path_world_data == null || Handcode.path_world_data.isBlank()) return null;

        long now = System.currentTimeMillis();
        // Example: a 30-second setting gives 30000 ms; an entry whose expiry equals now is already
        // stale.
        long ttlMs = SuperiorTreesConfig.decodedRegionCacheTtlSeconds.get() * 1000L;
        long maxEntries = SuperiorTreesConfig.decodedRegionCacheMaxRegions.get();
        long maxBytes = SuperiorTreesConfig.decodedRegionCacheMaxBytes.get();

        // Example key for dimension "d", region 3,-2: "d|3,-2"; the same format is rebuilt in
        // invalidateRegion and warmupFromBytes.
        String key = dimensionId + "|" + regionX + "," + regionZ;
        CacheEntry existing = cache.get(key);
        if (existing != null && existing.expiresAtMs > now) {
            return existing.index;
        }
        // Eviction is all-or-nothing, and expired entries still count toward the size. With a
        // limit of 64, the cache is cleared only once 65 or more regions are held; zero or less
        // disables the limit.
        if (maxEntries > 0L && cache.size() > maxEntries) {
            clearAll();
        }
        TanWorldGenRegionPressureGuard.Assessment assessment = TanWorldGenRegionPressureGuard.assessRegion(
            TanWorldGenRegionPressureGuard.Kind.DETAILED_DETECTION, dimensionId, regionX, regionZ);
        // A quarantined region is cached as an empty, flagged index without reading its file, and
        // adds nothing to the byte total.
        if (assessment != null && assessment.decision() == TanWorldGenRegionPressureGuard.Decision.QUARANTINE) {
            DetailedDetectionRegionIndex index = DetailedDetectionRegionIndex.quarantined(assessment.sizeBytes());
            put(key, index, now + ttlMs, 0L, maxBytes);
            return index;
        }

        String path = Handcode.path_world_data + "/world_gen/detailed_detection/" + dimensionId + "/" + regionX + "," + regionZ + ".bin";
        try {
            ByteBuffer buf = FileManager.readBIN(path);
            DetailedDetectionRegionIndex index = DetailedDetectionBinDecoder.decode(buf);
            // decode reads through its own view, so remaining() here is still the full file size;
            // the guard's size is used instead whenever an assessment exists.
            long estimatedBytes = assessment == null ? Math.max(0L, buf.remaining()) : assessment.sizeBytes();
            put(key, index, now + ttlMs, estimatedBytes, maxBytes);
            return index;
        } catch (Exception e) {
            SuperiorTreesMod.LOGGER.debug("Failed to decode detailed_detection region ({}): {}", key, path, e);
            // warmupFromBytes checks this same latch's isDisabledForSession before doing any work.
            Phase3SafetyLatch.recordDecodeException(e);
            return null;
        }
    }

    /**
     * Synchronized with put and clearAll so the removed entry's bytes are subtracted once from the
     * total.
     */
    public static synchronized void invalidateRegion(String dimensionId, int regionX, int regionZ) {
        if (dimensionId == null || dimensionId.isBlank()) return;
        CacheEntry removed = cache.remove(dimensionId + "|" + regionX + "," + regionZ);
        if (removed != null) {
            totalEstimatedBytes.addAndGet(-removed.estimatedBytes);
        }
    }

    /**
     * Unlike getOrLoad, this skips the pressure guard, returns nothing, and leaves any region that
     * still has a live entry untouched. It catches Throwable, so no decode failure reaches the
     * caller.
     */
    public static void warmupFromBytes(String dimensionId, int regionX, int regionZ, byte[] bytes) {
        if (!SuperiorTreesConfig.isPhase3Active()) return;
        if (!SuperiorTreesConfig.treePlacerDetailedDetectionFastFoundEnabled.get()) return;
        if (Phase3SafetyLatch.isDisabledForSession()) return;
        if (dimensionId == null || dimensionId.isBlank()) return;
        long now = System.currentTimeMillis();
        long ttlMs = SuperiorTreesConfig.decodedRegionCacheTtlSeconds.get() * 1000L;
        long maxEntries = SuperiorTreesConfig.decodedRegionCacheMaxRegions.get();
        if (maxEntries > 0L && cache.size() > maxEntries) {
            clearAll();
        }
        String key = dimensionId + "|" + regionX + "," + regionZ;
        CacheEntry existing = cache.get(key);
        if (existing != null && existing.expiresAtMs > now) return;
        try {
            // A null array reaches decode as null, which yields an empty index cached at zero
            // bytes.
            ByteBuffer buf = bytes == null ? null : ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN);
            DetailedDetectionRegionIndex index = DetailedDetectionBinDecoder.decode(buf);
            long estimatedBytes = bytes == null ? 0L : bytes.length;
            put(key, index, now + ttlMs, estimatedBytes, SuperiorTreesConfig.decodedRegionCacheMaxBytes.get());
        } catch (Throwable t) {
            Phase3SafetyLatch.recordDecodeException(t);
        }
    }

    public static synchronized void clearAll() {
        cache.clear();
        totalEstimatedBytes.set(0);
    }

    public static int getEntryCount() {
        return cache.size();
    }

    public static long getEstimatedBytes() {
        return totalEstimatedBytes.get();
    }

    /**
     * Keeps totalEstimatedBytes equal to the sum of the stored estimates, taking back the replaced
     * entry's bytes first. A null index is never stored, and a single entry larger than the whole
     * budget is rejected; a maxBytes of zero or less means no byte limit.
     */
    private static synchronized void put(String key, DetailedDetectionRegionIndex index, long expiresAtMs, long estimatedBytes, long maxBytes) {
        if (index == null) return;
        if (maxBytes > 0L && estimatedBytes > maxBytes) return;

        CacheEntry previous = cache.put(key, new CacheEntry(index, expiresAtMs, estimatedBytes));
        if (previous != null) {
            totalEstimatedBytes.addAndGet(-previous.estimatedBytes);
        }
        totalEstimatedBytes.addAndGet(estimatedBytes);

        // Over budget, every other entry is evicted and only the new one is kept. Example: with
        // maxBytes 100, a total of 80 and a new entry of 30, the total reaches 110, so the cache
        // is cleared and restarts at 30.
        if (maxBytes > 0L && totalEstimatedBytes.get() > maxBytes) {
            clearAll();
            if (estimatedBytes <= maxBytes || maxBytes == 0L) {
                cache.put(key, new CacheEntry(index, expiresAtMs, estimatedBytes));
                totalEstimatedBytes.set(estimatedBytes);
            }
        }
    }

    /**
     * expiresAtMs is an absolute wall-clock time; estimatedBytes is exactly what was added to the
     * running total.
     */
    private record CacheEntry(DetailedDetectionRegionIndex index, long expiresAtMs, long estimatedBytes) {
    }
}

/*
 * Keeps decoded tree-location region indexes in a process-wide, time-limited map keyed by
 * dimension and region. getOrLoad serves live entries and, on a miss, asks the pressure guard and
 * then reads and decodes the region's binary file. All stores go through put, which tracks a
 * running byte estimate. The cache is cleared wholesale when the region count or byte budget is
 * exceeded.
 */
package com.valnera.superiortrees.worldgen.location;

import com.valnera.superiortrees.SuperiorTreesMod;
import com.valnera.superiortrees.config.SuperiorTreesConfig;
import com.valnera.superiortrees.worldgen.TanWorldGenRegionPressureGuard;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import tannyjung.tanshugetrees_core.FileManager;
import tannyjung.tanshugetrees_handcode.Handcode;

public final class TreeLocationRegionCache {
    private static final ConcurrentHashMap<String, CacheEntry> cache = new ConcurrentHashMap<>();
    private static final AtomicLong totalEstimatedBytes = new AtomicLong(0);

    private TreeLocationRegionCache() {
    }

    /**
     * Returns null when the fast path is off, inputs or the world data path are missing, or the
     * read or decode throws, so null means no index, not no trees.
     */
    public static TreeLocationRegionIndex getOrLoad(String dimensionId, int regionX, int regionZ) {
        if (!SuperiorTreesConfig.isPhase3Active()) return null;
        if (!SuperiorTreesConfig.treeLocationDistanceFastPathEnabled.get()) return null;
        if (dimensionId == null || dimensionId.isBlank()) return null;
        if (Handcode.path_world_data == null || Handcode.path_world_data.isBlank()) return null;

        long now = System.currentTimeMillis();
        // Expiry is strict: an entry whose expiresAtMs equals now is reloaded.
        long ttlMs = SuperiorTreesConfig.treeLocationRegionCacheTtlSeconds.get() * 1000L;
        long maxEntries = SuperiorTreesConfig.treeLocationRegionCacheMaxRegions.get();
        long maxBytes = SuperiorTreesConfig.treeLocationRegionCacheMaxBytes.get();

        String key = dimensionId + "|" + regionX + "," + regionZ;
        CacheEntry existing = cache.get(key);
        if (existing != null && existing.expiresAtMs > now) {
            return existing.index;
        }
        // Expired entries still count toward the size. With a limit of 64 and 64 regions held, any
        // miss clears everything before loading; zero or less disables the limit.
        if (maxEntries > 0L && cache.size() >= maxEntries) {
            clearAll();
        }

        // Quarantine check runs before the binary read, so quarantined regions are never loaded.
        TanWorldGenRegionPressureGuard.Assessment assessment = TanWorldGenRegionPressureGuard.assessRegion(
            TanWorldGenRegionPressureGuard.Kind.TREE_LOCATIONS, dimensionId, regionX, regionZ);
        if (assessment != null && assessment.decision() == TanWorldGenRegionPressureGuard.Decision.QUARANTINE) {
            TreeLocationRegionIndex index = TreeLocationRegionIndex.quarantined(assessment.sizeBytes());
            // The quarantined index is stored with zero bytes, so it never pushes the total over
            // budget.
            put(key, index, now + ttlMs, 0L, maxBytes);
            return index;
        }

        // The key and path share the same "regionX,regionZ" form, e.g. region 3,-2 reads
        // "3,-2.bin".
        String path = Handcode.path_world_data + "/world_gen/tree_locations/" + dimensionId + "/" + regionX + "," + regionZ + ".bin";
        try {
            ByteBuffer buf = FileManager.readBIN(path);
            // Measured before decode, which leaves the buffer position unchanged anyway; the
            // guard's size is preferred when one exists.
            long sourceBytes = assessment == null ? Math.max(0L, buf.remaining()) : assessment.sizeBytes();
            TreeLocationRegionIndex index = TreeLocationBinDecoder.decode(buf, sourceBytes);
            put(key, index, now + ttlMs, sourceBytes, maxBytes);
            return index;
        } catch (Exception e) {
            SuperiorTreesMod.LOGGER.debug("Failed to decode tree_locations region ({}): {}", key, path, e);
            return null;
        }
    }

    /**
     * Synchronized with put and clearAll so the byte total drops by exactly the removed entry's
     * estimate.
     */
    public static synchronized void invalidateRegion(String dimensionId, int regionX, int regionZ) {
        if (dimensionId == null || dimensionId.isBlank()) return;
        CacheEntry removed = cache.remove(dimensionId + "|" + regionX + "," + regionZ);
        if (removed != null) {
            totalEstimatedBytes.addAndGet(-removed.estimatedBytes);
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
     * Keeps totalEstimatedBytes equal to the sum of stored estimates, subtracting any replaced
     * entry first. A null index is never stored, an entry bigger than the whole budget is refused,
     * and maxBytes of zero or less means unlimited.
     */
    private static synchronized void put(String key, TreeLocationRegionIndex index, long expiresAtMs, long estimatedBytes, long maxBytes) {
        if (index == null) return;
        if (maxBytes > 0L && estimatedBytes > maxBytes) return;

        CacheEntry previous = cache.put(key, new CacheEntry(index, expiresAtMs, estimatedBytes));
        if (previous != null) {
            totalEstimatedBytes.addAndGet(-previous.estimatedBytes);
        }
        totalEstimatedBytes.addAndGet(estimatedBytes);

        // On overflow the cache keeps only the newest entry. Example: with a budget of 100,
        // entries totalling 90 and a new one of 20, the cache is cleared and the total restarts at
        // 20.
        if (maxBytes > 0L && totalEstimatedBytes.get() > maxBytes) {
            clearAll();
            if (estimatedBytes <= maxBytes || maxBytes == 0L) {
                cache.put(key, new CacheEntry(index, expiresAtMs, estimatedBytes));
                totalEstimatedBytes.set(estimatedBytes);
            }
        }
    }

    /**
     * estimatedBytes is the exact amount this entry added to the running total.
     */
    private record CacheEntry(TreeLocationRegionIndex index, long expiresAtMs, long estimatedBytes) {
    }
}

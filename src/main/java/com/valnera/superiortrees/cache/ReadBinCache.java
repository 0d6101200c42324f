/*
 * Serves world-gen .bin reads through a named shared cache. Keys combine the path, a generation
 * and a per-path epoch, so clears and invalidations take effect by changing keys instead of
 * removing entries. A read checks the region pressure guard first, then path eligibility;
 * oversized files go straight to disk, and everything else loads through QuantifiedBridge. Pending
 * write-behind appends for detailed_detection bins are added after the cached bytes, so readers
 * also see data that has not been flushed yet. A null result tells the caller to use its own read;
 * an empty buffer stands for a missing, quarantined or unloadable file.
 */
package com.valnera.superiortrees.cache;

import com.valnera.superiortrees.SuperiorTreesMod;
import com.valnera.superiortrees.config.SuperiorTreesConfig;
import com.valnera.superiortrees.quantified.QuantifiedBridge;
import com.valnera.superiortrees.worldgen.TanWorldGenRegionPressureGuard;
import com.valnera.superiortrees.worldgen.write.WriteBehindBinBuffer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Shared cache for readBIN() byte[] lookups.
 *
 * Returns read-only big-endian ByteBuffers over the cached byte[].
 */
public final class ReadBinCache {

    public static final String CACHE_NAME = "superior_trees_readbin_bytes";

    // In-memory invalidation epoch.
    private static final ConcurrentHashMap<String, Long> epochByNormalizedPath = new ConcurrentHashMap<>();
    // Bumped by clearAll and part of every key, so nothing cached before a clear is served after it.
    private static final AtomicLong generation = new AtomicLong();

    /**
     * Statistics exposed through the getters; each call of tryReadBinCached bumps at most one of
     * hits, misses, bypassTooLarge, bypassIneligible or hardQuarantineIntercepts.
     */
    private static final AtomicLong hits = new AtomicLong();
    private static final AtomicLong misses = new AtomicLong();
    private static final AtomicLong bypassTooLarge = new AtomicLong();
    private static final AtomicLong bypassIneligible = new AtomicLong();
    private static final AtomicLong invalidations = new AtomicLong();
    private static final AtomicLong prefetchScheduled = new AtomicLong();

    /**
     * Counts reads answered with an empty buffer because the guard quarantined the path.
     */
    private static final AtomicLong hardQuarantineIntercepts = new AtomicLong();

    private ReadBinCache() {}

    /**
     * Turns backslashes into '/', so the substring checks and cache keys match on any platform;
     * null becomes the empty string, which no eligibility rule accepts.
     */
    public static String normalizeKey(String path) {
        if (path == null) {
            return "";
        }
        return path.replace('\\', '/');
    }

    /**
     * Decides by folder: #regions files are never cached, place and detailed_detection bins follow
     * their own config switches, and every other path is ineligible. The #regions test comes
     * first, so a path that also contains one of the other folders is still refused.
     */
    public static boolean isEligibleNormalizedPath(String normalizedPath) {
        if (!SuperiorTreesConfig.readBinCacheEnabled.get()) {
            return false;
        }
        if (normalizedPath.contains("/world_gen/#regions/")) {
            return false;
        }
        if (normalizedPath.contains("/world_gen/place/")) {
            return SuperiorTreesConfig.cacheWorldGenPlace.get();
        }
        if (normalizedPath.contains("/world_gen/detailed_detection/")) {
            return SuperiorTreesConfig.cacheWorldGenDetailedDetection.get();
        }
        return false;
    }

    public static ByteBuffer tryReadBinCached(String originalPath) {
        String normalized = normalizeKey(originalPath);

        // Quarantined regions read as empty.
        TanWorldGenRegionPressureGuard.Assessment a = TanWorldGenRegionPressureGuard.assessPath(originalPath);
        // Checked before eligibility, so quarantine applies even when caching is off or the path
        // is ineligible.
        if (a != null && a.decision() == TanWorldGenRegionPressureGuard.Decision.QUARANTINE) {
            hardQuarantineIntercepts.incrementAndGet();
            return emptyBuffer();
        }

        // Null rather than empty, so the caller does its own read for paths this cache does not
        // handle.
        if (!isEligibleNormalizedPath(normalized)) {
            bypassIneligible.incrementAndGet();
            return null;
        }

        try {
            Path path = Path.of(originalPath);
            // A missing file counts as a miss, but detailed_detection data that exists only in the
            // write-behind buffer is still served on its own.
            if (!Files.isRegularFile(path)) {
                misses.incrementAndGet();
                byte[] overlay = getWriteBehindOverlayBytes(normalized);
                if (overlay != null && overlay.length > 0) {
                    return wrap(overlay);
                }
                return emptyBuffer();
            }

            long epoch = epochByNormalizedPath.getOrDefault(normalized, 0L);
            // Invalidation bumps the epoch, so the key changes from "a.bin|0|0" to "a.bin|0|1".
            // Older entries are never looked up again and are left to expire by TTL or max entries.
            String cacheKey = normalized + "|" + generation.get() + "|" + epoch;

            long size = Files.size(path);
            long maxFileBytes = SuperiorTreesConfig.readBinCacheMaxFileBytes.get();
            // A limit of 0 or less means no size limit. Files above the limit are read from disk
            // each time and never enter the cache, though pending appends are still added.
            if (maxFileBytes > 0 && size > maxFileBytes) {
                bypassTooLarge.incrementAndGet();
                byte[] bytes = Files.readAllBytes(path);
                return wrapWithOverlayIfPresent(normalized, bytes);
            }

            // Set by the loader, so a read that had to load from disk counts as a miss.
            boolean[] loaded = {false};
            // The TTL, entry cap and persistence flag are read from config on every call; the
            // loader wraps IO failures as unchecked so they reach the catch below.
            byte[] bytes = QuantifiedBridge.getCached(
                    CACHE_NAME,
                    cacheKey,
                    () -> {
                        loaded[0] = true;
                        try {
                            return Files.readAllBytes(path);
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    },
                    Duration.ofSeconds(SuperiorTreesConfig.readBinCacheTtlSeconds.get()),
                    SuperiorTreesConfig.readBinCacheMaxEntries.get(),
                    SuperiorTreesConfig.readBinCachePersistent.get()
            );

            // A null from the bridge is treated like a missing file.
            if (bytes == null) {
                misses.incrementAndGet();
                return emptyBuffer();
            }

            (loaded[0] ? misses : hits).incrementAndGet();
            return wrapWithOverlayIfPresent(normalized, bytes);
        } catch (Exception ex) {
            SuperiorTreesMod.LOGGER.debug("readBIN cache failed for path={}", originalPath, ex);
            // Let caller fall back to legacy path
            return null;
        }
    }

    /**
     * Alias of tryReadBinCached, with the same null and empty-buffer meanings.
     */
    public static ByteBuffer getOrLoad(String originalPath) {
        return tryReadBinCached(originalPath);
    }

    /**
     * Ineligible paths are never cached, so they get no epoch. For an eligible path the first call
     * stores 1 and each later call adds 1, which moves later reads to a new key.
     */
    public static void invalidatePath(String originalPath) {
        String normalized = normalizeKey(originalPath);
        if (!isEligibleNormalizedPath(normalized)) {
            return;
        }

        try {
            epochByNormalizedPath.merge(normalized, 1L, Long::sum);
            invalidations.incrementAndGet();
        } catch (Exception ex) {
            SuperiorTreesMod.LOGGER.debug("Failed to invalidate readBIN cache for key={}", normalized, ex);
        }
    }

    /**
     * Starts a new generation, so nothing cached before is served again, and resets every path to
     * epoch 0. The hit and miss counters are kept.
     */
    public static void clearAll() {
        generation.incrementAndGet();
        epochByNormalizedPath.clear();
    }

    /**
     * Best-effort prefetch. Populates the cache asynchronously if enabled and eligible.
     * Returns a future that completes once the read (or cache hit-load) finishes,
     * or null if nothing was scheduled.
     */
    public static CompletableFuture<byte[]> prefetchPath(String originalPath) {
        String normalized = normalizeKey(originalPath);

        // Runs the same quarantine, eligibility and size checks as a read, but returns null when
        // one fails or the file is missing, and changes no counters in those cases.
        TanWorldGenRegionPressureGuard.Assessment a = TanWorldGenRegionPressureGuard.assessPath(originalPath);
        if (a != null && a.decision() == TanWorldGenRegionPressureGuard.Decision.QUARANTINE) {
            return null;
        }

        if (!isEligibleNormalizedPath(normalized)) {
            return null;
        }
        if (!SuperiorTreesConfig.prefetchEnabled.get()) {
            return null;
        }

        try {
            Path path = Path.of(originalPath);
            if (!Files.isRegularFile(path)) {
                return null;
            }

            long size = Files.size(path);
            long maxFileBytes = SuperiorTreesConfig.readBinCacheMaxFileBytes.get();
            if (maxFileBytes > 0 && size > maxFileBytes) {
                return null;
            }

            // Built the same way as in tryReadBinCached, so a later read of this path in the same
            // generation and epoch can find the prefetched bytes.
            long epoch = epochByNormalizedPath.getOrDefault(normalized, 0L);
            String cacheKey = normalized + "|" + generation.get() + "|" + epoch;

            CompletableFuture<byte[]> future = QuantifiedBridge.getCachedAsync(
                    CACHE_NAME,
                    cacheKey,
                    () -> {
                        try {
                            return Files.readAllBytes(path);
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    },
                    Duration.ofSeconds(SuperiorTreesConfig.readBinCacheTtlSeconds.get()),
                    SuperiorTreesConfig.readBinCacheMaxEntries.get(),
                    SuperiorTreesConfig.readBinCachePersistent.get()
            );
            prefetchScheduled.incrementAndGet();
            // exceptionally returns a new stage that only logs; the caller gets the original
            // future, which still completes exceptionally when the load fails.
            future.exceptionally(t -> {
                SuperiorTreesMod.LOGGER.debug("Prefetch failed for key={}", normalized, t);
                return null;
            });
            return future;
        } catch (Exception ex) {
            SuperiorTreesMod.LOGGER.debug("Prefetch scheduling failed for path={}", originalPath, ex);
            return null;
        }
    }

    private static ByteBuffer emptyBuffer() {
        return wrap(new byte[0]);
    }

    /**
     * ByteBuffer.wrap shares the array, so the read-only view stops callers from writing into
     * bytes the cache still holds; big-endian is set explicitly for the callers' multi-byte reads.
     */
    private static ByteBuffer wrap(byte[] bytes) {
        return ByteBuffer.wrap(bytes).asReadOnlyBuffer().order(ByteOrder.BIG_ENDIAN);
    }

    /**
     * Appends pending write-behind bytes after the file bytes: a 10-byte file with 4 pending bytes
     * gives a 14-byte buffer, with the file at 0 to 9 and the pending bytes at 10 to 13. The
     * combined array is a fresh copy, so the cached array is left untouched.
     */
    private static ByteBuffer wrapWithOverlayIfPresent(String normalizedPath, byte[] baseBytes) {
        byte[] overlay = getWriteBehindOverlayBytes(normalizedPath);
        if (overlay == null || overlay.length == 0) {
            return wrap(baseBytes);
        }
        if (baseBytes == null || baseBytes.length == 0) {
            return wrap(overlay);
        }

        byte[] combined = new byte[baseBytes.length + overlay.length];
        System.arraycopy(baseBytes, 0, combined, 0, baseBytes.length);
        System.arraycopy(overlay, 0, combined, baseBytes.length, overlay.length);
        return wrap(combined);
    }

    /**
     * Returns null unless phase 4 and detailed-detection write-behind are both on; otherwise
     * returns a snapshot of the appends still waiting in the buffer for this path.
     */
    private static byte[] getWriteBehindOverlayBytes(String normalizedPath) {
        if (!SuperiorTreesConfig.isPhase4Active() || !SuperiorTreesConfig.writeBehindDetailedDetectionEnabled.get()) {
            return null;
        }

        // Only applies to detailed_detection bins.
        if (normalizedPath == null || !normalizedPath.contains("/world_gen/detailed_detection/")) {
            return null;
        }

        return WriteBehindBinBuffer.snapshotPendingAppendBytes(normalizedPath);
    }

    public static long getHits() {
        return hits.get();
    }

    public static long getMisses() {
        return misses.get();
    }

    public static long getBypassTooLarge() {
        return bypassTooLarge.get();
    }

    public static long getBypassIneligible() {
        return bypassIneligible.get();
    }

    public static long getInvalidations() {
        return invalidations.get();
    }

    public static long getPrefetchScheduled() {
        return prefetchScheduled.get();
    }

    public static long getHardQuarantineIntercepts() {
        return hardQuarantineIntercepts.get();
    }
}

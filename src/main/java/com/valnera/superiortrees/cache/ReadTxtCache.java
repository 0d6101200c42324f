/*
 * Serves readTXT line lookups through a named shared cache, but only for .txt files whose path
 * contains a configured allowlist token. Keys combine the normalized path, a generation bumped by
 * clearAll and a per-path epoch bumped by invalidatePath, so stale entries are skipped rather than
 * removed. Oversized files are read from disk on every call. A null result means the caller must
 * read the file itself.
 */
package com.valnera.superiortrees.cache;

import com.valnera.superiortrees.SuperiorTreesMod;
import com.valnera.superiortrees.config.SuperiorTreesConfig;
import com.valnera.superiortrees.quantified.QuantifiedBridge;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Shared cache for readTXT() line lookups.
 *
 * WARNING: returns cached String[] directly.
 * If caller needs to mutate, clone first.
 */
public final class ReadTxtCache {

    /**
     * Cache name shared by every readTXT lookup. Keys are the normalized path plus the generation
     * and the invalidation epoch.
     */
    public static final String CACHE_NAME = "superior_trees_readtxt_lines";

    // In-memory invalidation epoch.
    private static final ConcurrentHashMap<String, Long> epochByNormalizedPath = new ConcurrentHashMap<>();
    // Bumped by clearAll and part of every key, so nothing cached before a clear is served after it.
    private static final AtomicLong generation = new AtomicLong();

    /**
     * Statistics exposed through the getters; each tryReadTxtCached call bumps at most one of
     * hits, misses, bypassTooLarge or bypassIneligible.
     */
    private static final AtomicLong hits = new AtomicLong();
    private static final AtomicLong misses = new AtomicLong();
    private static final AtomicLong bypassTooLarge = new AtomicLong();
    private static final AtomicLong bypassIneligible = new AtomicLong();
    private static final AtomicLong invalidations = new AtomicLong();

    private ReadTxtCache() {}

    public static String normalizeKey(String path) {
        if (path == null) {
            return "";
        }
        return path.replace('\\', '/');
    }

    /**
     * Needs phase 3 and the readTXT switch on, a .txt suffix, and at least one non-blank allowlist
     * token found in the path. Blank tokens are skipped because every string contains the empty
     * string, which would admit every .txt file. Example: the token "/world_gen/" accepts
     * "C:\saves\w\world_gen\a.txt" once it is normalized to forward slashes.
     */
    public static boolean isEligibleNormalizedPath(String normalizedPath) {
        if (!SuperiorTreesConfig.isPhase3Active() || !SuperiorTreesConfig.readTxtCacheEnabled.get()) {
            return false;
        }
        if (!normalizedPath.endsWith(".txt")) {
            return false;
        }
        // Only cache when explicitly allowlisted by config.
        List<? extends String> allowlist = SuperiorTreesConfig.readTxtCacheAllowlistContains.get();
        if (allowlist == null || allowlist.isEmpty()) {
            return false;
        }
        for (String token : allowlist) {
            if (token != null && !token.isBlank() && normalizedPath.contains(token)) {
                return true;
            }
        }
        return false;
    }

    public static String[] tryReadTxtCached(String originalPath) {
        String normalized = normalizeKey(originalPath);
        if (!isEligibleNormalizedPath(normalized)) {
            bypassIneligible.incrementAndGet();
            return null;
        }

        try {
            Path path = Path.of(originalPath);
            // A missing file gives an empty array rather than null, so the caller does not fall
            // back to its own read.
            if (!Files.isRegularFile(path)) {
                misses.incrementAndGet();
                return new String[0];
            }

            long size = Files.size(path);
            long maxFileBytes = SuperiorTreesConfig.readTxtCacheMaxFileBytes.get();
            // A limit of 0 or less disables the size cap. Oversized files get a fresh array on
            // each call and are never cached.
            if (maxFileBytes > 0 && size > maxFileBytes) {
                bypassTooLarge.incrementAndGet();
                return Files.readAllLines(path, StandardCharsets.UTF_8).toArray(new String[0]);
            }

            long epoch = epochByNormalizedPath.getOrDefault(normalized, 0L);
            String cacheKey = normalized + "|" + generation.get() + "|" + epoch;

            // Set by the loader, so a read that had to load from disk counts as a miss.
            boolean[] loaded = {false};
            // Lines are decoded as UTF-8; the array stored in the cache is the same one handed to
            // every caller for this key.
            String[] lines = QuantifiedBridge.getCached(
                    CACHE_NAME,
                    cacheKey,
                    () -> {
                        loaded[0] = true;
                        try {
                            return Files.readAllLines(path, StandardCharsets.UTF_8).toArray(new String[0]);
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    },
                    Duration.ofSeconds(SuperiorTreesConfig.readTxtCacheTtlSeconds.get()),
                    SuperiorTreesConfig.readTxtCacheMaxEntries.get(),
                    SuperiorTreesConfig.readTxtCachePersistent.get()
            );

            // A null from the bridge counts as a miss and is answered with an empty array.
            if (lines == null) {
                misses.incrementAndGet();
                return new String[0];
            }

            (loaded[0] ? misses : hits).incrementAndGet();
            return lines;
        } catch (Exception ex) {
            SuperiorTreesMod.LOGGER.debug("readTXT cache failed for path={}", originalPath, ex);
            return null;
        }
    }

    /**
     * Alias of tryReadTxtCached, with the same return meanings.
     */
    public static String[] getOrLoad(String originalPath) {
        return tryReadTxtCached(originalPath);
    }

    /**
     * Paths that are ineligible at call time get no epoch. For an eligible path the first call
     * stores 1 and each later call adds 1, so the next read builds a new key and reloads.
     */
    public static void invalidatePath(String originalPath) {
        String normalized = normalizeKey(originalPath);
        if (!isEligibleNormalizedPath(normalized)) {
            return;
        }

        epochByNormalizedPath.merge(normalized, 1L, Long::sum);
        invalidations.incrementAndGet();
    }

    /**
     * Starts a new generation, so nothing cached before is served again, and resets every path to
     * epoch 0. The counters are kept.
     */
    public static void clearAll() {
        generation.incrementAndGet();
        epochByNormalizedPath.clear();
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
}

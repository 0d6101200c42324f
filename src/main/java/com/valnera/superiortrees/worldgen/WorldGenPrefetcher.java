/*
 * Reads world-gen region files ahead of time for regions next to the one a chunk is in. prefetch
 * runs only when several config flags are on and the chunk lies within the configured edge band of
 * its 32-chunk region. It then requests place and/or detailed_detection .bin files for the
 * surrounding regions through ReadBinCache.prefetchPath. A shared per-path cooldown map limits
 * repeat requests. When the further phase flags are active, decoding is chained onto each read's
 * future so PlaceRegionCache or DetailedDetectionRegionCache can be warmed asynchronously.
 */
package com.valnera.superiortrees.worldgen;

import com.valnera.superiortrees.cache.ReadBinCache;
import com.valnera.superiortrees.config.SuperiorTreesConfig;
import com.valnera.superiortrees.worldgen.detect.DetailedDetectionRegionCache;
import com.valnera.superiortrees.worldgen.place.PlaceRegionCache;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.world.level.ChunkPos;

import tannyjung.tanshugetrees_handcode.Handcode;

public final class WorldGenPrefetcher {
    private static final int REGION_SIZE_CHUNKS = 32;
    /**
     * Keyed by normalized file path; entries are only added or updated, so the map grows with each
     * distinct region path requested.
     */
    private static final ConcurrentHashMap<String, Long> lastPrefetchMsByKey = new ConcurrentHashMap<>();

    private WorldGenPrefetcher() {}

    public static void prefetch(String dimensionId, ChunkPos chunkPos) {
        if (!SuperiorTreesConfig.readBinCacheEnabled.get()) {
            return;
        }
        if (!SuperiorTreesConfig.prefetchEnabled.get()) {
            return;
        }
        if (Handcode.path_world_data == null || Handcode.path_world_data.isEmpty()) {
            return;
        }
        int edgeBand = SuperiorTreesConfig.prefetchEdgeBandChunks.get();
        if (edgeBand <= 0) {
            return;
        }

        // floorMod keeps the local index in 0..31 for negative values too, e.g. -1 gives 31.
        int localX = Math.floorMod(chunkPos.f_45578_, REGION_SIZE_CHUNKS);
        int localZ = Math.floorMod(chunkPos.f_45579_, REGION_SIZE_CHUNKS);
        // With edgeBand 2, local indexes 0, 1, 30 and 31 count as border; an edgeBand of 16 or
        // more makes every chunk count.
        boolean nearBorder = localX < edgeBand
                || localX >= REGION_SIZE_CHUNKS - edgeBand
                || localZ < edgeBand
                || localZ >= REGION_SIZE_CHUNKS - edgeBand;
        if (!nearBorder) {
            return;
        }

        // The arithmetic shift floors like floorMod, so -1 maps to region -1 and 33 to region 1.
        int rx = chunkPos.f_45578_ >> 5;
        int rz = chunkPos.f_45579_ >> 5;
        int radius = SuperiorTreesConfig.prefetchNeighborRadiusRegions.get();
        if (radius <= 0) {
            return;
        }

        long now = System.currentTimeMillis();
        // A cooldown of zero disables throttling, since the check at schedule time requires
        // cooldownMs > 0.
        long cooldownMs = SuperiorTreesConfig.prefetchCooldownSeconds.get() * 1000L;

        // A radius of 1 covers the 8 surrounding regions; the chunk's own region is skipped.
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                if (dx == 0 && dz == 0) {
                    continue;
                }
                int nrx = rx + dx;
                int nrz = rz + dz;
                if (SuperiorTreesConfig.cacheWorldGenPlace.get()) {
                    schedulePrefetch(PrefetchKind.PLACE, dimensionId, nrx, nrz, now, cooldownMs);
                }
                if (SuperiorTreesConfig.cacheWorldGenDetailedDetection.get()) {
                    schedulePrefetch(PrefetchKind.DETAILED_DETECTION, dimensionId, nrx, nrz, now, cooldownMs);
                }
            }
        }
    }

    private enum PrefetchKind {
        PLACE,
        DETAILED_DETECTION
    }

    private static void schedulePrefetch(
            PrefetchKind kind,
            String dimensionId,
            int regionX,
            int regionZ,
            long nowMs,
            long cooldownMs
    ) {
        String originalPath = kind == PrefetchKind.PLACE
                ? buildPlacePath(dimensionId, regionX, regionZ)
                : buildDetailedDetectionPath(dimensionId, regionX, regionZ);

        String key = ReadBinCache.normalizeKey(originalPath);
        AtomicBoolean shouldPrefetch = new AtomicBoolean(false);

        // compute is atomic per key, so concurrent callers for one path see each other's
        // timestamp; the AtomicBoolean carries the lambda's decision out. With a 30 s cooldown,
        // last 10,000 and now 25,000, the gap 15,000 is below 30,000, so the request is skipped
        // and the old timestamp kept.
        lastPrefetchMsByKey.compute(key, (k, last) -> {
            if (last != null && cooldownMs > 0 && (nowMs - last) < cooldownMs) {
                return last;
            }
            shouldPrefetch.set(true);
            return nowMs;
        });

        if (!shouldPrefetch.get()) {
            return;
        }

        CompletableFuture<byte[]> future = ReadBinCache.prefetchPath(originalPath);
        maybeScheduleDecodeWarmup(kind, dimensionId, regionX, regionZ, future);
    }

    private static String buildPlacePath(String dimensionId, int regionX, int regionZ) {
        return Handcode.path_world_data + "/world_gen/place/" + dimensionId + "/" + regionX + "," + regionZ + ".bin";
    }

    private static String buildDetailedDetectionPath(String dimensionId, int regionX, int regionZ) {
        return Handcode.path_world_data + "/world_gen/detailed_detection/" + dimensionId + "/" + regionX + "," + regionZ + ".bin";
    }

    private static void maybeScheduleDecodeWarmup(
            PrefetchKind kind,
            String dimensionId,
            int regionX,
            int regionZ,
            CompletableFuture<byte[]> future
    ) {
        // A null future gets no warmup.
        if (future == null) {
            return;
        }
        if (!SuperiorTreesConfig.isPhase4Active()) {
            return;
        }
        if (!SuperiorTreesConfig.asyncDecodeWarmupEnabled.get()) {
            return;
        }
        if (!SuperiorTreesConfig.isPhase3Active()) {
            return;
        }
        if (!SuperiorTreesConfig.lazyDictionaryDecodeEnabled.get()) {
            return;
        }

        // Runs on the default async executor once bytes arrive; if the future completes
        // exceptionally this callback does not run.
        future.thenAcceptAsync(bytes -> {
            if (bytes == null) {
                return;
            }
            try {
                if (kind == PrefetchKind.PLACE) {
                    PlaceRegionCache.warmupFromBytes(dimensionId, regionX, regionZ, bytes);
                } else {
                    DetailedDetectionRegionCache.warmupFromBytes(dimensionId, regionX, regionZ, bytes);
                }
            } catch (Throwable ignored) {
                // warmup is best-effort; failures are ignored
            }
        });
    }
}

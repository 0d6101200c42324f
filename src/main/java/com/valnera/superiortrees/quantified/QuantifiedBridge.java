package com.valnera.superiortrees.quantified;

import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * Named in-memory caches for file reads. Each cache name has its own map; an entry expires after
 * its TTL, and the whole map is cleared once it grows past maxEntries.
 *
 * <p>{@code persistent} asks for a cache kept on disk by the optional Quantified companion mod;
 * without that mod it has no effect and every cache stays in memory.
 */
public final class QuantifiedBridge {
    private static final ConcurrentHashMap<String, ConcurrentHashMap<String, CacheEntry>> caches = new ConcurrentHashMap<>();

    private QuantifiedBridge() {
    }

    /**
     * Returns the cached value, or loads, stores and returns it. A RuntimeException from the loader
     * reaches the caller; a null value is returned but not stored.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getCached(String cacheName, String key, Supplier<T> loader, Duration ttl, long maxEntries, boolean persistent) {
        ConcurrentHashMap<String, CacheEntry> cache = caches.computeIfAbsent(cacheName, ignored -> new ConcurrentHashMap<>());
        long now = System.currentTimeMillis();
        CacheEntry entry = cache.get(key);
        if (entry != null && entry.expiresAtMs > now) {
            return (T) entry.value;
        }
        T value = loader.get();
        if (value != null) {
            if (maxEntries > 0 && cache.size() > maxEntries) {
                cache.clear();
            }
            cache.put(key, new CacheEntry(value, now + ttl.toMillis()));
        }
        return value;
    }

    /**
     * Same as getCached, run off the calling thread. A loader failure completes the future
     * exceptionally.
     */
    public static <T> CompletableFuture<T> getCachedAsync(String cacheName, String key, Supplier<T> loader, Duration ttl, long maxEntries, boolean persistent) {
        return CompletableFuture.supplyAsync(() -> getCached(cacheName, key, loader, ttl, maxEntries, persistent));
    }

    private record CacheEntry(Object value, long expiresAtMs) {
    }
}

/*
 * Caches, with an expiry time, whether a chunk rectangle checked at a given detection size
 * contains surface structures, keyed on the dimension, both corner chunks and the size. A null
 * from the getter means unknown or expired, so the caller computes the answer and stores it with
 * putHasSurfaceStructures.
 */
package com.valnera.superiortrees.worldgen;

import com.valnera.superiortrees.config.SuperiorTreesConfig;

import java.util.concurrent.ConcurrentHashMap;

public final class StructurePresenceCache {
	private static final ConcurrentHashMap<Key, CacheEntry> cache = new ConcurrentHashMap<>();

	private StructurePresenceCache() {
	}

	public static Boolean getCachedHasSurfaceStructures(
			String dimensionId,
			int fromChunkX,
			int fromChunkZ,
			int toChunkX,
			int toChunkZ,
			int detectionSize
	) {
		if (dimensionId == null || dimensionId.isBlank()) {
			return null;
		}

		long now = System.currentTimeMillis();
		CacheEntry entry = cache.get(new Key(dimensionId, fromChunkX, fromChunkZ, toChunkX, toChunkZ, detectionSize));
		if (entry == null) {
			return null;
		}

		// Expired entries are removed only when read.
		if (entry.expiresAtMs <= now) {
			cache.remove(entry.key);
			return null;
		}

		return entry.hasSurfaceStructures;
	}

	public static void putHasSurfaceStructures(
			String dimensionId,
			int fromChunkX,
			int fromChunkZ,
			int toChunkX,
			int toChunkZ,
			int detectionSize,
			boolean hasSurfaceStructures
	) {
		if (dimensionId == null || dimensionId.isBlank()) {
			return;
		}

		long maxEntries = SuperiorTreesConfig.structurePresenceCacheMaxEntries.get();
		// Once the size passes the cap every entry is dropped, not just the oldest; a cap of zero
		// or less leaves it unbounded.
		if (maxEntries > 0 && cache.size() > maxEntries) {
			cache.clear();
		}

		// TTL seconds become milliseconds, so 30 gives 30000; with 0 the expiry equals the put
		// time, so the next read already treats the entry as expired.
		long ttlMs = SuperiorTreesConfig.structurePresenceCacheTtlSeconds.get() * 1000L;
		long expiresAtMs = System.currentTimeMillis() + ttlMs;
		Key key = new Key(dimensionId, fromChunkX, fromChunkZ, toChunkX, toChunkZ, detectionSize);
		cache.put(key, new CacheEntry(key, expiresAtMs, hasSurfaceStructures));
	}

	public static void clearAll() {
		cache.clear();
	}

	public record Key(String dimensionId, int fromChunkX, int fromChunkZ, int toChunkX, int toChunkZ, int detectionSize) {
	}

	private record CacheEntry(Key key, long expiresAtMs, boolean hasSurfaceStructures) {
	}
}

/*
 * Remembers, per dimension, which region coordinates have been marked, storing each as a
 * RegionKey-packed long in a concurrent map for that dimension. A null or blank dimension is never
 * stored and always reads as unmarked.
 */
package com.valnera.superiortrees.worldgen;

import com.valnera.superiortrees.config.SuperiorTreesConfig;

import java.util.concurrent.ConcurrentHashMap;

public final class RegionMarkerCache {
	private static final ConcurrentHashMap<String, ConcurrentHashMap<Long, Boolean>> markedByDimension = new ConcurrentHashMap<>();

	private RegionMarkerCache() {
	}

	public static boolean isKnownMarked(String dimensionId, int rx, int rz) {
		if (dimensionId == null || dimensionId.isBlank()) {
			return false;
		}

		ConcurrentHashMap<Long, Boolean> marked = markedByDimension.get(dimensionId);
		if (marked == null) {
			return false;
		}

		return marked.containsKey(RegionKey.pack(rx, rz));
	}

	public static void markKnown(String dimensionId, int rx, int rz) {
		if (dimensionId == null || dimensionId.isBlank()) {
			return;
		}

		ConcurrentHashMap<Long, Boolean> marked = markedByDimension.computeIfAbsent(dimensionId, ignored -> new ConcurrentHashMap<>());
		long maxEntries = SuperiorTreesConfig.treeLocationMarkerCacheMaxEntries.get();
		// The size check runs before the insert, so with a cap of 100 the map grows to 101 and the
		// next mark clears it, leaving one entry; a cap of zero or less means no limit.
		if (maxEntries > 0 && marked.size() > maxEntries) {
			marked.clear();
		}
		marked.put(RegionKey.pack(rx, rz), Boolean.TRUE);
	}

	public static void invalidateRegion(String dimensionId, int rx, int rz) {
		if (dimensionId == null || dimensionId.isBlank()) {
			return;
		}

		ConcurrentHashMap<Long, Boolean> marked = markedByDimension.get(dimensionId);
		if (marked == null) {
			return;
		}

		marked.remove(RegionKey.pack(rx, rz));
		if (marked.isEmpty()) {
			// Drops the dimension only while it still maps to this same inner map instance.
			markedByDimension.remove(dimensionId, marked);
		}
	}

	public static void clearAll() {
		markedByDimension.clear();
	}
}

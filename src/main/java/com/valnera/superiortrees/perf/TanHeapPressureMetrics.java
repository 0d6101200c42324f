/*
 * Writes one throttled info line that summarizes readBIN cache counters, entry and byte estimates
 * for three region caches, and the pressure guard's region and quarantine counts. maybeLog
 * throttles through a shared last-log timestamp, so callers may invoke it often and still get at
 * most one line per configured interval. The values are read at log time and never reset here.
 * reset clears the timestamp, so the next eligible call logs at once.
 */
package com.valnera.superiortrees.perf;

import com.valnera.superiortrees.SuperiorTreesMod;
import com.valnera.superiortrees.cache.ReadBinCache;
import com.valnera.superiortrees.config.SuperiorTreesConfig;
import com.valnera.superiortrees.worldgen.TanWorldGenRegionPressureGuard;
import com.valnera.superiortrees.worldgen.detect.DetailedDetectionRegionCache;
import com.valnera.superiortrees.worldgen.location.TreeLocationRegionCache;
import com.valnera.superiortrees.worldgen.place.PlaceRegionCache;

import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.server.MinecraftServer;

/**
 * Periodic heap-pressure summary of cache and quarantine counters.
 */
public final class TanHeapPressureMetrics {
	/**
	 * Wall-clock ms of the last line written; 0 means nothing has been logged yet, which lets the
	 * first eligible call through whatever the interval.
	 */
	private static final AtomicLong lastLogMs = new AtomicLong(0L);

	private TanHeapPressureMetrics() {}

	public static void reset() {
		lastLogMs.set(0L);
	}

	public static void maybeLog(MinecraftServer server) {
		if (server == null) {
			return;
		}
		if (!SuperiorTreesConfig.heapPressureDebugLogging.get()) {
			return;
		}
		// Converts seconds to ms, for example 30 gives 30000; a zero or negative setting disables
		// logging.
		long intervalMs = SuperiorTreesConfig.heapPressureLogSeconds.get() * 1000L;
		if (intervalMs <= 0L) {
			return;
		}
		long now = System.currentTimeMillis();
		long last = lastLogMs.get();
		if (last != 0L && now - last < intervalMs) {
			return;
		}
		// Only the thread whose compare-and-set wins writes the line; a concurrent caller that
		// read the same last value fails here and skips, so no line is duplicated.
		if (!lastLogMs.compareAndSet(last, now)) {
			return;
		}
		SuperiorTreesMod.LOGGER.info("Tan heap pressure ({}s): readBIN hits={}, misses={}, tooLarge={}, ineligible={}, hardQuarantineIntercepts={}, invalidations={}, prefetchScheduled={}; caches place={} entries/{} bytes, dd={} entries/{} bytes, treeLocations={} entries/{} bytes; pressure softWarnRegions={}, hardQuarantineRegions={}, activeQuarantines={}",
				SuperiorTreesConfig.heapPressureLogSeconds.get(),
				ReadBinCache.getHits(), ReadBinCache.getMisses(), ReadBinCache.getBypassTooLarge(), ReadBinCache.getBypassIneligible(),
				ReadBinCache.getHardQuarantineIntercepts(), ReadBinCache.getInvalidations(), ReadBinCache.getPrefetchScheduled(),
				PlaceRegionCache.getEntryCount(), PlaceRegionCache.getEstimatedBytes(),
				DetailedDetectionRegionCache.getEntryCount(), DetailedDetectionRegionCache.getEstimatedBytes(),
				TreeLocationRegionCache.getEntryCount(), TreeLocationRegionCache.getEstimatedBytes(),
				TanWorldGenRegionPressureGuard.getSoftWarnRegions(), TanWorldGenRegionPressureGuard.getHardQuarantineRegions(),
				TanWorldGenRegionPressureGuard.getQuarantinedRegionCount());
	}
}

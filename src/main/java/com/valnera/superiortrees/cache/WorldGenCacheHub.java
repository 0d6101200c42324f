/*
 * Drops cached and indexed world-generation state, either for one changed file, for one region, or
 * all at once. invalidatePath first clears the exact path from the binary and text read caches. It
 * then normalizes the path with ReadBinCache.normalizeKey and lets PlaceSettingsIndex drop any
 * preset overrides tied to it. Finally it tests the path against four directory markers, and each
 * match yields a dimension and region coordinates that are passed to the matching region cache.
 * clearAll empties every read cache, region cache and settings index.
 */
package com.valnera.superiortrees.cache;

import com.valnera.superiortrees.SuperiorTreesMod;
import com.valnera.superiortrees.worldgen.RegionMarkerCache;
import com.valnera.superiortrees.worldgen.StructurePresenceCache;
import com.valnera.superiortrees.worldgen.detect.DetailedDetectionRegionCache;
import com.valnera.superiortrees.worldgen.location.TreeLocationRegionCache;
import com.valnera.superiortrees.worldgen.place.PlaceRegionCache;
import com.valnera.superiortrees.worldgen.settings.PlaceSettingsIndex;
import com.valnera.superiortrees.worldgen.settings.TreeSettingsIndex;
import com.valnera.superiortrees.worldgen.settings.WorldGenSettingsIndex;

/**
 * Central hub for WorldGen-related caches and in-memory indices.
 * <p>
 * Clears cached/derived state for files under {@code /world_gen/}.
 */
public final class WorldGenCacheHub {
    /**
     * Each marker is searched for inside the normalized path, and the path segment directly after
     * it is taken as the dimension id.
     */
    private static final String PLACE_MARKER = "/world_gen/place/";
    private static final String DD_MARKER = "/world_gen/detailed_detection/";
    private static final String TREE_LOCATIONS_MARKER = "/world_gen/tree_locations/";
    private static final String REGIONS_MARKER = "/world_gen/#regions/";

    private WorldGenCacheHub() {
    }

    public static void invalidatePath(String path) {
        // Null or blank paths return before any cache is touched, so no cache is asked to drop an
        // empty key.
        if (path == null || path.isBlank()) {
            return;
        }

        ReadBinCache.invalidatePath(path);
        ReadTxtCache.invalidatePath(path);

        // Region parsing runs on the normalized key, so marker matching depends on that form using
        // forward slashes like the markers do.
        String p = ReadBinCache.normalizeKey(path);

        // If a preset settings file changed, remove its indexed overrides.
        PlaceSettingsIndex.invalidateFromPresetSettingsPath(p);

        // Marker cache invalidation (#regions)
        RegionRef markerRef = tryParseRegionRef(p, REGIONS_MARKER);
        if (markerRef != null) {
            RegionMarkerCache.invalidateRegion(markerRef.dimensionId, markerRef.rx, markerRef.rz);
        }

        // Place region cache invalidation
        RegionRef placeRef = tryParseRegionRef(p, PLACE_MARKER);
        if (placeRef != null) {
            PlaceRegionCache.invalidateRegion(placeRef.dimensionId, placeRef.rx, placeRef.rz);
        }

        // Detailed detection region cache invalidation
        RegionRef ddRef = tryParseRegionRef(p, DD_MARKER);
        if (ddRef != null) {
            DetailedDetectionRegionCache.invalidateRegion(ddRef.dimensionId, ddRef.rx, ddRef.rz);
        }

        // Every marker is checked independently, so a path that contains more than one marker
        // invalidates each matching cache.
        RegionRef treeLocationRef = tryParseRegionRef(p, TREE_LOCATIONS_MARKER);
        if (treeLocationRef != null) {
            TreeLocationRegionCache.invalidateRegion(treeLocationRef.dimensionId, treeLocationRef.rx, treeLocationRef.rz);
        }
    }

    /**
     * Unlike invalidatePath, this leaves RegionMarkerCache and both read caches untouched and only
     * drops the three region caches for these coordinates.
     */
    public static void invalidateRegion(String dimensionId, int rx, int rz) {
        PlaceRegionCache.invalidateRegion(dimensionId, rx, rz);
        DetailedDetectionRegionCache.invalidateRegion(dimensionId, rx, rz);
        TreeLocationRegionCache.invalidateRegion(dimensionId, rx, rz);
    }

    public static void clearAll() {
        // The read caches are cleared inside try blocks, so a failure there is only logged at
        // debug level and the region caches and settings indices below are still cleared.
        try {
            ReadBinCache.clearAll();
        } catch (Throwable t) {
            SuperiorTreesMod.LOGGER.debug("Failed to clear ReadBinCache", t);
        }

        try {
            ReadTxtCache.clearAll();
        } catch (Throwable t) {
            SuperiorTreesMod.LOGGER.debug("Failed to clear ReadTxtCache", t);
        }

        PlaceRegionCache.clearAll();
        DetailedDetectionRegionCache.clearAll();
        TreeLocationRegionCache.clearAll();
        RegionMarkerCache.clearAll();
        StructurePresenceCache.clearAll();

        // Settings caches
        WorldGenSettingsIndex.clearAll();
        TreeSettingsIndex.clearAll();
        PlaceSettingsIndex.clearAll();
    }

    /**
     * Example: "…/world_gen/place/overworld/3,-2.bin" with PLACE_MARKER gives dimension
     * "overworld", rx 3, rz -2. The dimension is the first segment after the marker, while the
     * coordinates come from the last segment. Null is returned for a missing marker, no slash
     * after the dimension, an empty file name, a non-.bin file, no comma, or unparseable numbers.
     */
    private static RegionRef tryParseRegionRef(String normalizedPath, String marker) {
        int markerIdx = normalizedPath.indexOf(marker);
        if (markerIdx < 0) {
            return null;
        }

        int dimStart = markerIdx + marker.length();
        int dimEnd = normalizedPath.indexOf('/', dimStart);
        if (dimEnd < 0) {
            return null;
        }

        String dimensionId = normalizedPath.substring(dimStart, dimEnd);
        int fileStart = normalizedPath.lastIndexOf('/');
        if (fileStart < 0 || fileStart + 1 >= normalizedPath.length()) {
            return null;
        }
        String filename = normalizedPath.substring(fileStart + 1);
        if (!filename.endsWith(".bin")) {
            return null;
        }

        // Drops the four-character ".bin" suffix and splits at the first comma, so "1,2,3.bin"
        // fails on parsing "2,3" and yields null.
        String coords = filename.substring(0, filename.length() - 4);
        int comma = coords.indexOf(',');
        if (comma < 0) {
            return null;
        }

        try {
            int rx = Integer.parseInt(coords.substring(0, comma));
            int rz = Integer.parseInt(coords.substring(comma + 1));
            return new RegionRef(dimensionId, rx, rz);
        } catch (Exception ignored) {
            return null;
        }
    }

    private record RegionRef(String dimensionId, int rx, int rz) {
    }
}

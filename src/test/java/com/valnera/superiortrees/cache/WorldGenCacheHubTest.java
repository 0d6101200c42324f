/*
 * Checks that a file path passed to the hub invalidates only the cache matching the path's folder
 * (place, detailed_detection, tree_locations or #regions) and its region coordinates. Every cache
 * is filled for region 3,-2 first. Then the paths are invalidated one kind at a time, and identity
 * checks tell a kept entry from a reloaded one.
 */
package com.valnera.superiortrees.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valnera.superiortrees.GameFixture;
import com.valnera.superiortrees.worldgen.RegionMarkerCache;
import com.valnera.superiortrees.worldgen.detect.DetailedDetectionRegionCache;
import com.valnera.superiortrees.worldgen.detect.DetailedDetectionRegionIndex;
import com.valnera.superiortrees.worldgen.location.TreeLocationRegionCache;
import com.valnera.superiortrees.worldgen.location.TreeLocationRegionIndex;
import com.valnera.superiortrees.worldgen.place.PlaceRegionCache;
import com.valnera.superiortrees.worldgen.place.PlaceRegionIndex;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import tannyjung.tanshugetrees_handcode.Handcode;

class WorldGenCacheHubTest {
    @TempDir
    Path tempDir;

    @Test
    void invalidatingAPathReachesTheCacheOfItsKindAlone() {
        GameFixture.newGame(tempDir);
        // Separators are switched to backslashes, so the hub has to match folder and region in
        // Windows-style paths too.
        String base = Handcode.path_world_data.replace('/', '\\') + "\\world_gen\\";
        PlaceRegionIndex place = PlaceRegionCache.getOrLoad("minecraft-overworld", 3, -2);
        DetailedDetectionRegionIndex detection = DetailedDetectionRegionCache.getOrLoad("minecraft-overworld", 3, -2);
        TreeLocationRegionIndex location = TreeLocationRegionCache.getOrLoad("minecraft-overworld", 3, -2);
        RegionMarkerCache.markKnown("minecraft-overworld", 3, -2);

        WorldGenCacheHub.invalidatePath(base + "place\\minecraft-overworld\\3,-2.bin");
        // A new instance means the place entry was evicted and rebuilt. The same detection
        // instance means the place path left that cache alone.
        assertNotSame(place, PlaceRegionCache.getOrLoad("minecraft-overworld", 3, -2));
        assertSame(detection, DetailedDetectionRegionCache.getOrLoad("minecraft-overworld", 3, -2));
        WorldGenCacheHub.invalidatePath(base + "detailed_detection\\minecraft-overworld\\3,-2.bin");
        assertNotSame(detection, DetailedDetectionRegionCache.getOrLoad("minecraft-overworld", 3, -2));
        // Region 3,-3 differs from 3,-2 only in z, and the cached 3,-2 entry survives it.
        WorldGenCacheHub.invalidatePath(base + "tree_locations\\minecraft-overworld\\3,-3.bin");
        assertSame(location, TreeLocationRegionCache.getOrLoad("minecraft-overworld", 3, -2));
        WorldGenCacheHub.invalidatePath(base + "tree_locations\\minecraft-overworld\\3,-2.bin");
        assertNotSame(location, TreeLocationRegionCache.getOrLoad("minecraft-overworld", 3, -2));
        // The marker survives the place, detection and tree-location invalidations, and only the
        // #regions path clears it.
        assertTrue(RegionMarkerCache.isKnownMarked("minecraft-overworld", 3, -2));
        WorldGenCacheHub.invalidatePath(base + "#regions\\minecraft-overworld\\3,-2.bin");
        assertFalse(RegionMarkerCache.isKnownMarked("minecraft-overworld", 3, -2));
        // Each of the three caches holds just its reloaded 3,-2 entry after eviction, so the
        // counts add up to 3 and no evicted entry lingers beside the new one.
        assertEquals(3, PlaceRegionCache.getEntryCount() + DetailedDetectionRegionCache.getEntryCount() + TreeLocationRegionCache.getEntryCount());
    }
}

/*
 * Exercises the decoded region caches for place, detailed detection and tree location files by
 * writing raw .bin files under the world data folder and then loading them through each cache's
 * getOrLoad. Each test starts from a new game in its own temporary folder, and setUp turns
 * readBinCacheEnabled off before any load. The tests cover time-to-live expiry, the entry-count
 * and byte budgets, and the quarantine of files that reach their hard size limit.
 */
package com.valnera.superiortrees.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valnera.superiortrees.GameFixture;
import com.valnera.superiortrees.config.SuperiorTreesConfig;
import com.valnera.superiortrees.worldgen.detect.DetailedDetectionRegionCache;
import com.valnera.superiortrees.worldgen.detect.DetailedDetectionRegionIndex;
import com.valnera.superiortrees.worldgen.location.TreeLocationRegionCache;
import com.valnera.superiortrees.worldgen.location.TreeLocationRegionIndex;
import com.valnera.superiortrees.worldgen.place.PlaceRegionCache;
import com.valnera.superiortrees.worldgen.place.PlaceRegionIndex;
import com.valnera.superiortrees.worldgen.write.DetailedDetectionRecordEncoder;
import com.valnera.superiortrees.worldgen.write.PlaceRecordEncoder;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import tannyjung.tanshugetrees_handcode.Handcode;

class RegionCacheTest {
    private static final String DIM = "minecraft-overworld";

    @TempDir
    Path tempDir;

    @BeforeEach
    void setUp() {
        GameFixture.newGame(tempDir);
        SuperiorTreesConfig.readBinCacheEnabled.set(false);
    }

    /**
     * Writes a region file at world_gen/<kind>/<DIM>/<rx>,0.bin, so region z is always 0. For
     * example, kind place with rx 2 gives place/minecraft-overworld/2,0.bin. Parent folders are
     * created first because Files.write does not create them.
     */
    private static void write(String kind, int rx, byte[] bytes) throws Exception {
        Path file = Path.of(Handcode.path_world_data, "world_gen", kind, DIM, rx + ",0.bin");
        Files.createDirectories(file.getParent());
        Files.write(file, bytes);
    }

    /**
     * Encodes one place record in which only centerX varies; every other argument is fixed.
     */
    private static byte[] place(int centerX) {
        return PlaceRecordEncoder.encode(0, 0, 0, 0, (short) 1, (short) 1, centerX, 0, 0, false, 0, (short) 1, 0);
    }

    @Test
    void entriesAreServedUntilTheyExpire() throws Exception {
        write("place", 0, place(1));
        PlaceRegionIndex first = PlaceRegionCache.getOrLoad(DIM, 0, 0);
        // The file is emptied after the first load, so getting the same instance back shows that
        // the second call came from the cache and not from disk.
        write("place", 0, new byte[0]);
        assertSame(first, PlaceRegionCache.getOrLoad(DIM, 0, 0));

        // With a time-to-live of zero seconds, an entry is already expired when it is next read,
        // so two loads in a row give distinct objects.
        SuperiorTreesConfig.decodedRegionCacheTtlSeconds.set(0L);
        // Invalidating drops the index cached from the first load, so the next load reads the
        // now-empty file. That is why the expiring index has zero records.
        PlaceRegionCache.invalidateRegion(DIM, 0, 0);
        PlaceRegionIndex expiring = PlaceRegionCache.getOrLoad(DIM, 0, 0);
        assertNotSame(expiring, PlaceRegionCache.getOrLoad(DIM, 0, 0));
        assertEquals(0, expiring.getRecordCount());
    }

    @Test
    void goingPastTheEntryOrByteBudgetClearsTheCache() throws Exception {
        SuperiorTreesConfig.decodedRegionCacheMaxRegions.set(1L);
        // Each pass writes and loads a different region, so the cache goes past its cap of one
        // entry and must be cut back to a single entry.
        for (int rx = 0; rx < 3; rx++) {
            write("detailed_detection", rx, DetailedDetectionRecordEncoder.encode(true, rx, 64, 0, 0));
            DetailedDetectionRegionCache.getOrLoad(DIM, rx, 0);
        }
        assertEquals(1, DetailedDetectionRegionCache.getEntryCount(), "two entries were past the cap of one");

        SuperiorTreesConfig.decodedRegionCacheMaxRegions.set(512L);
        // Lifts the entry cap and sets a 20-byte budget. clearAll starts this half of the test
        // from empty, so the first half's entry does not count.
        SuperiorTreesConfig.decodedRegionCacheMaxBytes.set(20L);
        DetailedDetectionRegionCache.clearAll();
        // Region 5 holds 30 zero bytes, which is more than the whole budget on its own.
        write("detailed_detection", 5, new byte[30]);
        // Regions 0 and 1 still hold the one-record files from the loop, which the test expects to
        // count as 15 bytes each. 15 + 15 = 30 goes past 20, so only region 1 remains.
        DetailedDetectionRegionCache.getOrLoad(DIM, 0, 0);
        DetailedDetectionRegionCache.getOrLoad(DIM, 1, 0);
        assertEquals(1, DetailedDetectionRegionCache.getEntryCount(), "15 + 15 bytes are past 20: only the newest stays");
        assertEquals(15, DetailedDetectionRegionCache.getEstimatedBytes());
        // Loading the 30-byte region 5 cannot fit in 20 bytes. The total stays at 15, which shows
        // that region 5 was not added and region 1 was kept.
        DetailedDetectionRegionCache.getOrLoad(DIM, 5, 0);
        assertEquals(15, DetailedDetectionRegionCache.getEstimatedBytes(), "an entry larger than the budget is not kept");
    }

    @Test
    void aQuarantinedRegionIsAnEmptyIndexThatConflictsEverywhere() throws Exception {
        // Sets a 10-byte hard limit for both kinds. The tree_locations file is exactly 10 bytes,
        // so the limit applies at equality.
        SuperiorTreesConfig.treeLocationsRegionHardQuarantineBytes.set(10L);
        SuperiorTreesConfig.detailedDetectionRegionHardQuarantineBytes.set(10L);
        write("tree_locations", 0, new byte[10]);
        // One encoded detection record is 15 bytes (the write-behind test flushes 15 for one
        // record), which is past the 10-byte limit.
        write("detailed_detection", 0, DetailedDetectionRecordEncoder.encode(true, 1, 64, 0, 0));

        TreeLocationRegionIndex locations = TreeLocationRegionCache.getOrLoad(DIM, 0, 0);
        assertTrue(locations.isQuarantined());
        // A quarantined location index reports a conflict for any query, even at far-off
        // coordinates.
        assertTrue(locations.containsConflict((short) 1, 99999, 99999, 1));
        DetailedDetectionRegionIndex detections = DetailedDetectionRegionCache.getOrLoad(DIM, 0, 0);
        assertTrue(detections.isQuarantined());
        assertEquals(0, detections.size());
        // Region 1 has no file, so it is not quarantined.
        assertFalse(TreeLocationRegionCache.getOrLoad(DIM, 1, 0).isQuarantined());
    }
}

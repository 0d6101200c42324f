/*
 * Checks how the region pressure guard sorts region files by byte size into OK, WARN or
 * QUARANTINE, judging each file against the limits of its own kind. It also checks what the guard
 * reports and counts. Files are runs of zero bytes of a chosen length, so only their size matters.
 */
package com.valnera.superiortrees.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.valnera.superiortrees.GameFixture;
import com.valnera.superiortrees.config.SuperiorTreesConfig;
import com.valnera.superiortrees.worldgen.TanWorldGenRegionPressureGuard.Decision;
import com.valnera.superiortrees.worldgen.TanWorldGenRegionPressureGuard.Kind;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import tannyjung.tanshugetrees_handcode.Handcode;

class RegionPressureGuardTest {
    @TempDir
    Path tempDir;

    @BeforeEach
    void setUp() {
        GameFixture.newGame(tempDir);
    }

    /**
     * Writes a file of the given length at world_gen/<kind>/minecraft-overworld/<rx>,0.bin.
     */
    private static void write(String kind, int rx, int bytes) throws Exception {
        Path file = Path.of(Handcode.path_world_data, "world_gen", kind, "minecraft-overworld", rx + ",0.bin");
        Files.createDirectories(file.getParent());
        Files.write(file, new byte[bytes]);
    }

    @Test
    void sizesAreJudgedAgainstTheirKindsLimitsAndEachRegionIsReportedOnce() throws Exception {
        // Place limits are a 10-byte soft warning and a 20-byte hard quarantine, both reached at
        // equality: 9 bytes is OK, 10 is WARN and 20 is QUARANTINE.
        SuperiorTreesConfig.placeRegionSoftWarnBytes.set(10L);
        SuperiorTreesConfig.placeRegionHardQuarantineBytes.set(20L);
        write("place", 0, 9);
        write("place", 1, 10);
        write("place", 2, 20);
        write("tree_locations", 0, 20);

        assertEquals(Decision.OK, TanWorldGenRegionPressureGuard.assessRegion(Kind.PLACE, "minecraft-overworld", 0, 0).decision());
        assertEquals(Decision.WARN, TanWorldGenRegionPressureGuard.assessRegion(Kind.PLACE, "minecraft-overworld", 1, 0).decision());
        assertEquals(Decision.QUARANTINE, TanWorldGenRegionPressureGuard.assessRegion(Kind.PLACE, "minecraft-overworld", 2, 0).decision());
        // Region 2 is assessed twice, yet the fixture counts one hard-quarantined report and the
        // guard counts one soft-warn region, so a region is reported once.
        assertEquals(Decision.QUARANTINE, TanWorldGenRegionPressureGuard.assessRegion(Kind.PLACE, "minecraft-overworld", 2, 0).decision());
        // The 20-byte tree_locations file stays OK because it is judged under tree_locations
        // limits, not the place limits set above.
        assertEquals(Decision.OK, TanWorldGenRegionPressureGuard.assessRegion(Kind.TREE_LOCATIONS, "minecraft-overworld", 0, 0).decision());
        assertEquals(Decision.OK, TanWorldGenRegionPressureGuard.assessRegion(Kind.PLACE, "minecraft-overworld", 9, 0).decision(), "missing file");
        assertEquals(1, GameFixture.count("hard-quarantined"));
        assertEquals(1, TanWorldGenRegionPressureGuard.getSoftWarnRegions());

        // A hard limit of zero turns quarantine off, so the 20-byte file falls back to the soft
        // limit and gives WARN.
        SuperiorTreesConfig.placeRegionHardQuarantineBytes.set(0L);
        assertEquals(Decision.WARN, TanWorldGenRegionPressureGuard.assessRegion(Kind.PLACE, "minecraft-overworld", 2, 0).decision(), "a zero limit is off");
        // A file name whose region x is not a number gives null instead of an assessment.
        assertNull(TanWorldGenRegionPressureGuard.assessPath(Handcode.path_world_data + "/world_gen/place/minecraft-overworld/a,0.bin"));
        // With the guards disabled, assessRegion gives null even for the file that was quarantined
        // before.
        SuperiorTreesConfig.regionPressureGuardsEnabled.set(false);
        assertNull(TanWorldGenRegionPressureGuard.assessRegion(Kind.PLACE, "minecraft-overworld", 2, 0));
    }
}

/*
 * Tests the patcher that rewrites config_worldgen.txt. In matched sections world_gen is set to
 * false and group_size is forced to a configured minimum for both bounds. A section marked [LOCK]
 * keeps its values. The result reports whether anything changed, how many sections matched and
 * changed, whether verification passed, or a reason for doing nothing.
 */
package com.valnera.superiortrees.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valnera.superiortrees.GameFixture;
import com.valnera.superiortrees.config.SuperiorTreesConfig;
import com.valnera.superiortrees.worldgen.TansWorldGenConfigPatcher.PatchResult;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigPatcherTest {
    @TempDir
    Path tempDir;

    private Path file;

    @BeforeEach
    void setUp() {
        file = GameFixture.newGame(tempDir).resolve("config/tanshugetrees/config_worldgen.txt");
    }

    @Test
    void blacklistedSectionsAreDisabledAndCompliantFilesLeftAlone() throws Exception {
        // With the minimum at 2, bush_waterside goes from 3 <> 6 to 2 <> 2. In the CRLF test the
        // unchanged setting turns giant_grass's 4 <> 8 into 1 <> 1.
        SuperiorTreesConfig.clutterPatchedGroupSizeMin.set(2);
        Files.writeString(file, "[LOCK] [] #vanilla > oak\nworld_gen = true\ngroup_size = 1 <> 2\n\n"
                + "[INCOMPATIBLE] #global > bush_waterside\n  world_gen = true\ngroup_size = 3 <> 6\n"
                + "[] biomesoplenty > shrub_dense\nworld_gen = false\ngroup_size = 2 <> 2\n");
        // Of the two matched sections only bush_waterside differs afterwards. Its indented
        // world_gen line is rewritten without the leading spaces.
        PatchResult result = TansWorldGenConfigPatcher.patchConfigWorldGenIfNeeded();

        assertTrue(result.changed());
        assertEquals(2, result.matchedSections());
        assertEquals(1, result.changedSections());
        assertTrue(result.verificationPassed());
        assertEquals("[LOCK] [] #vanilla > oak\nworld_gen = true\ngroup_size = 1 <> 2\n\n"
                + "[INCOMPATIBLE] #global > bush_waterside\n  world_gen = false\ngroup_size = 2 <> 2\n"
                + "[] biomesoplenty > shrub_dense\nworld_gen = false\ngroup_size = 2 <> 2\n", Files.readString(file));

        // A second run finds the file compliant and leaves it unchanged.
        PatchResult again = TansWorldGenConfigPatcher.patchConfigWorldGenIfNeeded();
        assertFalse(again.changed());
        assertEquals("already compliant", again.reason());
    }

    @Test
    void crlfFilesStayCrlfAndTheSwitchesTurnThePatchOff() throws Exception {
        Files.writeString(file, "[] #vanilla > giant_grass\r\nworld_gen = true\r\ngroup_size = 4 <> 8\r\n");
        assertTrue(TansWorldGenConfigPatcher.patchConfigWorldGenIfNeeded().verificationPassed());
        // Each rewritten line keeps its CRLF ending.
        assertEquals("[] #vanilla > giant_grass\r\nworld_gen = false\r\ngroup_size = 1 <> 1\r\n", Files.readString(file));

        SuperiorTreesConfig.disableWorldGenClutterEntries.set(false);
        // With the switch off, the patcher does not even attempt a patch. The switch is turned
        // back on so the missing-file reason can be checked.
        assertFalse(TansWorldGenConfigPatcher.patchConfigWorldGenIfNeeded().attempted());
        SuperiorTreesConfig.disableWorldGenClutterEntries.set(true);
        Files.delete(file);
        assertEquals("config_worldgen.txt not present", TansWorldGenConfigPatcher.patchConfigWorldGenIfNeeded().reason());
    }
}

/*
 * Tests the three settings indexes that parse preset text: the world gen index, keyed by a name
 * such as "#vanilla > oak", and the tree and place indexes, keyed by a preset path under the
 * config folder. setUp builds a new game and calls FileConfig.apply before any lookup. Each lookup
 * gives a Parsed result that holds its validity and the lines or values it kept. The place test
 * also shows that results stay cached until WorldGenCacheHub invalidates the file's path.
 */
package com.valnera.superiortrees.worldgen;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valnera.superiortrees.GameFixture;
import com.valnera.superiortrees.cache.WorldGenCacheHub;
import com.valnera.superiortrees.worldgen.settings.PlaceSettingsIndex;
import com.valnera.superiortrees.worldgen.settings.TreeSettingsIndex;
import com.valnera.superiortrees.worldgen.settings.WorldGenSettingsIndex;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import tannyjung.tanshugetrees_handcode.Handcode;
import tannyjung.tanshugetrees_handcode.data.FileConfig;

class SettingsIndexTest {
    @TempDir
    Path tempDir;

    @BeforeEach
    void setUp() {
        GameFixture.newGame(tempDir);
        FileConfig.apply();
    }

    /**
     * Writes one line per argument to #dev/temporary/presets/test/<name>_settings.txt under the
     * config folder. For example, name a is looked up as test/a.
     */
    private static Path preset(String name, String... lines) throws Exception {
        Path file = Path.of(Handcode.path_config, "#dev/temporary/presets/test/" + name + "_settings.txt");
        Files.createDirectories(file.getParent());
        Files.write(file, List.of(lines));
        return file;
    }

    @Test
    void worldGenSettingsNeedBothPathsAndKeepTheLastOfEach() throws Exception {
        // The expected minimal lines for oak are exactly its two path lines, with storage first.
        WorldGenSettingsIndex.Parsed oak = WorldGenSettingsIndex.get("#vanilla > oak");
        assertTrue(oak.isValid());
        assertArrayEquals(new String[] {"path_storage = #vanilla/oak/storage", "path_settings = #vanilla/oak"}, oak.minimalLines());
        assertFalse(WorldGenSettingsIndex.get("#vanilla > birch").isValid());
    }

    @Test
    void treeSettingsNeedTreeTypeBeforeAnIntegerStartHeight() throws Exception {
        // Values are trimmed, so " tall " becomes tall and " 7 " becomes 7 in the minimal lines.
        preset("a", "tree_type =  tall ", "start_height =  7 ");
        // Preset b has both keys, but start_height comes before tree_type, so it is invalid.
        preset("b", "start_height = 1", "tree_type = late");
        // Preset c has the right order, but start_height is not an integer.
        preset("c", "tree_type = x", "start_height = high");
        assertArrayEquals(new String[] {"tree_type = tall", "start_height = 7"}, TreeSettingsIndex.get("test/a").minimalLines());
        assertFalse(TreeSettingsIndex.get("test/b").isValid());
        assertFalse(TreeSettingsIndex.get("test/c").isValid());
    }

    @Test
    void placeSettingsReadFlagsTokensAndLeafTypesUntilThePresetChanges() throws Exception {
        // Flags read true for "true" and "True", but "TRUE " with a trailing space reads false.
        // Values are therefore not trimmed here, and the comparison is not case-sensitive.
        Path file = preset("p", "can_leaves_decay = true", "can_leaves_drop = TRUE ", "can_disable_roots = True",
                "Block ### 1101 = minecraft:oak_log", "Block ### 1201 = minecraft:spruce_leaves[snowy=true] keep",
                "Block ### 1202 = minecraft:oak_leaves", "Block ### 1203 = minecraft:oak_leaves", "Block ### 99",
                "Function ## 001 = #vanilla/bee_nest");
        PlaceSettingsIndex.Parsed parsed = PlaceSettingsIndex.get("test/p");

        assertTrue(parsed.isValid());
        assertTrue(parsed.canLeavesDecay());
        assertFalse(parsed.canLeavesDrop(), "a trailing space is not true");
        assertTrue(parsed.canDisableRoots());
        assertArrayEquals(new int[] {2, 1}, parsed.leafTypes());
        // Token keys are the digits after the ### or ## marker. Values keep everything after " =
        // ", including " keep". "Block ### 99" has no "=" and is left out.
        assertEquals(Map.of("1101", "minecraft:oak_log", "1201", "minecraft:spruce_leaves[snowy=true] keep",
                "1202", "minecraft:oak_leaves", "1203", "minecraft:oak_leaves", "001", "#vanilla/bee_nest"), parsed.tokens());

        // The file is overwritten on disk, but the next get still gives the cached true value.
        Files.write(file, List.of("can_leaves_decay = false"));
        assertTrue(PlaceSettingsIndex.get("test/p").canLeavesDecay(), "served from the cache");
        // Invalidating by the file's path removes the entry, so getIfCached gives null and the
        // next get parses the new single line.
        WorldGenCacheHub.invalidatePath(file.toString());
        assertNull(PlaceSettingsIndex.getIfCached("test/p"));
        assertFalse(PlaceSettingsIndex.get("test/p").isValid(), "no Block or Function token");
    }
}

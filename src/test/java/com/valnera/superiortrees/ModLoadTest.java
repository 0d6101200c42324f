/*
 * Checks the mod's common config file across a load, an edit and reloads: the file is written with
 * phase3Enabled = true on first load, an edit made on disk with a newer timestamp switches phase 3
 * off on reload, and the profile line is logged as the test expects.
 */
package com.valnera.superiortrees;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valnera.superiortrees.config.SuperiorTreesConfig;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Server;

class ModLoadTest {
    @TempDir
    Path tempDir;

    @Test
    void configIsWrittenOnFirstLoadReadAfterAndReloadedWhenEdited() throws Exception {
        Path game = GameFixture.newGame(tempDir);
        Path toml = game.resolve("config/superior_trees-common.toml");
        Server.loadMods(game);
        assertTrue(Files.readString(toml).contains("phase3Enabled = true"));
        // Counted in SEEN rather than LOG, which newGame clears, so this expects the load banner
        // once over every line captured so far.
        assertEquals(1, GameFixture.SEEN.stream().filter(l -> l.equals("Superior Trees loaded (tanshugetrees=1.20.1-standin, quantified=unknown)")).count());
        assertTrue(GameFixture.LOG.stream().anyMatch(l -> l.contains("Config profile: phase3=true")));

        Files.writeString(toml, Files.readString(toml).replace("phase3Enabled = true", "phase3Enabled = false"));
        // The timestamp is moved five seconds ahead so the reload sees the file as changed even
        // when the write lands within the filesystem's timestamp granularity.
        Files.setLastModifiedTime(toml, java.nio.file.attribute.FileTime.fromMillis(System.currentTimeMillis() + 5000));
        Server.reloadChangedConfigs();
        assertFalse(SuperiorTreesConfig.isPhase3Active());
        assertTrue(GameFixture.LOG.stream().anyMatch(l -> l.contains("Config profile: phase3=false")));
        // A second reload and a further load follow with no edit; the legacy/off profile line must
        // still appear exactly once.
        Server.reloadChangedConfigs();
        Server.loadMods(game);
        assertEquals(1, GameFixture.count("Using legacy/off profile"));
        // Put back explicitly because the edit left phase 3 switched off in the live config
        // values.
        GameFixture.resetConfig();
    }
}

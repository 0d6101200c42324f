/*
 * Tests the read caches for world-gen binary files and config text files, each test starting from
 * a fresh game in a temporary directory. Binary reads are served only for some world-gen folders;
 * the first bytes read are returned until the path is invalidated, and pending write-behind bytes
 * are appended. Text reads are cached for allowlisted files. A null result means the cache
 * declined and the caller must read the file itself. That happens for paths outside the allowlist
 * and for content the loader cannot decode.
 */
package com.valnera.superiortrees.cache;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.valnera.superiortrees.GameFixture;
import com.valnera.superiortrees.config.SuperiorTreesConfig;
import com.valnera.superiortrees.worldgen.write.WriteBehindBinBuffer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import tannyjung.tanshugetrees_handcode.Handcode;

class FileReadCacheTest {
    @TempDir
    Path tempDir;

    @BeforeEach
    void setUp() {
        GameFixture.newGame(tempDir);
    }

    @Test
    void readBinServesEligibleFilesFromTheCacheUntilInvalidated() throws Exception {
        Path place = Path.of(Handcode.path_world_data, "world_gen/place/minecraft-overworld/0,0.bin");
        Files.createDirectories(place.getParent());
        Files.write(place, new byte[] {1, 2});
        // The #regions and tree_locations folders are not eligible, so both reads return null even
        // though the place file beside them is served.
        assertNull(ReadBinCache.tryReadBinCached(Handcode.path_world_data + "/world_gen/#regions/minecraft-overworld/0,0.bin"));
        assertNull(ReadBinCache.tryReadBinCached(Handcode.path_world_data + "/world_gen/tree_locations/minecraft-overworld/0,0.bin"));

        assertArrayEquals(new byte[] {1, 2}, GameFixture.bytes(ReadBinCache.tryReadBinCached(place.toString())));
        // The file changes on disk, yet the next read still returns {1, 2} and the hit counter
        // rises by exactly one, which shows the bytes came from the cache and not the disk.
        Files.write(place, new byte[] {3});
        long hits = ReadBinCache.getHits();
        assertArrayEquals(new byte[] {1, 2}, GameFixture.bytes(ReadBinCache.tryReadBinCached(place.toString())));
        assertEquals(hits + 1, ReadBinCache.getHits());
        ReadBinCache.invalidatePath(place.toString());
        assertArrayEquals(new byte[] {3}, GameFixture.bytes(ReadBinCache.tryReadBinCached(place.toString())));

        // With the place switch off, even an eligible, already cached place file is no longer
        // served.
        SuperiorTreesConfig.cacheWorldGenPlace.set(false);
        assertNull(ReadBinCache.tryReadBinCached(place.toString()));
    }

    @Test
    void readBinAppendsPendingWriteBehindBytes() throws Exception {
        String path = Handcode.path_world_data + "/world_gen/detailed_detection/minecraft-overworld/0,0.bin";
        WriteBehindBinBuffer.tryBufferDetailedDetectionAppend(path, path, new byte[] {9});
        // With no file on disk, the result is just the pending {9}. Once {7, 8} is written, the
        // pending bytes follow the file bytes, giving {7, 8, 9}.
        assertArrayEquals(new byte[] {9}, GameFixture.bytes(ReadBinCache.tryReadBinCached(path)), "no file yet");
        Files.createDirectories(Path.of(path).getParent());
        Files.write(Path.of(path), new byte[] {7, 8});
        assertArrayEquals(new byte[] {7, 8, 9}, GameFixture.bytes(ReadBinCache.tryReadBinCached(path)));
    }

    @Test
    void readTxtCachesAllowlistedFilesAndFallsBackWhenTheLoaderThrows() throws Exception {
        // Nothing writes this preset before the read, so the fixture's new game must supply it.
        Path settings = Path.of(Handcode.path_config, "#dev/temporary/presets/#vanilla/oak_settings.txt");
        String[] lines = ReadTxtCache.tryReadTxtCached(settings.toString());
        assertEquals("tree_type = deciduous", lines[0]);
        Files.write(settings, List.of("changed"));
        assertArrayEquals(lines, ReadTxtCache.tryReadTxtCached(settings.toString()));
        ReadTxtCache.invalidatePath(settings.toString());
        assertArrayEquals(new String[] {"changed"}, ReadTxtCache.tryReadTxtCached(settings.toString()));
        // The entry reloaded after the invalidation is dropped as well, and the next read again
        // reflects the disk.
        ReadTxtCache.clearAll();
        assertArrayEquals(new String[] {"changed"}, ReadTxtCache.tryReadTxtCached(settings.toString()), "a clear after an invalidation serves no older entry");

        assertNull(ReadTxtCache.tryReadTxtCached(tempDir.resolve("other/notes.txt").toString()), "not allowlisted");
        Files.write(settings, new byte[] {(byte) 0xC3, (byte) 0x28});
        // Invalidating first forces a reload of the undecodable bytes, and the cache answers null
        // instead of throwing.
        ReadTxtCache.invalidatePath(settings.toString());
        assertNull(ReadTxtCache.tryReadTxtCached(settings.toString()), "malformed UTF-8: the caller reads it itself");
    }
}

/*
 * Tests the buffer that holds detailed detection appends in memory and appends them to their
 * region files when flushed. Each test starts a new game and targets region -1,2 of
 * minecraft-overworld. The tests cover reading a pending record before it reaches disk, keeping
 * bytes across a failed flush, and the byte budget that makes an append flush first or be refused.
 */
package com.valnera.superiortrees.worldgen;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valnera.superiortrees.GameFixture;
import com.valnera.superiortrees.config.SuperiorTreesConfig;
import com.valnera.superiortrees.worldgen.detect.DetailedDetectionRecord;
import com.valnera.superiortrees.worldgen.write.DetailedDetectionRecordEncoder;
import com.valnera.superiortrees.worldgen.write.WriteBehindBinBuffer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import tannyjung.tanshugetrees_handcode.Handcode;

class WriteBehindBinBufferTest {
    @TempDir
    Path tempDir;

    private String path;

    @BeforeEach
    void setUp() {
        GameFixture.newGame(tempDir);
        // The file name gives region x -1 and z 2; the pending-record lookup below passes the same
        // pair.
        path = Handcode.path_world_data + "/world_gen/detailed_detection/minecraft-overworld/-1,2.bin";
    }

    @Test
    void appendsAreBufferedWithTheirRecordsUntilFlushedToDisk() throws Exception {
        byte[] record = DetailedDetectionRecordEncoder.encode(true, -10, 66, 40, 7);
        assertTrue(WriteBehindBinBuffer.tryBufferDetailedDetectionAppend(path, path, record));
        // The record is found by dimension, region -1,2 and its own x and z (-10 and 40) while the
        // file does not yet exist.
        assertEquals(new DetailedDetectionRecord(true, -10, 66, 40, 7),
                WriteBehindBinBuffer.getPendingDetailedDetectionRecord("minecraft-overworld", -1, 2, -10, 40));
        assertFalse(Files.exists(Path.of(path)));

        // flushAllBlocking returns the bytes it wrote: 15 for one encoded record. Afterwards
        // nothing is pending and the buffered total is zero.
        assertEquals(15, WriteBehindBinBuffer.flushAllBlocking());
        assertArrayEquals(record, Files.readAllBytes(Path.of(path)));
        assertNull(WriteBehindBinBuffer.getPendingDetailedDetectionRecord("minecraft-overworld", -1, 2, -10, 40));
        assertEquals(0, WriteBehindBinBuffer.getTotalBufferedBytes());
    }

    @Test
    void aFailedFlushKeepsTheBytesInOrderForTheNextFlush() throws Exception {
        Files.createDirectories(Path.of(Handcode.path_world_data, "world_gen/detailed_detection"));
        // A plain file sits where the dimension folder should be, so the region file cannot be
        // created and the flush writes 0 bytes.
        Files.write(Path.of(Handcode.path_world_data, "world_gen/detailed_detection/minecraft-overworld"), new byte[0]);
        WriteBehindBinBuffer.tryBufferDetailedDetectionAppend(path, path, new byte[] {1, 2});
        assertEquals(0, WriteBehindBinBuffer.flushAllBlocking());
        // The failed bytes stay buffered and a later append joins them: 2 + 1 = 3 bytes.
        WriteBehindBinBuffer.tryBufferDetailedDetectionAppend(path, path, new byte[] {3});
        assertEquals(3, WriteBehindBinBuffer.getTotalBufferedBytes());

        // Removing the blocking file lets the next flush write all 3 bytes in the order they were
        // appended.
        Files.delete(Path.of(Handcode.path_world_data, "world_gen/detailed_detection/minecraft-overworld"));
        assertEquals(3, WriteBehindBinBuffer.flushAllBlocking());
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(Path.of(path)));
    }

    @Test
    void appendsPastTheByteBudgetAreRefusedAfterAFlush() throws Exception {
        // With a 4-byte budget, 3 bytes fit. Adding 2 more would make 5, so the buffer flushes the
        // first 3 to disk and then accepts the 2.
        SuperiorTreesConfig.writeBehindMaxBufferedBytes.set(4L);
        assertTrue(WriteBehindBinBuffer.tryBufferDetailedDetectionAppend(path, path, new byte[] {1, 2, 3}));
        assertTrue(WriteBehindBinBuffer.tryBufferDetailedDetectionAppend(path, path, new byte[] {4, 5}), "the flush made room");
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(Path.of(path)));
        // Five bytes are past the 4-byte budget even after a flush, so this append is refused.
        assertFalse(WriteBehindBinBuffer.tryBufferDetailedDetectionAppend(path, path, new byte[] {1, 2, 3, 4, 5}));
        String unparsable = path.replace("-1,2", "a,b");
        // Region coordinates that are not integers cannot be parsed from the name, and the append
        // is refused.
        assertFalse(WriteBehindBinBuffer.tryBufferDetailedDetectionAppend(unparsable, unparsable, new byte[] {1}));
    }
}

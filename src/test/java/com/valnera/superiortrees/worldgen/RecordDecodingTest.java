/*
 * Tests decoding of place, detailed detection and tree location records produced by the matching
 * encoders, and the typed-line format of BinLineEncoder. Place records are indexed by chunk,
 * detection records by position, and tree locations are queried for conflicts. A final test pins
 * the byte layout and the input rules of the line encoder.
 */
package com.valnera.superiortrees.worldgen;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valnera.superiortrees.GameFixture;
import com.valnera.superiortrees.worldgen.detect.DetailedDetectionBinDecoder;
import com.valnera.superiortrees.worldgen.detect.DetailedDetectionRecord;
import com.valnera.superiortrees.worldgen.detect.DetailedDetectionRegionIndex;
import com.valnera.superiortrees.worldgen.location.TreeLocationBinDecoder;
import com.valnera.superiortrees.worldgen.location.TreeLocationRegionIndex;
import com.valnera.superiortrees.worldgen.place.PlaceBinDecoder;
import com.valnera.superiortrees.worldgen.place.PlaceRecord;
import com.valnera.superiortrees.worldgen.place.PlaceRegionIndex;
import com.valnera.superiortrees.worldgen.write.BinLineEncoder;
import com.valnera.superiortrees.worldgen.write.DetailedDetectionRecordEncoder;
import com.valnera.superiortrees.worldgen.write.PlaceRecordEncoder;

import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import tannyjung.tanshugetrees_handcode.systems.Cache;

class RecordDecodingTest {
    @TempDir
    Path tempDir;

    @BeforeEach
    void setUp() {
        GameFixture.newGame(tempDir);
    }

    /**
     * The buffer is sized to all parts plus five zero bytes and flipped, so decoding starts at
     * position 0 and must stop cleanly with padding left.
     */
    private static ByteBuffer concat(byte[]... parts) {
        ByteBuffer buf = ByteBuffer.allocate(java.util.Arrays.stream(parts).mapToInt(p -> p.length).sum() + 5);
        for (byte[] part : parts) {
            buf.put(part);
        }
        buf.put(new byte[5]).flip();
        return buf;
    }

    @Test
    void placeRecordsDecodeAndIndexTheChunksOfTheirRegion() {
        // The dictionary gives ids as numeric strings, which are parsed to the short codes the
        // encoder takes.
        short oak = Short.parseShort(Cache.getDictionary("#vanilla > oak", false));
        short grass = Short.parseShort(Cache.getDictionary("minecraft:grass_block", false));
        byte[] spanning = PlaceRecordEncoder.encode(30, 2, 33, 3, oak, oak, 500, 40, 3, true, -2, grass, 250);
        byte[] outside = PlaceRecordEncoder.encode(40, 0, 41, 1, oak, oak, 650, 10, 0, false, 0, grass, 0);
        PlaceRegionIndex index = PlaceBinDecoder.decode(0, 0, concat(spanning, outside));

        assertEquals(2, index.getRecordCount());
        // Chunk 31,3 lists the first record, but chunk 32,3 lists nothing: the index is clipped to
        // region 0,0 even where a record reaches past it.
        assertArrayEquals(new int[] {0}, index.recordIndicesForChunk(31, 3));
        assertArrayEquals(new int[0], index.recordIndicesForChunk(32, 3), "clipped to the region");
        PlaceRecord record = index.recordAt(0);
        assertEquals("#vanilla > oak", record.id());
        assertEquals("minecraft:grass_block", record.groundBlock());
        assertEquals(500, record.centerPosX());
        assertEquals(3, record.rotation());
        assertTrue(record.mirrored());
        assertEquals(-2, record.startHeightOffset());
        assertEquals(250, record.deadTreeLevel());
    }

    @Test
    void detailedDetectionRecordsDecodeKeepingTheFirstPerPosition() {
        // The duplicate shares position -5,9 and is dropped. The first record is kept, and the
        // size stays 2.
        byte[] first = DetailedDetectionRecordEncoder.encode(true, -5, 70, 9, 210);
        byte[] duplicate = DetailedDetectionRecordEncoder.encode(false, -5, 0, 9, 0);
        // Typed lines build a third record equal to an encoded one: false, then 7 and -300 as the
        // position.
        byte[] fromLines = BinLineEncoder.encode(List.of("lfalse", "i7", "i0", "i-300", "s0"));
        DetailedDetectionRegionIndex index = DetailedDetectionBinDecoder.decode(concat(first, duplicate, fromLines));

        assertEquals(2, index.size());
        assertEquals(new DetailedDetectionRecord(true, -5, 70, 9, 210), index.get(-5, 9));
        assertFalse(index.get(7, -300).pass());
        // Swapping the coordinates finds nothing, so lookups depend on their order.
        assertNull(index.get(9, -5));
    }

    @Test
    void treeLocationRecordsDecodeAndConflictByTheSquareRule() {
        // Two locations are decoded: id 3 at 100,-40 and id 4 at 0,0.
        TreeLocationRegionIndex index = TreeLocationBinDecoder.decode(
                ByteBuffer.wrap(BinLineEncoder.encode(List.of("s3", "i100", "i-40", "s4", "i0", "i0"))), 20);

        assertEquals(2, index.size());
        // 104 is 4 from 100 and -37 is 3 from -40, both within 4, so this conflicts. At 105 the x
        // distance is 5, which is outside.
        assertTrue(index.containsConflict((short) 3, 104, -37, 4), "same id within 4 on both axes");
        assertFalse(index.containsConflict((short) 3, 105, -40, 4), "same id 5 away");
        assertFalse(index.containsConflict((short) 9, 101, -40, 4), "other id nearby");
        // Id 9 conflicts with id 4 at 0,0 even with a distance of 1, because the spot is shared.
        assertTrue(index.containsConflict((short) 9, 0, 0, 1), "any id at the same spot");
    }

    @Test
    void binLinesEncodeBigEndianAndRejectUnknownPrefixes() {
        // b-1 gives FF. s70000 keeps the low 16 bits big-endian: 70000 is 0x11170, giving 11 70.
        // i256 gives 00 00 01 00. lTRUE gives 1, so the case of the word does not matter, while l1
        // gives 0.
        assertArrayEquals(new byte[] {(byte) 0xFF, 0x11, 0x70, 0, 0, 1, 0, 1, 0}, BinLineEncoder.encode(List.of("b-1", "s70000", "i256", "lTRUE", "l1")));
        assertThrows(IllegalArgumentException.class, () -> BinLineEncoder.encode(List.of("i1", "x2")));
        // An explicit plus sign is refused, raising NumberFormatException.
        assertThrows(NumberFormatException.class, () -> BinLineEncoder.encode(List.of("i+1")));
    }
}

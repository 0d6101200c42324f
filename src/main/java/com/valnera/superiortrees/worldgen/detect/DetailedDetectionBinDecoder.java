/*
 * Turns a buffer of fixed 15-byte records into a region index keyed by each record's center X and
 * Z. Each record is read as one flag byte, three ints for the center position and a short for the
 * dead-tree level. They are read big-endian through a read-only view, so the caller's buffer
 * position is left where it was.
 */
package com.valnera.superiortrees.worldgen.detect;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.nio.ByteBuffer;

public final class DetailedDetectionBinDecoder {
    private static final int RECORD_SIZE_BYTES = 15;

    private DetailedDetectionBinDecoder() {
    }

    public static DetailedDetectionRegionIndex decode(ByteBuffer detailedDetectionBuffer) {
        if (detailedDetectionBuffer == null) return DetailedDetectionRegionIndex.empty();
        ByteBuffer buf = detailedDetectionBuffer.asReadOnlyBuffer();
        if (buf.remaining() <= 0) return DetailedDetectionRegionIndex.empty();

        // Capacity is sized from the expected record count, e.g. 150 bytes gives room for 10, with
        // a floor of 4.
        Long2ObjectOpenHashMap<DetailedDetectionRecord> records = new Long2ObjectOpenHashMap<>(Math.max(4, buf.remaining() / RECORD_SIZE_BYTES));
        // Trailing bytes fewer than a whole record are ignored.
        while (buf.remaining() >= RECORD_SIZE_BYTES) {
            // Only a byte of exactly 1 means pass; any other value reads as false.
            boolean pass = buf.get() == 1;
            int centerPosX = buf.getInt();
            int centerPosY = buf.getInt();
            int centerPosZ = buf.getInt();
            int deadTreeLevel = buf.getShort();
            long key = DetailedDetectionRegionIndex.packKey(centerPosX, centerPosZ);
            // When two records share X and Z, the first one read is kept and later ones are
            // dropped.
            if (!records.containsKey(key)) {
                records.put(key, new DetailedDetectionRecord(pass, centerPosX, centerPosY, centerPosZ, deadTreeLevel));
            }
        }

        return new DetailedDetectionRegionIndex(records);
    }
}

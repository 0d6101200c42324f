/*
 * Packs one detection result into a fixed 15-byte big-endian record: a pass flag byte, three
 * 4-byte coordinates written through writeInt, then a 2-byte level.
 */
package com.valnera.superiortrees.worldgen.write;

/**
 * Encodes one detailed-detection binary record (15 bytes).
 *
 * Layout:
 * - 1 byte: pass (0/1)
 * - 4 bytes: centerPosX (big-endian)
 * - 4 bytes: centerPosY (big-endian)
 * - 4 bytes: centerPosZ (big-endian)
 * - 2 bytes: deadTreeLevel (short big-endian)
 */
public final class DetailedDetectionRecordEncoder {
    public static final int RECORD_SIZE_BYTES = 15;

    private DetailedDetectionRecordEncoder() {
    }

    public static byte[] encode(boolean pass, int centerPosX, int centerPosY, int centerPosZ, int deadTreeLevel) {
        byte[] out = new byte[RECORD_SIZE_BYTES];
        int pos = 0;
        out[pos++] = (byte) (pass ? 1 : 0);

        pos = writeInt(out, pos, centerPosX);
        pos = writeInt(out, pos, centerPosY);
        pos = writeInt(out, pos, centerPosZ);

        // Only the low 16 bits survive: 70000 becomes 4464, written as 0x11 then 0x70.
        short level = (short) deadTreeLevel;
        out[pos++] = (byte) (level >>> 8);
        // Index 14 is the last slot, so pos is not advanced.
        out[pos] = (byte) level;
        return out;
    }

    private static int writeInt(byte[] out, int pos, int value) {
        // Returns pos advanced by 4, so callers chain writes by reassigning pos.
        out[pos++] = (byte) (value >>> 24);
        out[pos++] = (byte) (value >>> 16);
        out[pos++] = (byte) (value >>> 8);
        out[pos++] = (byte) value;
        return pos;
    }
}

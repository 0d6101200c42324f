package com.valnera.superiortrees.worldgen.write;

/**
 * Encodes one place binary record (36 bytes).
 *
 * Layout:
 * - 4 bytes: fromChunkX (big-endian)
 * - 4 bytes: fromChunkZ (big-endian)
 * - 4 bytes: toChunkX (big-endian)
 * - 4 bytes: toChunkZ (big-endian)
 * - 2 bytes: idDict (short big-endian)
 * - 2 bytes: chosenDict (short big-endian)
 * - 4 bytes: centerPosX (big-endian)
 * - 4 bytes: centerPosZ (big-endian)
 * - 1 byte: rotation
 * - 1 byte: mirrored (0/1)
 * - 2 bytes: startHeightOffset (short big-endian)
 * - 2 bytes: groundBlockDict (short big-endian)
 * - 2 bytes: deadTreeLevel (short big-endian)
 */
public final class PlaceRecordEncoder {
    public static final int RECORD_SIZE_BYTES = 36;

    private PlaceRecordEncoder() {
    }

    public static byte[] encode(
            int fromChunkX,
            int fromChunkZ,
            int toChunkX,
            int toChunkZ,
            short idDict,
            short chosenDict,
            int centerPosX,
            int centerPosZ,
            int rotation,
            boolean mirrored,
            int startHeightOffset,
            short groundBlockDict,
            int deadTreeLevel
    ) {
        // Field widths add to 4*4 + 2 + 2 + 4*2 + 1 + 1 + 2*3 = 36. Adding a field means raising
        // RECORD_SIZE_BYTES too, or the writes overrun the array.
        byte[] out = new byte[RECORD_SIZE_BYTES];
        int pos = 0;
        pos = writeInt(out, pos, fromChunkX);
        pos = writeInt(out, pos, fromChunkZ);
        pos = writeInt(out, pos, toChunkX);
        pos = writeInt(out, pos, toChunkZ);

        pos = writeShort(out, pos, idDict);
        pos = writeShort(out, pos, chosenDict);

        pos = writeInt(out, pos, centerPosX);
        pos = writeInt(out, pos, centerPosZ);

        // Only the low 8 bits of rotation survive, so 256 encodes as 0.
        out[pos++] = (byte) rotation;
        out[pos++] = (byte) (mirrored ? 1 : 0);

        // Values outside -32768..32767 wrap when narrowed to short.
        pos = writeShort(out, pos, (short) startHeightOffset);

        pos = writeShort(out, pos, groundBlockDict);
        pos = writeShort(out, pos, (short) deadTreeLevel);

        return out;
    }

    private static int writeInt(byte[] out, int pos, int value) {
        out[pos++] = (byte) (value >>> 24);
        out[pos++] = (byte) (value >>> 16);
        out[pos++] = (byte) (value >>> 8);
        out[pos++] = (byte) value;
        return pos;
    }

    private static int writeShort(byte[] out, int pos, short value) {
        // The short is sign-extended before the shift, but the byte cast drops those high bits, so
        // -2 still encodes as 0xFF 0xFE.
        out[pos++] = (byte) (value >>> 8);
        out[pos++] = (byte) value;
        return pos;
    }
}

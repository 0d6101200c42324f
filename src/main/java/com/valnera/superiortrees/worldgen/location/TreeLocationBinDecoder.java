/*
 * Reads fixed 10-byte tree-location records into a list-backed region index. Each record is a
 * short dictionary id followed by X and Z ints, read big-endian through a read-only view. Trailing
 * bytes shorter than a record are ignored. A null or empty buffer still yields an empty,
 * unquarantined index carrying the given source size.
 */
package com.valnera.superiortrees.worldgen.location;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public final class TreeLocationBinDecoder {
    public static final int RECORD_SIZE_BYTES = 10;

    private TreeLocationBinDecoder() {
    }

    public static TreeLocationRegionIndex decode(ByteBuffer treeLocationBuffer, long sourceBytes) {
        if (treeLocationBuffer == null) {
            return TreeLocationRegionIndex.empty(sourceBytes);
        }

        ByteBuffer buf = treeLocationBuffer.asReadOnlyBuffer();
        if (buf.remaining() <= 0) {
            return TreeLocationRegionIndex.empty(sourceBytes);
        }

        List<TreeLocationRecord> records = new ArrayList<>(Math.max(4, buf.remaining() / RECORD_SIZE_BYTES));
        while (buf.remaining() >= RECORD_SIZE_BYTES) {
            short idDict = buf.getShort();
            int posX = buf.getInt();
            int posZ = buf.getInt();
            records.add(new TreeLocationRecord(idDict, posX, posZ));
        }
        return new TreeLocationRegionIndex(records, false, sourceBytes);
    }
}

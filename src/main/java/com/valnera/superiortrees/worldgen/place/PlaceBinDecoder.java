/*
 * Turns a region's place binary buffer into a PlaceRegionIndex: each fixed-size record becomes a
 * PlaceRecord, and every chunk of the 32x32-chunk region that the record's chunk rectangle
 * overlaps gets that record's position in the record list. A null or empty buffer gives an empty
 * index, and trailing bytes too few for a whole record are ignored. Records whose rectangle misses
 * the region are still kept in the list but are indexed under no chunk.
 */
package com.valnera.superiortrees.worldgen.place;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Phase 3 worldgen-start decoder for place/*.bin region files.
 *
 * Wire format: 36-byte fixed records, indexed per chunk of the 32x32-chunk region.
 */
public final class PlaceBinDecoder {

    private PlaceBinDecoder() {
    }

    private static final int REGION_SIZE_CHUNKS = 32;
    private static final int REGION_CHUNK_COUNT = REGION_SIZE_CHUNKS * REGION_SIZE_CHUNKS;
    private static final int RECORD_SIZE_BYTES = 36;

    public static PlaceRegionIndex decode(int regionX, int regionZ, ByteBuffer placeBuffer) {
        if (placeBuffer == null) {
            return PlaceRegionIndex.empty(regionX, regionZ);
        }

        // The read-only view has its own position, so reading records here does not move the
        // position of the caller's buffer.
        ByteBuffer buf = placeBuffer.asReadOnlyBuffer();
        if (buf.remaining() <= 0) {
            return PlaceRegionIndex.empty(regionX, regionZ);
        }

        // Shifting by 5 multiplies by 32 and keeps the sign, so region -1 spans chunks -32 to -1
        // and region 1 spans 32 to 63.
        final int regionMinChunkX = regionX << 5;
        final int regionMinChunkZ = regionZ << 5;
        final int regionMaxChunkX = regionMinChunkX + REGION_SIZE_CHUNKS - 1;
        final int regionMaxChunkZ = regionMinChunkZ + REGION_SIZE_CHUNKS - 1;

        // Presizes for the number of whole records, e.g. 360 bytes gives 10; small or empty inputs
        // still get capacity 4.
        List<PlaceRecord> records = new ArrayList<>(Math.max(4, buf.remaining() / RECORD_SIZE_BYTES));
        IntArrayList[] indicesByChunkKeyTemp = new IntArrayList[REGION_CHUNK_COUNT];

        // The reads below add up to 4*4 + 2*2 + 4*2 + 1*2 + 2*3 = 36 bytes, so their order must
        // match the record layout exactly or every following record shifts.
        while (buf.remaining() >= RECORD_SIZE_BYTES) {
            int fromChunkX = buf.getInt();
            int fromChunkZ = buf.getInt();
            int toChunkX = buf.getInt();
            int toChunkZ = buf.getInt();
            short idDict = buf.getShort();
            short chosenDict = buf.getShort();
            int centerPosX = buf.getInt();
            int centerPosZ = buf.getInt();
            // get() sign-extends, so rotation lands in -128..127, and mirrored is true only when
            // its byte is exactly 1.
            int rotation = buf.get();
            boolean mirrored = (buf.get() & 0xFF) == 1;
            int startHeightOffset = buf.getShort();
            short groundBlockDict = buf.getShort();
            int deadTreeLevel = buf.getShort();

            PlaceRecord pr = new PlaceRecord(
                    fromChunkX,
                    fromChunkZ,
                    toChunkX,
                    toChunkZ,
                    idDict,
                    chosenDict,
                    centerPosX,
                    centerPosZ,
                    rotation,
                    mirrored,
                    startHeightOffset,
                    groundBlockDict,
                    deadTreeLevel
            );

            // The index is taken before the add, so it equals the record's position in the list
            // that the chunk table refers to.
            int recordIndex = records.size();
            records.add(pr);

            // Normalising the corners makes the rectangle valid whichever of from/to is the
            // smaller.
            int minX = Math.min(fromChunkX, toChunkX);
            int maxX = Math.max(fromChunkX, toChunkX);
            int minZ = Math.min(fromChunkZ, toChunkZ);
            int maxZ = Math.max(fromChunkZ, toChunkZ);

            // Clips the rectangle to this region, e.g. for region 0 (chunks 0..31) a record
            // spanning chunk X -3 to 2 is indexed for X 0..2 only.
            int intersectMinX = Math.max(minX, regionMinChunkX);
            int intersectMaxX = Math.min(maxX, regionMaxChunkX);
            int intersectMinZ = Math.max(minZ, regionMinChunkZ);
            int intersectMaxZ = Math.min(maxZ, regionMaxChunkZ);
            if (intersectMinX > intersectMaxX || intersectMinZ > intersectMaxZ) {
                continue;
            }

            for (int cx = intersectMinX; cx <= intersectMaxX; cx++) {
                int localX = cx - regionMinChunkX;
                for (int cz = intersectMinZ; cz <= intersectMaxZ; cz++) {
                    int localZ = cz - regionMinChunkZ;
                    // The key is localX + 32 * localZ in 0..1023, e.g. local (3, 2) gives 67;
                    // PlaceRegionIndex builds its lookup key the same way.
                    int key = localX | (localZ << 5);
                    IntArrayList list = indicesByChunkKeyTemp[key];
                    if (list == null) {
                        list = new IntArrayList(4);
                        indicesByChunkKeyTemp[key] = list;
                    }
                    list.add(recordIndex);
                }
            }
        }

        // Chunks that no record touches stay null here, which PlaceRegionIndex reports as an empty
        // array.
        int[][] indicesByChunkKey = new int[REGION_CHUNK_COUNT][];
        for (int i = 0; i < indicesByChunkKeyTemp.length; i++) {
            IntArrayList list = indicesByChunkKeyTemp[i];
            if (list == null || list.isEmpty()) {
                continue;
            }
            indicesByChunkKey[i] = list.toIntArray();
        }

        return new PlaceRegionIndex(regionX, regionZ, records, indicesByChunkKey);
    }
}

/*
 * Holds one region's decoded records as an array plus, for each of its 1024 chunks, an array of
 * positions into that record array, and answers which records touch a given chunk. A quarantined
 * index has no records and keeps the size the pressure guard reported. Chunks outside the region
 * or with no records get a shared zero-length array.
 */
package com.valnera.superiortrees.worldgen.place;

import java.util.Arrays;
import java.util.List;

import net.minecraft.world.level.ChunkPos;

public final class PlaceRegionIndex {
    private static final int REGION_SIZE_CHUNKS = 32;
    private static final int REGION_CHUNK_COUNT = REGION_SIZE_CHUNKS * REGION_SIZE_CHUNKS;
    private static final int[] EMPTY = new int[0];

    private final int regionX;
    private final int regionZ;
    private final PlaceRecord[] records;
    private final int[][] recordIndicesByChunkKey;
    private final boolean quarantined;
    private final long sourceBytes;

    public PlaceRegionIndex(int regionX, int regionZ, List<PlaceRecord> records, int[][] recordIndicesByChunkKey) {
        this(regionX, regionZ, records, recordIndicesByChunkKey, false, 0L);
    }

    public PlaceRegionIndex(
            int regionX,
            int regionZ,
            List<PlaceRecord> records,
            int[][] recordIndicesByChunkKey,
            boolean quarantined,
            long sourceBytes
    ) {
        this.regionX = regionX;
        this.regionZ = regionZ;
        // The list is copied into an array, so later changes to the caller's list do not reach
        // this index.
        this.records = records.toArray(new PlaceRecord[0]);
        this.recordIndicesByChunkKey = recordIndicesByChunkKey;
        this.quarantined = quarantined;
        // Negative sizes are stored as 0.
        this.sourceBytes = Math.max(0L, sourceBytes);
    }

    public static PlaceRegionIndex empty(int regionX, int regionZ) {
        // The chunk table is all null, so every lookup on an empty or quarantined index returns
        // EMPTY.
        return new PlaceRegionIndex(regionX, regionZ, List.of(), new int[REGION_CHUNK_COUNT][], false, 0L);
    }

    public static PlaceRegionIndex quarantined(int regionX, int regionZ, long sourceBytes) {
        return new PlaceRegionIndex(regionX, regionZ, List.of(), new int[REGION_CHUNK_COUNT][], true, sourceBytes);
    }

    public int getRegionX() {
        return regionX;
    }

    public int getRegionZ() {
        return regionZ;
    }

    public int getRecordCount() {
        return records.length;
    }

    public boolean isQuarantined() {
        return quarantined;
    }

    public long sourceBytes() {
        return sourceBytes;
    }

    public PlaceRecord recordAt(int index) {
        // Indices come from recordIndicesForChunk; a value outside 0..getRecordCount()-1 throws
        // ArrayIndexOutOfBoundsException.
        return records[index];
    }

    public int[] recordIndicesForChunk(ChunkPos pos) {
        // Passes pos.f_45578_ as the chunk X and pos.f_45579_ as the chunk Z.
        return recordIndicesForChunk(pos.f_45578_, pos.f_45579_);
    }

    public int[] recordIndicesForChunk(int chunkX, int chunkZ) {
        int minChunkX = regionX << 5;
        int minChunkZ = regionZ << 5;
        int localX = chunkX - minChunkX;
        int localZ = chunkZ - minChunkZ;
        // E.g. region 1 covers chunks 32..63, so chunk 64 gives local 32 and falls outside; for
        // region -1, chunk -1 gives local 31 and is inside.
        if (localX < 0 || localX >= REGION_SIZE_CHUNKS || localZ < 0 || localZ >= REGION_SIZE_CHUNKS) {
            return EMPTY;
        }
        // Uses the same localX + 32 * localZ key that PlaceBinDecoder used when it filled the
        // table.
        int key = localX | (localZ << 5);
        int[] indices = recordIndicesByChunkKey[key];
        // The stored array itself is returned, not a copy, so writing into it changes what later
        // lookups see.
        return indices == null ? EMPTY : indices;
    }

    @Override
    public String toString() {
        return "PlaceRegionIndex{" +
                "regionX=" + regionX +
                ", regionZ=" + regionZ +
                ", quarantined=" + quarantined +
                ", sourceBytes=" + sourceBytes +
                ", records=" + records.length +
                ", recordIndicesByChunkKey=" + Arrays.stream(recordIndicesByChunkKey).filter(v -> v != null && v.length > 0).count() +
                '}';
    }
}

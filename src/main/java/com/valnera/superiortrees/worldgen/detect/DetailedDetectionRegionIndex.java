/*
 * Holds one region's detection records in a map keyed by packed center X and Z, for lookup of the
 * record at an exact position. A quarantined index carries no records but keeps the source size it
 * was given.
 */
package com.valnera.superiortrees.worldgen.detect;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

public final class DetailedDetectionRegionIndex {
    private final Long2ObjectMap<DetailedDetectionRecord> recordsByCenterPosXZ;
    private final boolean quarantined;
    private final long sourceBytes;

    public DetailedDetectionRegionIndex(Long2ObjectMap<DetailedDetectionRecord> recordsByCenterPosXZ) {
        this(recordsByCenterPosXZ, false, 0L);
    }

    public DetailedDetectionRegionIndex(
        Long2ObjectMap<DetailedDetectionRecord> recordsByCenterPosXZ,
        boolean quarantined,
        long sourceBytes
    ) {
        this.recordsByCenterPosXZ = recordsByCenterPosXZ;
        this.quarantined = quarantined;
        // Negative sizes are stored as 0.
        this.sourceBytes = Math.max(0L, sourceBytes);
    }

    public static DetailedDetectionRegionIndex empty() {
        return new DetailedDetectionRegionIndex(new Long2ObjectOpenHashMap<>(), false, 0L);
    }

    public static DetailedDetectionRegionIndex quarantined(long sourceBytes) {
        return new DetailedDetectionRegionIndex(new Long2ObjectOpenHashMap<>(), true, sourceBytes);
    }

    /**
     * Returns null when no record sits at exactly this X and Z.
     */
    public DetailedDetectionRecord get(int centerPosX, int centerPosZ) {
        return recordsByCenterPosXZ.get(packKey(centerPosX, centerPosZ));
    }

    public int size() {
        return recordsByCenterPosXZ.size();
    }

    public boolean isQuarantined() {
        return quarantined;
    }

    public long sourceBytes() {
        return sourceBytes;
    }

    /**
     * X fills the high 32 bits and Z, masked to unsigned, the low 32, so each pair gets its own
     * key. Without the mask a negative Z would sign-extend over X. Example: X 1, Z -1 gives
     * 0x00000001_FFFFFFFF.
     */
    static long packKey(int centerPosX, int centerPosZ) {
        return ((long) centerPosX << 32) ^ (centerPosZ & 0xFFFF_FFFFL);
    }
}

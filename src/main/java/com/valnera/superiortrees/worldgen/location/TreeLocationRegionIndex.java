/*
 * Holds one region's tree placements in a flat array and answers whether a proposed tree clashes
 * with any of them. A quarantined index has no records and treats every position as conflicting.
 */
package com.valnera.superiortrees.worldgen.location;

import java.util.List;

public final class TreeLocationRegionIndex {
    private static final TreeLocationRecord[] EMPTY_RECORDS = new TreeLocationRecord[0];

    private final TreeLocationRecord[] records;
    private final boolean quarantined;
    private final long sourceBytes;

    public TreeLocationRegionIndex(List<TreeLocationRecord> records, boolean quarantined, long sourceBytes) {
        // Copies the list into an array, so later changes to the caller's list do not affect the
        // index.
        this.records = records == null ? EMPTY_RECORDS : records.toArray(new TreeLocationRecord[0]);
        this.quarantined = quarantined;
        this.sourceBytes = Math.max(0L, sourceBytes);
    }

    public static TreeLocationRegionIndex empty(long sourceBytes) {
        return new TreeLocationRegionIndex(List.of(), false, sourceBytes);
    }

    public static TreeLocationRegionIndex quarantined(long sourceBytes) {
        return new TreeLocationRegionIndex(List.of(), true, sourceBytes);
    }

    public boolean isQuarantined() {
        return quarantined;
    }

    public int size() {
        return records.length;
    }

    public long sourceBytes() {
        return sourceBytes;
    }

    /**
     * Scans linearly and returns at the first record whose conflicts test matches, so the cost
     * grows with the region's record count.
     */
    public boolean containsConflict(short idDict, int centerPosX, int centerPosZ, int minDistance) {
        if (quarantined) {
            return true;
        }
        for (TreeLocationRecord record : records) {
            if (record != null && record.conflicts(idDict, centerPosX, centerPosZ, minDistance)) {
                return true;
            }
        }
        return false;
    }
}

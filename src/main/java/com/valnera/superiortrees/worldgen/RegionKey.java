/*
 * Packs region X into the high 32 bits and region Z into the low 32 bits of one long, and unpacks
 * them again.
 */
package com.valnera.superiortrees.worldgen;

public final class RegionKey {
    private RegionKey() {
    }

    public static long pack(int regionX, int regionZ) {
        return ((long) regionX << 32) | (regionZ & 0xffff_ffffL);
    }

    public static int unpackRegionX(long key) {
        return (int) (key >> 32);
    }

    public static int unpackRegionZ(long key) {
        return (int) key;
    }
}

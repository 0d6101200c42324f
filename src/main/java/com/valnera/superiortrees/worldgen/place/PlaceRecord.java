/*
 * Holds one decoded placement: its chunk rectangle, centre position, rotation, mirror flag, height
 * offset, dead-tree level and three short dictionary keys. The keys become strings through
 * Cache.getDictionary, either all at once in the constructor or one by one on the first call of
 * id(), chosen() or groundBlock(), depending on configuration.
 */
package com.valnera.superiortrees.worldgen.place;

import com.valnera.superiortrees.config.SuperiorTreesConfig;

import tannyjung.tanshugetrees_handcode.systems.Cache;

public final class PlaceRecord {
    private final int fromChunkX;
    private final int fromChunkZ;
    private final int toChunkX;
    private final int toChunkZ;
    private final short idDict;
    private final short chosenDict;
    private final int centerPosX;
    private final int centerPosZ;
    private final int rotation;
    private final boolean mirrored;
    private final int startHeightOffset;
    private final short groundBlockDict;
    private final int deadTreeLevel;

    // Decoded on first access when lazy dictionary decoding is active.
    private volatile String id;
    private volatile String chosen;
    private volatile String groundBlock;

    public PlaceRecord(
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
        this.fromChunkX = fromChunkX;
        this.fromChunkZ = fromChunkZ;
        this.toChunkX = toChunkX;
        this.toChunkZ = toChunkZ;
        this.idDict = idDict;
        this.chosenDict = chosenDict;
        this.centerPosX = centerPosX;
        this.centerPosZ = centerPosZ;
        this.rotation = rotation;
        this.mirrored = mirrored;
        this.startHeightOffset = startHeightOffset;
        this.groundBlockDict = groundBlockDict;
        this.deadTreeLevel = deadTreeLevel;

        // The config is read once per record, so switching lazy decoding on or off only affects
        // records built afterwards; in eager mode all three lookups happen while the region is
        // being decoded.
        if (!shouldLazyDecode()) {
            this.id = decodeDictionary(idDict);
            this.chosen = decodeDictionary(chosenDict);
            this.groundBlock = decodeDictionary(groundBlockDict);
        }
    }

    public int fromChunkX() {
        return fromChunkX;
    }

    public int fromChunkZ() {
        return fromChunkZ;
    }

    public int toChunkX() {
        return toChunkX;
    }

    public int toChunkZ() {
        return toChunkZ;
    }

    public short idDict() {
        return idDict;
    }

    public short chosenDict() {
        return chosenDict;
    }

    public int centerPosX() {
        return centerPosX;
    }

    public int centerPosZ() {
        return centerPosZ;
    }

    public int rotation() {
        return rotation;
    }

    public boolean mirrored() {
        return mirrored;
    }

    public int startHeightOffset() {
        return startHeightOffset;
    }

    public short groundBlockDict() {
        return groundBlockDict;
    }

    public int deadTreeLevel() {
        return deadTreeLevel;
    }

    /**
     * Two threads may both miss and both decode, and the later write simply replaces the earlier
     * one; if the lookup returns null, nothing is remembered and every call looks it up again.
     */
    public String id() {
        String local = id;
        if (local != null) {
            return local;
        }
        local = decodeDictionary(idDict);
        id = local;
        return local;
    }

    public String chosen() {
        String local = chosen;
        if (local != null) {
            return local;
        }
        local = decodeDictionary(chosenDict);
        chosen = local;
        return local;
    }

    public String groundBlock() {
        String local = groundBlock;
        if (local != null) {
            return local;
        }
        local = decodeDictionary(groundBlockDict);
        groundBlock = local;
        return local;
    }

    private static boolean shouldLazyDecode() {
        return SuperiorTreesConfig.isPhase4Active()
                && SuperiorTreesConfig.lazyDictionaryDecodeEnabled.get();
    }

    /**
     * The dictionary key is the signed short written in decimal, e.g. 12 becomes "12" and -1
     * becomes "-1".
     */
    private static String decodeDictionary(short dictId) {
        return Cache.getDictionary(Integer.toString(dictId), true);
    }
}

/*
 * One stored tree placement, with its clash test.
 */
package com.valnera.superiortrees.worldgen.location;

public record TreeLocationRecord(short idDict, int posX, int posZ) {
    /**
     * The same exact position always conflicts; otherwise only the same id within minDistance on
     * both axes does, a square test. Example with distance 4: (0,0) against (4,-3) conflicts,
     * against (5,0) it does not.
     */
    public boolean conflicts(short otherIdDict, int otherPosX, int otherPosZ, int minDistance) {
        if (posX == otherPosX && posZ == otherPosZ) {
            return true;
        }
        return idDict == otherIdDict
            && Math.abs(posX - otherPosX) <= minDistance
            && Math.abs(posZ - otherPosZ) <= minDistance;
    }
}

/*
 * One decoded detection entry: pass flag, center position and dead-tree level.
 */
package com.valnera.superiortrees.worldgen.detect;

public record DetailedDetectionRecord(boolean pass, int centerPosX, int centerPosY, int centerPosZ, int deadTreeLevel) {
}

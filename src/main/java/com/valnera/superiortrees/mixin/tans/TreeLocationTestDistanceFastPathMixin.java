/*
 * Answers TreeLocation.testDistance, which decides whether a tree id may be placed at a position,
 * before the original body runs. The hook probes nine points: the centre and its offsets by
 * minDistance along each axis and diagonal. It checks each distinct 512-wide region once, first
 * against entries still pending in the shared write cache. Outside the centre region, it then
 * checks a cached region index when the fast path is on, or only the pressure guard's quarantine
 * verdict when it is off. A conflict returns false, and with the fast path on a clean pass returns
 * true. Every other case leaves the answer to the original body.
 */
package com.valnera.superiortrees.mixin.tans;

import com.valnera.superiortrees.config.SuperiorTreesConfig;
import com.valnera.superiortrees.mixin.tans.accessor.TreeLocationAccessor;
import com.valnera.superiortrees.worldgen.TanWorldGenRegionPressureGuard;
import com.valnera.superiortrees.worldgen.location.TreeLocationRegionCache;
import com.valnera.superiortrees.worldgen.location.TreeLocationRegionIndex;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import tannyjung.tanshugetrees_handcode.systems.Cache;
import tannyjung.tanshugetrees_handcode.systems.world_gen.TreeLocation;

@Mixin(value = TreeLocation.class, remap = false)
public final class TreeLocationTestDistanceFastPathMixin {

    @Inject(
        method = "testDistance(Ljava/lang/String;Ljava/lang/String;III)Z",
        at = @At("HEAD"),
        cancellable = true
    )
    private static void superiorTrees$testDistance(String dimensionId, String id, int centerPosX, int centerPosZ, int minDistance, CallbackInfoReturnable<Boolean> cir) {
        // Either switch enables the hook. The quarantine guard alone can only ever answer false.
        boolean fastPathEnabled = SuperiorTreesConfig.isPhase3Active() && SuperiorTreesConfig.treeLocationDistanceFastPathEnabled.get();
        boolean quarantineGuardEnabled = SuperiorTreesConfig.regionPressureGuardsEnabled.get();
        if (!fastPathEnabled && !quarantineGuardEnabled) return;
        if (dimensionId == null || dimensionId.isBlank()) return;
        if (id == null || id.isBlank()) return;
        // A non-positive distance, like a blank id or dimension, leaves the decision to the
        // original body.
        if (minDistance <= 0) return;

        // An id without a numeric dictionary entry leaves the decision to the original body.
        Short idDict = resolveIdDict(id);
        if (idDict == null) return;

        // Shifting by 9 rounds down to a 512-wide region: 511 maps to 0, and -1 maps to -1.
        int centerRegionX = centerPosX >> 9;
        int centerRegionZ = centerPosZ >> 9;

        Map<String, List<String>> pendingByRegion = TreeLocationAccessor.superiorTrees$getCacheWriteTreeLocation();
        // Nearby probes often share a region, so this set ensures each region is checked only
        // once; 9 is the probe count.
        Set<Long> alreadyTestedRegions = new HashSet<>(9);

        // scan coordinates carry over between steps; each step only updates the axes it names, and
        // step 4 takes X back to the centre so steps 4 and 5 probe the centre column
        int scanX = 0;
        int scanZ = 0;

        // Example: with centre (1000, 1000) and minDistance 100, the probes fall in regions (1,1),
        // (2,1), (1,1), (1,2), (1,1), (2,2), (2,1), (1,2) and (1,1). Only four distinct regions
        // are checked.
        for (int step = 1; step <= 9; step++) {
            if (step == 1) {
                scanX = centerPosX;
                scanZ = centerPosZ;
            } else if (step == 2) {
                scanX = centerPosX + minDistance;
            } else if (step == 3) {
                scanX = centerPosX - minDistance;
            } else if (step == 4) {
                scanX = centerPosX;
                scanZ = centerPosZ + minDistance;
            } else if (step == 5) {
                scanZ = centerPosZ - minDistance;
            } else if (step == 6) {
                scanX = centerPosX + minDistance;
                scanZ = centerPosZ + minDistance;
            } else if (step == 7) {
                scanX = centerPosX + minDistance;
                scanZ = centerPosZ - minDistance;
            } else if (step == 8) {
                scanX = centerPosX - minDistance;
                scanZ = centerPosZ + minDistance;
            } else {
                scanX = centerPosX - minDistance;
                scanZ = centerPosZ - minDistance;
            }

            int regionX = scanX >> 9;
            int regionZ = scanZ >> 9;
            long regionKey = packRegion(regionX, regionZ);

            if (!alreadyTestedRegions.add(regionKey)) {
                continue;
            }

            // The pending cache is keyed "x,z" by region, and it is checked for every distinct
            // region, including the centre.
            List<String> pending = pendingByRegion.get(regionX + "," + regionZ);
            if (pendingConflicts(pending, idDict, centerPosX, centerPosZ, minDistance)) {
                cir.setReturnValue(false);
                return;
            }

            // The centre region is checked only against its pending entries; its stored index and
            // guard verdict are not consulted.
            if (centerRegionX == regionX && centerRegionZ == regionZ) {
                continue;
            }

            // In guard-only mode, only a QUARANTINE verdict returns false. A null or any other
            // verdict moves on to the next probe.
            if (!fastPathEnabled) {
                TanWorldGenRegionPressureGuard.Assessment assessment = TanWorldGenRegionPressureGuard.assessRegion(
                    TanWorldGenRegionPressureGuard.Kind.TREE_LOCATIONS,
                    dimensionId,
                    regionX,
                    regionZ
                );
                if (assessment != null && assessment.decision() == TanWorldGenRegionPressureGuard.Decision.QUARANTINE) {
                    cir.setReturnValue(false);
                    return;
                }
                continue;
            }

            TreeLocationRegionIndex index = TreeLocationRegionCache.getOrLoad(dimensionId, regionX, regionZ);
            // If a region index cannot be obtained, the whole hook returns without an answer, even
            // when earlier regions were clear.
            if (index == null) return;
            if (index.isQuarantined() || index.containsConflict(idDict, centerPosX, centerPosZ, minDistance)) {
                cir.setReturnValue(false);
                return;
            }
        }

        // Only the fast path claims a positive result. In guard-only mode, a clean pass still runs
        // the original body.
        if (fastPathEnabled) {
            cir.setReturnValue(true);
        }
    }

    /**
     * Entries are read in groups of three lines with the first character of each dropped: the id,
     * then X, then Z. For example, lines whose remainders are 12, 300 and -40 give id 12 at (300,
     * -40). Null or one-character lines are skipped without advancing the group. Any parse failure
     * ends the check with no conflict.
     */
    private static boolean pendingConflicts(List<String> pending, short idDict, int centerPosX, int centerPosZ, int minDistance) {
        if (pending == null || pending.isEmpty()) return false;

        int loop = 0;
        short pendingIdDict = 0;
        int pendingPosX = 0;
        int pendingPosZ = 0;

        for (String line : pending) {
            if (line == null || line.length() < 2) continue;
            String value = line.substring(1);

            loop++;

            if (loop == 1) {
                try {
                    pendingIdDict = Short.parseShort(value);
                } catch (Exception ignored) {
                    return false;
                }
                continue;
            }

            if (loop == 2) {
                try {
                    pendingPosX = Integer.parseInt(value);
                } catch (Exception ignored) {
                    return false;
                }
                continue;
            }

            try {
                pendingPosZ = Integer.parseInt(value);
            } catch (Exception ignored) {
                return false;
            }

            // Resetting the counter starts the next group of three lines.
            loop = 0;

            // A pending entry at exactly the same position conflicts whatever its id.
            if (pendingPosX == centerPosX && pendingPosZ == centerPosZ) {
                return true;
            }

            // The distance test is a square, inclusive on both axes. For example, with centre
            // (1000, 1000) and minDistance 100, a same-id entry at (1100, 950) conflicts, but one
            // at (1101, 950) does not.
            if (pendingIdDict == idDict && Math.abs(centerPosX - pendingPosX) <= minDistance && Math.abs(centerPosZ - pendingPosZ) <= minDistance) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns null when the dictionary lookup gives nothing, gives a non-numeric value or throws.
     * The caller treats null as a reason to defer to the original body.
     */
    private static Short resolveIdDict(String id) {
        try {
            String dict = Cache.getDictionary(id, false);
            if (dict == null || dict.isBlank()) return null;
            return Short.parseShort(dict);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * X fills the upper 32 bits and Z the lower 32. Masking stops a negative Z from sign-extending
     * over X; for example, (1, -1) packs to 0x1FFFFFFFF.
     */
    private static long packRegion(int regionX, int regionZ) {
        return (((long) regionX) << 32) ^ (regionZ & 0xFFFFFFFFL);
    }
}

/*
 * Checks the on-disk size of world-gen region .bin files against per-kind soft and hard byte
 * limits and classifies each region as OK, WARN or QUARANTINE. Callers pass either a file path or
 * a kind, dimension and region coordinates; the latter is built into a path and parsed back, so
 * both routes share one parser and size check. Non-OK results are recorded once per region in
 * session-wide sets with matching counters and one warning each. A startup audit runs every
 * world_gen file through the same check and lists the largest.
 */
package com.valnera.superiortrees.worldgen;

import com.valnera.superiortrees.SuperiorTreesMod;
import com.valnera.superiortrees.config.SuperiorTreesConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

import tannyjung.tanshugetrees_handcode.Handcode;

public final class TanWorldGenRegionPressureGuard {
    public enum Kind {
        /**
         * Each marker is the directory segment parse searches for; the first kind in declaration
         * order whose marker appears in a path decides that path's kind.
         */
        PLACE("/world_gen/place/"),
        DETAILED_DETECTION("/world_gen/detailed_detection/"),
        TREE_LOCATIONS("/world_gen/tree_locations/");

        private final String marker;

        Kind(String marker) {
            this.marker = marker;
        }
    }

    public enum Decision {
        OK,
        WARN,
        QUARANTINE
    }

    public record Assessment(
            Kind kind,
            Decision decision,
            String dimensionId,
            int rx,
            int rz,
            long sizeBytes,
            String normalizedPath
    ) {
        /**
         * Gives a key such as PLACE|overworld|3,-2, which note uses to report each region once per
         * session.
         */
        public String regionKey() {
            return kind + "|" + dimensionId + "|" + rx + "," + rz;
        }
    }

    private record ParsedPath(Kind kind, String dimensionId, int rx, int rz) {
    }

    /**
     * Keys already reported at each level; a region can sit in both sets if it was warned first
     * and later reached the hard limit.
     */
    private static final Set<String> warnedKeys = ConcurrentHashMap.newKeySet();
    private static final Set<String> quarantinedKeys = ConcurrentHashMap.newKeySet();
    private static final AtomicLong softWarnRegions = new AtomicLong();
    private static final AtomicLong hardQuarantineRegions = new AtomicLong();

    private TanWorldGenRegionPressureGuard() {
    }

    public static Assessment assessPath(String originalPath) {
        if (!SuperiorTreesConfig.regionPressureGuardsEnabled.get()) {
            return null;
        }
        if (originalPath == null || originalPath.isBlank()) {
            return null;
        }

        String normalized = normalizePath(originalPath);
        ParsedPath parsed = parse(normalized);
        if (parsed == null) {
            return null;
        }

        long sizeBytes;
        try {
            // The original path string is opened, while the normalized copy is used only for
            // parsing and reporting.
            Path path = Path.of(originalPath);
            // A missing file, or a path that is not a regular file, counts as OK with size 0 and
            // is not recorded by note.
            if (!Files.isRegularFile(path)) {
                return new Assessment(parsed.kind, Decision.OK, parsed.dimensionId, parsed.rx, parsed.rz, 0L, normalized);
            }
            sizeBytes = Files.size(path);
        } catch (Exception ignored) {
            // Any failure to resolve or size the file, such as an invalid path or an I/O error,
            // yields null, the same as an unparsable path.
            return null;
        }

        Decision decision = decide(parsed.kind, sizeBytes);
        Assessment assessment = new Assessment(parsed.kind, decision, parsed.dimensionId, parsed.rx, parsed.rz, sizeBytes, normalized);
        // Recording happens here, so every non-OK assessment, including those made by the startup
        // audit, updates the session sets and counters.
        note(assessment);
        return assessment;
    }

    public static Assessment assessRegion(Kind kind, String dimensionId, int rx, int rz) {
        if (kind == null || dimensionId == null || dimensionId.isBlank()) {
            return null;
        }
        // Without the world data root there is no file to check, so null is returned rather than
        // an OK result.
        if (Handcode.path_world_data == null || Handcode.path_world_data.isBlank()) {
            return null;
        }
        return assessPath(buildRegionPath(kind, dimensionId, rx, rz));
    }

    /**
     * Clears the reported keys and both counters, so regions warned or quarantined earlier will be
     * reported again.
     */
    public static void resetSessionState() {
        warnedKeys.clear();
        quarantinedKeys.clear();
        softWarnRegions.set(0L);
        hardQuarantineRegions.set(0L);
    }

    public static void auditLargestWorldGenFiles(String worldDataPath) {
        if (!SuperiorTreesConfig.regionPressureGuardsEnabled.get()) {
            return;
        }
        if (!SuperiorTreesConfig.heapPressureStartupAuditEnabled.get()) {
            return;
        }
        if (worldDataPath == null || worldDataPath.isBlank()) {
            return;
        }

        // Only the world_gen subtree is walked, recursively, and only files whose names end in
        // .bin are assessed.
        Path root = Path.of(worldDataPath, "world_gen");
        if (!Files.isDirectory(root)) {
            return;
        }

        int topN = SuperiorTreesConfig.heapPressureStartupAuditTopN.get();
        List<Assessment> largeFiles = new ArrayList<>();
        try (Stream<Path> stream = Files.walk(root)) {
            stream
                    .filter(Files::isRegularFile)
                    .filter(path -> path.getFileName().toString().endsWith(".bin"))
                    .forEach(path -> {
                        // Files whose path lacks a known kind marker or a valid rx,rz name come
                        // back null and are skipped.
                        Assessment assessment = assessPath(path.toString());
                        if (assessment != null && assessment.decision != Decision.OK) {
                            largeFiles.add(assessment);
                        }
                    });
        } catch (Exception e) {
            // If the walk fails partway, regions already assessed stay recorded by note but
            // nothing is listed.
            SuperiorTreesMod.LOGGER.debug("Heap-pressure startup audit failed", e);
            return;
        }

        if (largeFiles.isEmpty()) {
            return;
        }

        largeFiles.sort(Comparator.comparingLong(Assessment::sizeBytes).reversed());
        // A topN of zero or less logs only the summary line, since the loop then runs no times.
        int limit = Math.min(topN, largeFiles.size());
        SuperiorTreesMod.LOGGER.warn(
                "Tan heap-pressure startup audit: {} region files exceeded configured soft limits",
                largeFiles.size()
        );

        for (int i = 0; i < limit; i++) {
            Assessment assessment = largeFiles.get(i);
            SuperiorTreesMod.LOGGER.warn(
                    "Tan heap-pressure candidate [{} / {}]: kind={}, decision={}, sizeBytes={}, dimensionId={}, region={}, path={}",
                    i + 1,
                    largeFiles.size(),
                    assessment.kind,
                    assessment.decision,
                    assessment.sizeBytes,
                    assessment.dimensionId,
                    assessment.rx + "," + assessment.rz,
                    assessment.normalizedPath
            );
        }
    }

    public static long getSoftWarnRegions() {
        return softWarnRegions.get();
    }

    public static long getHardQuarantineRegions() {
        return hardQuarantineRegions.get();
    }

    public static long getQuarantinedRegionCount() {
        return quarantinedKeys.size();
    }

    private static void note(Assessment assessment) {
        if (assessment == null || assessment.decision == Decision.OK) {
            return;
        }

        String key = assessment.regionKey();
        if (assessment.decision == Decision.WARN) {
            if (warnedKeys.add(key)) {
                softWarnRegions.incrementAndGet();
                SuperiorTreesMod.LOGGER.warn(
                        "Tan worldgen region reached warning size: kind={}, sizeBytes={}, dimensionId={}, region={}, path={}",
                        assessment.kind,
                        assessment.sizeBytes,
                        assessment.dimensionId,
                        assessment.rx + "," + assessment.rz,
                        assessment.normalizedPath
                );
            }
            return;
        }

        // Anything that is neither OK nor WARN here is QUARANTINE, logged and counted once per
        // key.
        if (quarantinedKeys.add(key)) {
            hardQuarantineRegions.incrementAndGet();
            SuperiorTreesMod.LOGGER.warn(
                    "Tan worldgen region hard-quarantined: kind={}, sizeBytes={}, dimensionId={}, region={}, path={}",
                    assessment.kind,
                    assessment.sizeBytes,
                    assessment.dimensionId,
                    assessment.rx + "," + assessment.rz,
                    assessment.normalizedPath
            );
        }
    }

    private static Decision decide(Kind kind, long sizeBytes) {
        // A non-positive size, such as the 0 given for a missing file, is always OK.
        if (kind == null || sizeBytes <= 0L) {
            return Decision.OK;
        }

        // The hard limit is tested first, so with soft 1000 and hard 5000 a 6000-byte file gives
        // QUARANTINE, 2000 gives WARN and 500 gives OK; a limit of zero or less switches that
        // level off.
        long hard = hardThreshold(kind);
        if (hard > 0L && sizeBytes >= hard) {
            return Decision.QUARANTINE;
        }

        long soft = softThreshold(kind);
        if (soft > 0L && sizeBytes >= soft) {
            return Decision.WARN;
        }

        return Decision.OK;
    }

    private static long softThreshold(Kind kind) {
        return switch (kind) {
            case PLACE -> SuperiorTreesConfig.placeRegionSoftWarnBytes.get();
            case DETAILED_DETECTION -> SuperiorTreesConfig.detailedDetectionRegionSoftWarnBytes.get();
            case TREE_LOCATIONS -> SuperiorTreesConfig.treeLocationsRegionSoftWarnBytes.get();
        };
    }

    private static long hardThreshold(Kind kind) {
        return switch (kind) {
            case PLACE -> SuperiorTreesConfig.placeRegionHardQuarantineBytes.get();
            case DETAILED_DETECTION -> SuperiorTreesConfig.detailedDetectionRegionHardQuarantineBytes.get();
            case TREE_LOCATIONS -> SuperiorTreesConfig.treeLocationsRegionHardQuarantineBytes.get();
        };
    }

    private static String buildRegionPath(Kind kind, String dimensionId, int rx, int rz) {
        return switch (kind) {
            case PLACE ->
                    Handcode.path_world_data + "/world_gen/place/" + dimensionId + "/" + rx + "," + rz + ".bin";
            case DETAILED_DETECTION ->
                    Handcode.path_world_data + "/world_gen/detailed_detection/" + dimensionId + "/" + rx + "," + rz + ".bin";
            case TREE_LOCATIONS ->
                    Handcode.path_world_data + "/world_gen/tree_locations/" + dimensionId + "/" + rx + "," + rz + ".bin";
        };
    }

    /**
     * Example: .../world_gen/place/overworld/3,-2.bin gives PLACE, dimension overworld, rx 3 and
     * rz -2.
     */
    private static ParsedPath parse(String normalizedPath) {
        for (Kind kind : Kind.values()) {
            int markerIdx = normalizedPath.indexOf(kind.marker);
            if (markerIdx < 0) {
                continue;
            }

            // The dimension is only the single segment right after the marker; deeper directories
            // are ignored apart from the final file name.
            int dimStart = markerIdx + kind.marker.length();
            int dimEnd = normalizedPath.indexOf('/', dimStart);
            // Once a marker is found the result for that kind is final: a malformed rest of the
            // path returns null instead of trying the other kinds.
            if (dimEnd < 0) {
                return null;
            }
            String dimensionId = normalizedPath.substring(dimStart, dimEnd);

            // The file name is the last segment of the whole path, and a trailing slash leaves it
            // empty and fails.
            int fileStart = normalizedPath.lastIndexOf('/');
            if (fileStart < 0 || fileStart + 1 >= normalizedPath.length()) {
                return null;
            }

            String filename = normalizedPath.substring(fileStart + 1);
            if (!filename.endsWith(".bin")) {
                return null;
            }

            String coords = filename.substring(0, filename.length() - 4);
            int comma = coords.indexOf(',');
            if (comma < 0) {
                return null;
            }

            try {
                // Only the first comma splits, so a name like 1,2,3 leaves 2,3 for rz, which fails
                // to parse and returns null, as do non-numeric or out-of-int-range values.
                int rx = Integer.parseInt(coords.substring(0, comma));
                int rz = Integer.parseInt(coords.substring(comma + 1));
                return new ParsedPath(kind, dimensionId, rx, rz);
            } catch (Exception ignored) {
                return null;
            }
        }

        return null;
    }

    private static String normalizePath(String path) {
        // Backslashes become forward slashes so Windows paths match the markers.
        return path.replace('\\', '/');
    }
}

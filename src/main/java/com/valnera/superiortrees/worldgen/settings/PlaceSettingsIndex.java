/*
 * Reads a preset's settings text file from the config directory and pulls out four boolean flags,
 * two leaf-type codes and the raw values of fixed-width Block and Function lines. It caches the
 * result per preset path with an expiry time. get returns a fresh cached entry, or parses the file
 * and stores the result; getIfCached only looks. warmupAsync runs get on a background thread and
 * keeps a marker map so that each path has at most one pending warmup.
 * invalidateFromPresetSettingsPath turns a changed file's full path back into its cache key.
 */
package com.valnera.superiortrees.worldgen.settings;

import com.valnera.superiortrees.config.SuperiorTreesConfig;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import tannyjung.tanshugetrees_core.FileManager;
import tannyjung.tanshugetrees_handcode.Handcode;
import tannyjung.tanshugetrees_handcode.data.FileConfig;

/**
 * Parses placement settings (leaf flags, leaf types and Block/Function tokens) from a preset
 * settings file.
 *
 * <p>Parsed entries are cached for a configurable time and the cache is cleared once it grows
 * past a configurable size.
 */
public final class PlaceSettingsIndex {

    /**
     * Each key includes the trailing " = ", so the value starts exactly at the key's length; a
     * line with other spacing around the equals sign matches no key and is ignored.
     */
    private static final String KEY_CAN_LEAVES_DECAY = "can_leaves_decay = ";
    private static final String KEY_CAN_LEAVES_DROP = "can_leaves_drop = ";
    private static final String KEY_CAN_LEAVES_REGROW = "can_leaves_regrow = ";
    private static final String KEY_CAN_DISABLE_ROOTS = "can_disable_roots = ";

    private static final String PREFIX_BLOCK = "Block";
    /**
     * Only the lengths of these templates are used: a Block line's key is the four characters
     * after the first ten, and its value starts at character 17.
     */
    private static final String TEMPLATE_BLOCK_START = "Block ### ";
    private static final String TEMPLATE_BLOCK_END = "Block ### ####";
    private static final String TEMPLATE_BLOCK_VALUE_START = "Block ### #### = ";

    private static final String PREFIX_FUNCTION = "Function";
    /**
     * Function lines follow the same scheme, with a three-character key at characters 12 to 15 and
     * the value from character 18.
     */
    private static final String TEMPLATE_FUNCTION_START = "Function ## ";
    private static final String TEMPLATE_FUNCTION_END = "Function ## ###";
    private static final String TEMPLATE_FUNCTION_VALUE_START = "Function ## ### = ";

    /**
     * Block keys with this prefix carry a leaf block; the digits after their first two pick the
     * slot in leafTypes.
     */
    private static final String LEAF_KEY_PREFIX = "120";
    private static final String SUFFIX_KEEP = " keep";

    /**
     * Keyed by the preset-relative path passed to get, not by the full file path; an expired entry
     * stays until it is overwritten or the map is cleared.
     */
    private static final ConcurrentHashMap<String, CacheEntry> cache = new ConcurrentHashMap<>();
    /**
     * Holds a path while its warmup task is queued or running; the value is only a presence
     * marker.
     */
    private static final ConcurrentHashMap<String, Boolean> warmupInFlight = new ConcurrentHashMap<>();

    private PlaceSettingsIndex() { }

    public static Parsed get(String pathSettings) {
        if (pathSettings == null || pathSettings.isBlank()) {
            return Parsed.empty();
        }

        long now = System.currentTimeMillis();
        CacheEntry existing = cache.get(pathSettings);
        // An entry is fresh only while its expiry is strictly later than now, so a TTL of zero
        // makes every call re-read the file.
        if (existing != null && existing.expiresAtMs > now) {
            return existing.parsed;
        }

        // The limit clears the whole map rather than evicting single entries; a limit of zero or
        // less turns it off.
        long maxEntries = SuperiorTreesConfig.placeSettingsCacheMaxEntries.get();
        if (maxEntries > 0 && cache.size() > maxEntries) {
            cache.clear();
        }

        long ttlMs = SuperiorTreesConfig.placeSettingsCacheTtlSeconds.get() * 1000L;
        // An empty or unreadable file is cached as the empty result like any other, so it is not
        // re-read until the entry expires.
        Parsed parsed = parseFromDisk(pathSettings);
        cache.put(pathSettings, new CacheEntry(parsed, now + ttlMs));
        return parsed;
    }

    /**
     * Returns null rather than the empty result on a miss, so callers can tell "not loaded yet"
     * from "parsed but empty".
     */
    public static Parsed getIfCached(String pathSettings) {
        if (pathSettings == null || pathSettings.isBlank()) {
            return null;
        }

        long now = System.currentTimeMillis();
        CacheEntry existing = cache.get(pathSettings);
        if (existing != null && existing.expiresAtMs > now) {
            return existing.parsed;
        }

        return null;
    }

    public static void warmupAsync(String pathSettings) {
        if (pathSettings == null || pathSettings.isBlank()) {
            return;
        }

        if (getIfCached(pathSettings) != null) {
            return;
        }

        // putIfAbsent lets only the first caller for a path schedule a task; later callers return
        // until that task ends.
        if (warmupInFlight.putIfAbsent(pathSettings, Boolean.TRUE) != null) {
            return;
        }

        // Runs on the common ForkJoin pool; the finally block drops the marker even if parsing
        // throws, so a later warmup can try again.
        CompletableFuture.runAsync(() -> {
            try {
                get(pathSettings);
            } finally {
                warmupInFlight.remove(pathSettings);
            }
        });
    }

    /**
     * Reverses the path built in parseFromDisk: for ".../#dev/temporary/presets/a/b_settings.txt"
     * the key "a/b" is removed. Paths outside that folder or without the suffix are ignored.
     */
    public static void invalidateFromPresetSettingsPath(String normalizedPath) {
        if (normalizedPath == null || normalizedPath.isBlank()) {
            return;
        }

        final String marker = "/#dev/temporary/presets/";
        final String suffix = "_settings.txt";

        int markerIdx = normalizedPath.indexOf(marker);
        if (markerIdx < 0 || !normalizedPath.endsWith(suffix)) {
            return;
        }

        int relStart = markerIdx + marker.length();
        int relEnd = normalizedPath.length() - suffix.length();
        // Nothing between marker and suffix leaves no usable key, so every entry is dropped
        // instead.
        if (relStart >= relEnd) {
            cache.clear();
            return;
        }

        String key = normalizedPath.substring(relStart, relEnd);
        if (key.isBlank()) {
            cache.clear();
            return;
        }

        cache.remove(key);
    }

    public static void clearAll() {
        cache.clear();
        warmupInFlight.clear();
    }

    private static Parsed parseFromDisk(String pathSettings) {
        if (Handcode.path_config == null || Handcode.path_config.isBlank()) {
            return Parsed.empty();
        }

        String settingsPath = Handcode.path_config + "/#dev/temporary/presets/" + pathSettings + "_settings.txt";
        String[] lines = FileManager.readTXT(settingsPath);
        if (lines == null || lines.length == 0) {
            return Parsed.empty();
        }

        boolean canDisableRoots = false;
        boolean canLeavesDecay = false;
        boolean canLeavesDrop = false;
        boolean canLeavesRegrow = false;
        // Two slots, filled from leaf keys ending in 01 and 02; 0 means the value was in neither
        // leaf list.
        int[] leafTypes = new int[2];

        // Maps each Block or Function key to its raw value; a repeated key keeps the value from
        // the later line.
        Map<String, String> tokens = new HashMap<>(64);

        for (String line : lines) {
            if (line == null) {
                continue;
            }

            // A flag line falls out of these nested ifs to the assignment below its matching
            // check; every other line ends at the continue after the Block and Function branches.
            if (!line.startsWith(KEY_CAN_LEAVES_DECAY)) {
                if (!line.startsWith(KEY_CAN_LEAVES_DROP)) {
                    if (!line.startsWith(KEY_CAN_LEAVES_REGROW)) {
                        if (line.startsWith(KEY_CAN_DISABLE_ROOTS)) {
                            canDisableRoots = parseBooleanLikeJava(line, KEY_CAN_DISABLE_ROOTS.length());
                        } else if (line.startsWith(PREFIX_BLOCK)) {
                            if (line.length() >= TEMPLATE_BLOCK_END.length()) {
                                // For "Block 001 1201 = v" this yields key "1201" and value "v"; a
                                // line long enough for the key but not the value is skipped before
                                // any token is stored.
                                String key = line.substring(TEMPLATE_BLOCK_START.length(), TEMPLATE_BLOCK_END.length());
                                if (line.length() < TEMPLATE_BLOCK_VALUE_START.length()) {
                                    continue;
                                }
                                String rawValue = line.substring(TEMPLATE_BLOCK_VALUE_START.length());
                                tokens.put(key, rawValue);

                                if (key.startsWith(LEAF_KEY_PREFIX)) {
                                    // Example: "x[y] keep" loses the suffix, then everything from
                                    // '[' on, leaving "x"; a value not ending in ']' keeps its
                                    // brackets.
                                    String leafValue = rawValue;
                                    if (leafValue.endsWith(SUFFIX_KEEP)) {
                                        leafValue = leafValue.substring(0, leafValue.length() - SUFFIX_KEEP.length());
                                    }
                                    if (leafValue.endsWith("]")) {
                                        int bracket = leafValue.indexOf('[');
                                        if (bracket >= 0) {
                                            leafValue = leafValue.substring(0, bracket);
                                        }
                                    }

                                    int idx = -1;
                                    try {
                                        // For key "1201", substring(2) is "01", giving index 0;
                                        // "1202" gives 1, and other numbers or a non-numeric tail
                                        // fall outside the array.
                                        idx = Integer.parseInt(key.substring(2)) - 1;
                                    } catch (Exception ignored) {
                                        idx = -1;
                                    }

                                    if (idx >= 0 && idx < leafTypes.length) {
                                        // Deciduous is checked first, so a value in both lists
                                        // gets 1; a value in neither list leaves the slot
                                        // unchanged.
                                        if (FileConfig.deciduous_leaves_list != null && FileConfig.deciduous_leaves_list.contains(leafValue)) {
                                            leafTypes[idx] = 1;
                                        } else if (FileConfig.coniferous_leaves_list != null && FileConfig.coniferous_leaves_list.contains(leafValue)) {
                                            leafTypes[idx] = 2;
                                        }
                                    }
                                }
                            }
                        } else if (line.startsWith(PREFIX_FUNCTION)) {
                            if (line.length() < TEMPLATE_FUNCTION_END.length()) {
                                continue;
                            }
                            // For "Function 01 123 = v" the key is "123" and the value is "v".
                            String key = line.substring(TEMPLATE_FUNCTION_START.length(), TEMPLATE_FUNCTION_END.length());
                            if (line.length() < TEMPLATE_FUNCTION_VALUE_START.length()) {
                                continue;
                            }
                            String rawValue = line.substring(TEMPLATE_FUNCTION_VALUE_START.length());
                            tokens.put(key, rawValue);
                        }
                        continue;
                    }

                    canLeavesRegrow = parseBooleanLikeJava(line, KEY_CAN_LEAVES_REGROW.length());
                    continue;
                }

                canLeavesDrop = parseBooleanLikeJava(line, KEY_CAN_LEAVES_DROP.length());
                continue;
            }

            canLeavesDecay = parseBooleanLikeJava(line, KEY_CAN_LEAVES_DECAY.length());
        }

        // An empty token map becomes the shared immutable Map.of(); otherwise callers get a
        // read-only view of the local map.
        return new Parsed(
                canDisableRoots,
                canLeavesDecay,
                canLeavesDrop,
                canLeavesRegrow,
                leafTypes,
                tokens.isEmpty() ? Map.of() : Collections.unmodifiableMap(tokens)
        );
    }

    /**
     * Same result as Boolean.parseBoolean on the text after the key: exactly four characters
     * spelling "true" in any case; trailing spaces give false.
     */
    private static boolean parseBooleanLikeJava(String line, int startIdx) {
        if (line == null) {
            return false;
        }
        int len = line.length() - startIdx;
        if (len != 4) {
            return false;
        }
        char c0 = line.charAt(startIdx);
        char c1 = line.charAt(startIdx + 1);
        char c2 = line.charAt(startIdx + 2);
        char c3 = line.charAt(startIdx + 3);
        return (c0 == 't' || c0 == 'T')
                && (c1 == 'r' || c1 == 'R')
                && (c2 == 'u' || c2 == 'U')
                && (c3 == 'e' || c3 == 'E');
    }

    /**
     * Preprocessed settings read from a preset settings file, used by runtime placement.
     */
    public record Parsed(
            boolean canDisableRoots,
            boolean canLeavesDecay,
            boolean canLeavesDrop,
            boolean canLeavesRegrow,
            int[] leafTypes,
            Map<String, String> tokens
    ) {
        private static final Parsed EMPTY = new Parsed(false, false, false, false, new int[2], Map.of());

        public static Parsed empty() {
            return EMPTY;
        }

        /**
         * Valid only if some token key is three or four ASCII digits, e.g. "1201" or "123"; a file
         * with only flags is not valid.
         */
        public boolean isValid() {
            if (tokens == null || tokens.isEmpty()) {
                return false;
            }

            // Valid when any token key is a numeric part index (### or ####).
            for (String key : tokens.keySet()) {
                if (key == null) {
                    continue;
                }
                int len = key.length();
                if ((len == 3 || len == 4) && isAsciiDigits(key)) {
                    return true;
                }
            }

            return false;
        }

        private static boolean isAsciiDigits(String s) {
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c < '0' || c > '9') {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * expiresAtMs is an absolute currentTimeMillis time: the load time plus the TTL.
     */
    private record CacheEntry(Parsed parsed, long expiresAtMs) { }
}

package com.valnera.superiortrees.worldgen.settings;

import java.util.concurrent.ConcurrentHashMap;

import tannyjung.tanshugetrees_handcode.systems.Cache;

/**
 * Fast path for reading {@code tree_type} and {@code start_height} from cached tree settings.
 *
 * <p>This avoids re-parsing the entire tree settings file when only a couple fields are needed.
 * The underlying file contents are already kept in {@code tanshugetrees_handcode.systems.Cache}.
 */
public final class TreeSettingsIndex {
    private static final String KEY_TREE_TYPE = "tree_type = ";
    private static final String KEY_START_HEIGHT = "start_height = ";
    private static final ConcurrentHashMap<String, Parsed> cache = new ConcurrentHashMap<>();

    private static final int MAX_ENTRIES = 8192;

    private TreeSettingsIndex() { }

    /**
     * Only null is rejected. Blank ids go on to the lookup.
     */
    public static Parsed get(String pathSettings) {
        if (pathSettings == null) {
            return Parsed.empty();
        }

        // The cache is cleared once it exceeds 8192 entries. There is no expiry: entries stay
        // until clearAll or an overflow clear.
        if (cache.size() > MAX_ENTRIES) {
            cache.clear();
        }

        // Empty results are cached too, so settings that appear later are not seen until the cache
        // is cleared.
        return cache.computeIfAbsent(pathSettings, TreeSettingsIndex::parseFromCache);
    }

    public static void clearAll() {
        cache.clear();
    }

    private static Parsed parseFromCache(String pathSettings) {
        String[] lines = Cache.getTreeSettings(pathSettings);
        if (lines == null || lines.length == 0) {
            return Parsed.empty();
        }

        String treeType = "";
        int startHeight = 0;
        boolean foundTreeType = false;
        boolean foundStartHeight = false;

        for (String line : lines) {
            if (line == null) {
                continue;
            }

            // A later tree_type line replaces an earlier one. A blank value clears the found flag.
            if (line.startsWith(KEY_TREE_TYPE)) {
                treeType = line.substring(KEY_TREE_TYPE.length()).trim();
                foundTreeType = !treeType.isBlank();
            } else if (line.startsWith(KEY_START_HEIGHT)) {
                String raw = line.substring(KEY_START_HEIGHT.length()).trim();
                try {
                    startHeight = Integer.parseInt(raw);
                    foundStartHeight = true;
                    // Scanning stops here, so a tree_type after start_height is never seen and the
                    // result is empty.
                    break;
                } catch (Exception ignored) {
                    // A start_height that is not an integer makes the whole entry empty, even if
                    // tree_type was found.
                    return Parsed.empty();
                }
            }
        }

        if (!foundTreeType || !foundStartHeight) {
            return Parsed.empty();
        }

        // The lines are rebuilt from trimmed values. For example, "start_height =  7 " becomes
        // "start_height = 7".
        String[] minimal = {
                KEY_TREE_TYPE + treeType,
                KEY_START_HEIGHT + startHeight
        };

        return new Parsed(treeType, startHeight, minimal);
    }

    public record Parsed(String treeType, int startHeight, String[] minimalLines) {
        private static final Parsed EMPTY = new Parsed("", 0, new String[0]);

        public static Parsed empty() {
            return EMPTY;
        }

        /**
         * Returns {@code true} when the required keys were found and contain non-blank values.
         * <br/>
         * <br/>
         * Validates {@code startHeight} presence by checking the minimal output lines.
         */
        public boolean isValid() {
            // EMPTY has no lines, so it is never valid.
            return minimalLines != null
                    && minimalLines.length == 2
                    && treeType != null
                    && !treeType.isBlank()
                    && treeType.equals(treeType.trim());
        }
    }
}

/*
 * Looks up a worldgen id's lines in the shared Cache, keeps the trimmed path_storage and
 * path_settings values, and memoizes them per id. get fills its map through computeIfAbsent, so
 * each id is parsed once until clearAll runs or the map grows past MAX_ENTRIES and is emptied.
 */
package com.valnera.superiortrees.worldgen.settings;

import java.util.concurrent.ConcurrentHashMap;

import tannyjung.tanshugetrees_handcode.systems.Cache;

/**
 * Extracts {@code path_storage} and {@code path_settings} from the cached worldgen settings.
 *
 * <p>Both strings live in Handcode's in-memory cache, so this is a cheap lookup plus a couple of
 * substring operations. Caching avoids repeatedly walking the list on hot paths.
 */
public final class WorldGenSettingsIndex {
    private static final String KEY_PATH_STORAGE = "path_storage = ";
    private static final String KEY_PATH_SETTINGS = "path_settings = ";

    private static final ConcurrentHashMap<String, Parsed> cache = new ConcurrentHashMap<>();

    private static final int MAX_ENTRIES = 4096;

    private WorldGenSettingsIndex() { }

    public static Parsed get(String id) {
        if (id == null || id.isBlank()) {
            return Parsed.empty();
        }

        // Clears everything once over the limit instead of evicting; later lookups re-read from
        // the shared Cache.
        if (cache.size() > MAX_ENTRIES) {
            cache.clear();
        }

        // Empty results are stored too, so an id whose settings were missing keeps returning empty
        // until the map is cleared.
        return cache.computeIfAbsent(id, WorldGenSettingsIndex::parseFromCache);
    }

    public static void clearAll() {
        cache.clear();
    }

    private static Parsed parseFromCache(String id) {
        String[] lines = Cache.getWorldGenSettings(id);
        if (lines == null || lines.length == 0) {
            return Parsed.empty();
        }

        String pathStorage = "";
        String pathSettings = "";
        // When a key repeats, the last line wins.
        for (String line : lines) {
            if (line == null) {
                continue;
            }

            if (line.startsWith(KEY_PATH_STORAGE)) {
                pathStorage = line.substring(KEY_PATH_STORAGE.length()).trim();
            } else if (line.startsWith(KEY_PATH_SETTINGS)) {
                pathSettings = line.substring(KEY_PATH_SETTINGS.length()).trim();
            }
        }

        // Both values are required; if either is missing or blank, the whole result is empty.
        if (pathStorage.isBlank() || pathSettings.isBlank()) {
            return Parsed.empty();
        }

        // The rebuilt lines carry the trimmed values in a fixed order: storage first, then
        // settings.
        String[] minimal = {
                KEY_PATH_STORAGE + pathStorage,
                KEY_PATH_SETTINGS + pathSettings
        };
        return new Parsed(pathStorage, pathSettings, minimal);
    }

    public record Parsed(String pathStorage, String pathSettings, String[] minimalLines) {
        private static final Parsed EMPTY = new Parsed("", "", new String[0]);

        public static Parsed empty() {
            return EMPTY;
        }

        /**
         * Returns {@code true} when both required keys were found and contain non-blank values.
         */
        public boolean isValid() {
            return minimalLines != null
                    && minimalLines.length == 2
                    && pathStorage != null
                    && !pathStorage.isBlank()
                    && pathStorage.equals(pathStorage.trim())
                    && pathSettings != null
                    && !pathSettings.isBlank()
                    && pathSettings.equals(pathSettings.trim());
        }
    }
}

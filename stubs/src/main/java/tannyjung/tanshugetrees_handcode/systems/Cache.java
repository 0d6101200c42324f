/*
 * Stand-in for the tree mod's Cache: the id dictionary kept with the world data
 * (<path_world_data>/dictionary.txt, "number = id"), and the settings lines of config_worldgen.txt
 * sections and of preset settings files.
 */
package tannyjung.tanshugetrees_handcode.systems;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import tannyjung.tanshugetrees_core.FileManager;
import tannyjung.tanshugetrees_handcode.Handcode;

public class Cache {
    private static final Map<String, String> dictionary = new ConcurrentHashMap<>();
    private static final Map<String, String> dictionaryReverse = new ConcurrentHashMap<>();
    private static final Map<String, String[]> worldGenSettings = new ConcurrentHashMap<>();
    private static final Map<String, String[]> treeSettings = new ConcurrentHashMap<>();

    /** false: id to number (assigned on first use); true: number to id, null when unknown. */
    public static synchronized String getDictionary(String key, boolean reverse) {
        String file = Handcode.path_world_data + "/dictionary.txt";
        if (dictionary.isEmpty()) {
            for (String line : FileManager.readTXT(file)) {
                int eq = line.indexOf(" = ");
                if (eq > 0) {
                    dictionaryReverse.put(line.substring(0, eq), line.substring(eq + 3));
                    dictionary.put(line.substring(eq + 3), line.substring(0, eq));
                }
            }
        }
        if (reverse) {
            return dictionaryReverse.get(key);
        }
        String number = dictionary.get(key);
        if (number == null) {
            number = Integer.toString(dictionary.size() + 1);
            dictionary.put(key, number);
            dictionaryReverse.put(number, key);
            FileManager.writeTXT(file, number + " = " + key + "\n", true);
        }
        return number;
    }

    /** The lines of the config_worldgen.txt section headed "[...] <id>". */
    public static String[] getWorldGenSettings(String id) {
        return worldGenSettings.computeIfAbsent(id, key -> {
            List<String> lines = new ArrayList<>();
            boolean inSection = false;
            for (String line : FileManager.readTXT(Handcode.path_config + "/config_worldgen.txt")) {
                if (line.startsWith("[")) {
                    inSection = line.substring(line.indexOf("] ") + 2).trim().equals(key);
                } else if (inSection) {
                    lines.add(line.trim());
                }
            }
            return lines.toArray(new String[0]);
        });
    }

    public static String[] getTreeSettings(String pathSettings) {
        return treeSettings.computeIfAbsent(pathSettings,
                key -> FileManager.readTXT(Handcode.path_config + "/#dev/temporary/presets/" + key + "_settings.txt"));
    }

    /** Empties every cache and returns about how many MB they held. */
    public static synchronized double clear() {
        long chars = 0;
        for (String[] lines : worldGenSettings.values()) {
            for (String line : lines) {
                chars += line.length();
            }
        }
        for (String[] lines : treeSettings.values()) {
            for (String line : lines) {
                chars += line.length();
            }
        }
        dictionary.clear();
        dictionaryReverse.clear();
        worldGenSettings.clear();
        treeSettings.clear();
        return chars * 2 / 1048576.0;
    }
}

/* Stand-in for the tree mod's FileConfig: its settings, loaded by apply() from <path_config>/config.txt ("key = value"). */
package tannyjung.tanshugetrees_handcode.data;

import java.lang.reflect.Field;

import tannyjung.tanshugetrees_core.FileManager;
import tannyjung.tanshugetrees_handcode.Handcode;

public class FileConfig {
    public static boolean living_tree_mechanics = true;
    public static int living_tree_mechanics_tick = 20;
    public static int living_tree_mechanics_process_limit = 100;
    public static boolean tree_location = true;
    public static boolean leaf_litter = true;
    public static boolean leaf_litter_world_gen = true;
    public static double leaf_litter_world_gen_chance = 0.1;
    public static double leaf_litter_world_gen_chance_coniferous = 0.05;
    public static double leaf_litter_remover_chance = 0.01;
    public static int leaf_litter_remover_count_limit = 100;
    public static double leaf_drop_animation_chance = 0.01;
    public static int leaf_drop_animation_count_limit = 100;
    public static boolean world_gen_roots = true;
    public static boolean abscission_world_gen = true;
    public static boolean world_gen_icon = false;
    public static int structure_detection_size = 2;
    public static int region_scan_percent = 25;
    public static String deciduous_leaves_list = "";
    public static String coniferous_leaves_list = "";

    public static void apply() {
        for (String line : FileManager.readTXT(Handcode.path_config + "/config.txt")) {
            int eq = line.indexOf(" = ");
            if (eq < 0) {
                continue;
            }
            try {
                Field field = FileConfig.class.getField(line.substring(0, eq).trim());
                String value = line.substring(eq + 3).trim();
                Class<?> type = field.getType();
                // The key names a public static field and the text is parsed by that field's type,
                // e.g. "region_scan_percent = 40" sets the int to 40; a String field takes the
                // text as is.
                field.set(null, type == boolean.class ? Boolean.parseBoolean(value) : type == int.class ? Integer.parseInt(value)
                        : type == double.class ? Double.parseDouble(value) : value);
            } catch (ReflectiveOperationException | NumberFormatException ignored) {
                // Unknown keys and malformed values keep the current setting.
            }
        }
    }
}

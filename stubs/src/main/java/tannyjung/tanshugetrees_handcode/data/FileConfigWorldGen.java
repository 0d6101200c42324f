/*
 * Stand-in for the tree mod's FileConfigWorldGen: start() rebuilds <path_config>/config_worldgen.txt
 * from the pack's copy at <path_config>/#dev/temporary/config_worldgen.txt.
 */
package tannyjung.tanshugetrees_handcode.data;

import java.io.File;

import tannyjung.tanshugetrees_core.FileManager;
import tannyjung.tanshugetrees_handcode.Handcode;

public class FileConfigWorldGen {
    public static void start() {
        String pack = Handcode.path_config + "/#dev/temporary/config_worldgen.txt";
        if (new File(pack).isFile()) {
            FileManager.writeTXT(Handcode.path_config + "/config_worldgen.txt", String.join("\n", FileManager.readTXT(pack)) + "\n", false);
        }
    }
}

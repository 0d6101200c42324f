/*
 * Stand-in for the tree mod's TXTFunction: runs a function file
 * (<path_config>/#dev/temporary/functions/<path>.txt) line by line as commands at a position.
 */
package tannyjung.tanshugetrees_core.game;

import java.io.FileNotFoundException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LevelAccessor;
import tannyjung.tanshugetrees.TanshugetreesMod;
import tannyjung.tanshugetrees_core.FileManager;
import tannyjung.tanshugetrees_handcode.Handcode;

public class TXTFunction {
    /**
     * level is unused; each nonblank line goes to GameUtils.command.run, which in this stub only
     * records the line.
     */
    public static void run(LevelAccessor level, ServerLevel levelServer, int x, int y, int z, String path, boolean reduced) {
        String file = Handcode.path_config + "/#dev/temporary/functions/" + path + ".txt";
        if (!Files.isRegularFile(Path.of(file))) {
            throw new UncheckedIOException(new FileNotFoundException(file));
        }
        for (String line : FileManager.readTXT(file)) {
            if (!line.isBlank()) {
                GameUtils.command.run(reduced, levelServer, x, y, z, line.trim());
            }
        }
        TanshugetreesMod.LOGGER.info("Ran function {} at {} {} {}", path, x, y, z);
    }
}

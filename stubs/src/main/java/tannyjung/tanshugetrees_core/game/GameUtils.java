/*
 * Stand-in for the tree mod's GameUtils.command, the bridge to Minecraft's command system: run
 * records the command in the level; result tells whether an entity with the tag the command names
 * is there.
 */
package tannyjung.tanshugetrees_core.game;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

public class GameUtils {
    public static class command {
        private static final Pattern TAG = Pattern.compile("tag=([^,\\]\\s]+)");

        public static void run(boolean reduced, ServerLevel level, double x, double y, double z, String command) {
            level.recordCommand(command);
        }

        public static boolean result(ServerLevel level, int x, int y, int z, String command) {
            level.recordCommand(command);
            Matcher matcher = TAG.matcher(command);
            if (!matcher.find()) {
                return false;
            }
            for (Entity entity : level.m_142646_().m_142273_()) {
                if (entity.m_19880_().contains(matcher.group(1))) {
                    return true;
                }
            }
            return false;
        }
    }
}

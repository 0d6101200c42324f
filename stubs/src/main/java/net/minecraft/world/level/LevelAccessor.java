/* Stand-in for Minecraft's LevelAccessor: m_7654_ gives the server. */
package net.minecraft.world.level;

import net.minecraft.server.MinecraftServer;

public interface LevelAccessor {
    MinecraftServer m_7654_();
}

/* Stand-in for Minecraft's LevelEntityGetter: m_142273_ gives every entity of the level. */
package net.minecraft.world.level.entity;

public interface LevelEntityGetter<T> {
    Iterable<T> m_142273_();
}

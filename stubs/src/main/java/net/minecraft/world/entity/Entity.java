/* Stand-in for Minecraft's Entity: a type and tags (m_19880_); m_146870_ discards it from its level. */
package net.minecraft.world.entity;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;

public class Entity {
    private final String type;
    private final Set<String> tags = new LinkedHashSet<>();
    private final ServerLevel level;

    public Entity(ServerLevel level, String type, Set<String> tags) {
        this.level = level;
        this.type = type;
        this.tags.addAll(tags);
    }

    public String type() {
        return type;
    }

    public Set<String> m_19880_() {
        return tags;
    }

    public void m_146870_() {
        level.removeEntity(this);
    }
}

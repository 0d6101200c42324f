/* Stand-in for Minecraft's NBT Tag: the common type of CompoundTag and ListTag. */
package net.minecraft.nbt;

import java.io.Serializable;

public interface Tag extends Serializable {
}

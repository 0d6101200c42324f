/* Stand-in for Minecraft's SavedData: m_77762_ marks it dirty, m_7176_ writes it into a tag. */
package net.minecraft.world.level.saveddata;

import net.minecraft.nbt.CompoundTag;

public abstract class SavedData {
    private boolean dirty;

    public void m_77762_() {
        dirty = true;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public abstract CompoundTag m_7176_(CompoundTag tag);
}

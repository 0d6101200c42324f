/* Stand-in for Minecraft's ResourceLocation: a namespaced id such as minecraft:overworld. */
package net.minecraft.resources;

public record ResourceLocation(String id) {
    @Override
    public String toString() {
        return id;
    }
}

/* Stand-in for Forge's ModLoadingContext: keeps the configs a mod registers for the host to load. */
package net.minecraftforge.fml;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ModConfig;

public class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();
    private final List<ModConfig> configs = new CopyOnWriteArrayList<>();
    private volatile String activeModId = "";

    public static ModLoadingContext get() {
        return INSTANCE;
    }

    public void setActiveModId(String modId) {
        this.activeModId = modId;
    }

    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec) {
        // The mod id comes from setActiveModId and is empty until that is called, whereas Forge
        // takes it from the active mod container.
        configs.add(new ModConfig(type, spec, activeModId));
    }

    public List<ModConfig> configs() {
        return configs;
    }
}

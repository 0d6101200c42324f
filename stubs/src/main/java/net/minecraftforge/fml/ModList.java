/* Stand-in for Forge's ModList: the mods whose META-INF/mods.toml is on the class path. */
package net.minecraftforge.fml;

import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;

public class ModList {
    private static ModList instance;
    private final List<ModContainer> mods = new java.util.ArrayList<>();

    public static synchronized ModList get() {
        if (instance == null) {
            instance = new ModList();
            try {
                for (URL url : Collections.list(ClassLoader.getSystemClassLoader().getResources("META-INF/mods.toml"))) {
                    try (InputStream in = url.openStream()) {
                        Config toml = new TomlParser().parse(in);
                        List<Config> entries = toml.get("mods");
                        for (Config mod : entries == null ? List.<Config>of() : entries) {
                            // The version is the mods.toml text as written, and a missing one
                            // becomes the text "null", whereas Forge parses it into an
                            // ArtifactVersion and fills ${file.jarVersion} from the jar manifest.
                            instance.mods.add(new ModContainer(mod.get("modId"), String.valueOf(mod.<Object>get("version"))));
                        }
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException("Cannot read mods.toml", e);
            }
        }
        return instance;
    }

    public Optional<ModContainer> getModContainerById(String modId) {
        return mods.stream().filter(m -> m.getModId().equals(modId)).findFirst();
    }

    public static class ModContainer {
        private final String modId;
        private final IModInfo info;

        ModContainer(String modId, String version) {
            this.modId = modId;
            this.info = () -> version;
        }

        public String getModId() {
            return modId;
        }

        public IModInfo getModInfo() {
            return info;
        }
    }

    public interface IModInfo {
        String getVersion();
    }
}

/*
 * Stand-in for the game's dedicated server and Forge's mod loading, the start of the program.
 * It constructs the @Mod class, registers its event subscribers, loads the mod configs, lets the
 * tree mod stand-in set its paths and apply its config, starts the server, generates a square of
 * chunks through the tree mod's world generation, runs ticks at 20 a second on the server thread,
 * then stops and saves.
 *
 * Usage: Server <game folder> [ticks] [chunk square size]
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.fml.util.thread.SidedThreadGroups;
import net.minecraftforge.server.ServerLifecycleHooks;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import tannyjung.tanshugetrees.TanshugetreesMod;
import tannyjung.tanshugetrees_handcode.Handcode;
import tannyjung.tanshugetrees_handcode.data.FileConfig;
import tannyjung.tanshugetrees_handcode.data.FileConfigWorldGen;
import tannyjung.tanshugetrees_handcode.systems.Loop;
import tannyjung.tanshugetrees_handcode.systems.world_gen.DataFolderWorldGenCleaner;
import tannyjung.tanshugetrees_handcode.systems.world_gen.TreeLocation;
import tannyjung.tanshugetrees_handcode.systems.world_gen.TreePlacer;

public final class Server {
    private static final Logger LOGGER = LogManager.getLogger("server");
    /** The Forge event bus: the mods' @Mod.EventBusSubscriber classes. */
    public static final IEventBus FORGE_BUS = new IEventBus();
    private static boolean modsLoaded;
    private static final Map<ModConfig, Long> configTimes = new HashMap<>();

    private Server() {
    }

    public static void main(String[] args) throws Exception {
        Path game = Path.of(args.length > 0 ? args[0] : ".");
        run(game, args.length > 1 ? Integer.parseInt(args[1]) : 100, args.length > 2 ? Integer.parseInt(args[2]) : 8);
    }

    /** Loads the mods (once per process) and their configs for a game folder. */
    public static synchronized void loadMods(Path game) throws Exception {
        FMLPaths.setGameDir(game);
        if (!modsLoaded) {
            modsLoaded = true;
            for (URL url : Collections.list(ClassLoader.getSystemClassLoader().getResources("META-INF/mods.toml"))) {
                scanMod(url);
            }
        }
        configTimes.clear();
        reloadChangedConfigs();
        Handcode.path_config = FMLPaths.CONFIGDIR.get().resolve("tanshugetrees").toString();
        Handcode.path_world_data = FMLPaths.GAMEDIR.get().resolve("world").resolve("tanshugetrees").toString();
        FileConfig.apply();
        FileConfigWorldGen.start();
    }

    /** Loads each config not loaded yet or whose file changed, and posts its config event. */
    public static synchronized void reloadChangedConfigs() throws IOException {
        for (ModConfig config : ModLoadingContext.get().configs()) {
            // Every config is read from the config folder, SERVER ones included, whereas Forge
            // keeps SERVER configs in the world's serverconfig folder.
            Path file = FMLPaths.CONFIGDIR.get().resolve(config.getFileName());
            Long time = Files.exists(file) ? Files.getLastModifiedTime(file).toMillis() : null;
            if (time == null || !time.equals(configTimes.get(config))) {
                config.getSpec().load(file);
                configTimes.put(config, Files.getLastModifiedTime(file).toMillis());
                // One event type marks both first loads and reloads, whereas Forge posts
                // ModConfigEvent.Loading or ModConfigEvent.Reloading.
                FMLJavaModLoadingContext.get().getModEventBus().post(new ModConfigEvent(config));
            }
        }
    }

    /** Constructs each @Mod class found beside a mods.toml and registers its event subscribers. */
    private static void scanMod(URL modsToml) throws Exception {
        URI root = URI.create(modsToml.toString().substring(0, modsToml.toString().length() - "META-INF/mods.toml".length()));
        FileSystem jar = root.getScheme().equals("jar") ? FileSystems.newFileSystem(URI.create(root.toString().replaceAll("!/$", "")), Map.of()) : null;
        Path base = jar != null ? jar.getPath("/") : Path.of(root);
        List<String> mods = new ArrayList<>();
        List<String> subscribers = new ArrayList<>();
        try (Stream<Path> walk = Files.walk(base)) {
            for (Path file : walk.filter(p -> p.toString().endsWith(".class") && !p.toString().contains("/mixin/")).toList()) {
                try (InputStream in = Files.newInputStream(file)) {
                    new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
                        private String name;

                        @Override
                        public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
                            this.name = name.replace('/', '.');
                        }

                        @Override
                        public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                            if (descriptor.equals("Lnet/minecraftforge/fml/common/Mod;")) {
                                mods.add(name);
                            } else if (descriptor.equals("Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;")) {
                                subscribers.add(name);
                            }
                            return null;
                        }
                    }, ClassReader.SKIP_CODE);
                }
            }
        } finally {
            if (jar != null) {
                jar.close();
            }
        }
        for (String mod : mods) {
            Class<?> modClass = Class.forName(mod);
            ModLoadingContext.get().setActiveModId(modClass.getAnnotation(net.minecraftforge.fml.common.Mod.class).value());
            modClass.getConstructor().newInstance();
        }
        for (String subscriber : subscribers) {
            // Every subscriber class goes on the Forge bus, whereas Forge puts a class on the mod
            // bus when its annotation's bus attribute asks for that.
            FORGE_BUS.register(Class.forName(subscriber));
        }
    }

    public static MinecraftServer run(Path game, int ticks, int chunkSquare) throws Exception {
        loadMods(game);
        Properties level = new Properties();
        try (InputStream in = Files.newInputStream(FMLPaths.GAMEDIR.get().resolve("world").resolve("level.properties"))) {
            level.load(in);
        }
        MinecraftServer server = new MinecraftServer(FMLPaths.GAMEDIR.get().resolve("world"), Long.parseLong(level.getProperty("seed", "0")));
        Throwable[] failure = new Throwable[1];
        Thread thread = new Thread(SidedThreadGroups.SERVER, () -> {
            try {
                ServerLifecycleHooks.setCurrentServer(server);
                FORGE_BUS.post(new ServerAboutToStartEvent(server));
                server.loadLevels(Arrays.asList(level.getProperty("dimensions", "minecraft:overworld").split("\\s*,\\s*")));
                FORGE_BUS.post(new ServerStartedEvent(server));
                generateChunks(server, chunkSquare);
                runTicks(server, ticks);
                FORGE_BUS.post(new ServerStoppingEvent(server));
                server.save();
                ServerLifecycleHooks.setCurrentServer(null);
                LOGGER.info("Stopped and saved the world");
            } catch (Throwable t) {
                failure[0] = t;
            }
        }, "Server thread");
        thread.start();
        thread.join();
        if (failure[0] != null) {
            ServerLifecycleHooks.setCurrentServer(null);
            throw new IllegalStateException("Server failed", failure[0]);
        }
        return server;
    }

    /** The tree mod's world generation for the chunks of a square around 0,0, in every level. */
    public static void generateChunks(MinecraftServer server, int size) {
        for (ServerLevel level : server.m_129785_()) {
            String dimension = level.m_46472_().m_135782_().toString().replace(':', '-');
            for (int x = -size / 2; x < size - size / 2; x++) {
                for (int z = -size / 2; z < size - size / 2; z++) {
                    ChunkPos pos = new ChunkPos(x, z);
                    TreeLocation.start(level, dimension, pos);
                    TreePlacer.start(level, level, level.generator(), dimension, pos);
                    DataFolderWorldGenCleaner.start(dimension, pos);
                }
            }
            LOGGER.info("Generated {} chunks in {}", size * size, dimension);
        }
    }

    /** Runs ticks at 20 a second: the tree mod's queues and loops, then the tick events. */
    public static void runTicks(MinecraftServer server, int ticks) throws Exception {
        long start = System.nanoTime();
        for (int tick = 1; tick <= ticks; tick++) {
            Handcode.tick();
            TanshugetreesMod.tick();
            for (ServerLevel level : server.m_129785_()) {
                Loop.tick(level, level);
                if (tick % 20 == 0) {
                    Loop.second(level);
                }
            }
            FORGE_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START));
            FORGE_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
            if (tick % 20 == 0) {
                // Edited config files are picked up only here, once every 20 ticks, by comparing
                // modification times, whereas Forge watches the files for changes.
                reloadChangedConfigs();
            }
            long sleepMs = (start + tick * 50_000_000L - System.nanoTime()) / 1_000_000L;
            if (sleepMs > 0) {
                Thread.sleep(sleepMs);
            }
        }
        LOGGER.info("Ran {} ticks", ticks);
    }
}

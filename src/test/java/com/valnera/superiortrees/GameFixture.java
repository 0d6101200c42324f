/*
 * Test support shared by the mod's tests, which set up a fresh game folder, inspect the log and
 * reset state between tests. A static block attaches a capturing appender to the root logger once
 * per JVM, so every INFO-or-higher message lands in two lists: LOG, which newGame empties for each
 * test, and SEEN, which is never cleared. newGame copies the example folder, repoints the tree
 * mod's paths, resets config values and clears every cache and session latch before returning the
 * folder. configure, resetConfig, copy, bytes and count are small helpers that tests call after
 * newGame.
 */
package com.valnera.superiortrees;

import com.valnera.superiortrees.cache.WorldGenCacheHub;
import com.valnera.superiortrees.config.SuperiorTreesConfig;
import com.valnera.superiortrees.worldgen.Phase3SafetyLatch;
import com.valnera.superiortrees.worldgen.TanWorldGenRegionPressureGuard;
import com.valnera.superiortrees.worldgen.write.WriteBehindBinBuffer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.loading.FMLPaths;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import tannyjung.tanshugetrees_handcode.Handcode;
import tannyjung.tanshugetrees_handcode.systems.Cache;

/** Test helper: a copy of the example game folder, the mod's config at its defaults, and the log lines. */
public final class GameFixture {
    /**
     * Lines logged since the last newGame call; count searches this list, so a count only covers
     * the current test.
     */
    public static final List<String> LOG = new CopyOnWriteArrayList<>();
    /** Every line since the first test began, never cleared. */
    public static final List<String> SEEN = new CopyOnWriteArrayList<>();

    static {
        // The false argument asks for the current logger context without creating a new one, so
        // the appender joins the configuration the mod's loggers already use.
        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        // The null filter and layout mean the appender takes each event as is; only the formatted
        // message text is kept.
        AbstractAppender appender = new AbstractAppender("test-capture", null, null, true, Property.EMPTY_ARRAY) {
            @Override
            public void append(LogEvent event) {
                LOG.add(event.getMessage().getFormattedMessage());
                SEEN.add(event.getMessage().getFormattedMessage());
            }
        };
        // An appender must be started before it will accept events.
        appender.start();
        // Attached at INFO, so DEBUG and TRACE lines never reach LOG or SEEN; updateLoggers then
        // pushes the changed configuration to loggers that already exist.
        context.getConfiguration().getRootLogger().addAppender(appender, Level.INFO, null);
        context.updateLoggers();
    }

    private GameFixture() {
    }

    /** Copies example/ to a temporary game folder, points the paths at it and resets every cache and setting. */
    public static Path newGame(Path tempDir) {
        Path game = tempDir.resolve("game");
        // Files.copy refuses an existing target, so tempDir must not already hold a "game" folder;
        // tests pass a distinct temporary directory for each call.
        copy(Path.of("example"), game);
        FMLPaths.setGameDir(game);
        Handcode.path_config = game.resolve("config/tanshugetrees").toString();
        Handcode.path_world_data = game.resolve("world/tanshugetrees").toString();
        resetConfig();
        Cache.clear();
        WorldGenCacheHub.clearAll();
        WriteBehindBinBuffer.clearAll();
        Phase3SafetyLatch.resetForSession();
        TanWorldGenRegionPressureGuard.resetSessionState();
        // Cleared last, after all resets, so any lines those resets log do not count against the
        // test.
        LOG.clear();
        return game;
    }

    /** Loads the mods on the game folder, then sets "key = value" lines in its superior_trees-common.toml. */
    public static void configure(Path game, String... settings) throws Exception {
        // Mods are loaded first so the common toml exists before it is read and rewritten.
        standin.Server.loadMods(game);
        Path toml = game.resolve("config/superior_trees-common.toml");
        String text = Files.readString(toml);
        for (String setting : settings) {
            // The key is everything before the first " = ", so "placeRegionSoftWarnBytes = 2"
            // gives the key placeRegionSoftWarnBytes; a setting without " = " makes substring
            // throw.
            String key = setting.substring(0, setting.indexOf(" = "));
            // Multiline mode lets ^ and $ match each line; $1 keeps the line's indentation, and
            // quoteReplacement stops a $ or backslash in the setting from being read as a group
            // reference.
            text = text.replaceAll("(?m)^(\\s*)" + key + " = .*$", "$1" + java.util.regex.Matcher.quoteReplacement(setting));
        }
        Files.writeString(toml, text);
    }

    public static void resetConfig() {
        try {
            // Only public fields are visited; field.get(null) works because they are static, and
            // the instanceof test skips any field that is not a config value.
            for (Field field : SuperiorTreesConfig.class.getFields()) {
                if (field.get(null) instanceof ForgeConfigSpec.ConfigValue<?> value) {
                    reset(value);
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The type parameter captures the value's element type, so set(getDefault()) type-checks where
     * a wildcard-typed value would not.
     */
    private static <T> void reset(ForgeConfigSpec.ConfigValue<T> value) {
        value.set(value.getDefault());
    }

    public static void copy(Path from, Path to) {
        try (Stream<Path> walk = Files.walk(from)) {
            // Files.walk yields each directory before its contents, so createDirectories always
            // runs before the files inside are copied.
            for (Path source : walk.toList()) {
                // Relativizing against the source root and resolving under the target keeps the
                // layout: example/config/a.txt becomes game/config/a.txt.
                Path target = to.resolve(from.relativize(source).toString());
                if (Files.isDirectory(source)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(source, target);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static byte[] bytes(java.nio.ByteBuffer buffer) {
        byte[] out = new byte[buffer.remaining()];
        // Reading through a duplicate leaves the caller's buffer position untouched, so the same
        // buffer can be read again.
        buffer.duplicate().get(out);
        return out;
    }

    /**
     * Counts lines, not occurrences; a line holding the fragment twice counts once.
     */
    public static long count(String fragment) {
        return LOG.stream().filter(line -> line.contains(fragment)).count();
    }
}

/*
 * Stand-in for Forge's ForgeConfigSpec: values defined under push/pop sections, read from and
 * written to a TOML file with night-config. A missing file is written with defaults and
 * comments; a missing or invalid value falls back to its default and is written back.
 */
package net.minecraftforge.common;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.electronwill.nightconfig.toml.TomlParser;
import com.electronwill.nightconfig.toml.TomlWriter;

public class ForgeConfigSpec {
    private final List<ConfigValue<?>> values;

    private ForgeConfigSpec(List<ConfigValue<?>> values) {
        this.values = values;
    }

    /** Loads every value from the file, writing the file back when it was missing or held an invalid value. */
    public synchronized void load(Path file) throws IOException {
        CommentedConfig config = TomlFormat.newConfig();
        CommentedConfig ordered = TomlFormat.newConfig(LinkedHashMap::new);
        boolean rewrite = !Files.isRegularFile(file);
        if (!rewrite) {
            try (Reader reader = Files.newBufferedReader(file)) {
                config = new TomlParser().parse(reader);
            } catch (RuntimeException e) {
                rewrite = true;
            }
        }
        for (ConfigValue<?> value : values) {
            rewrite |= value.load(config, ordered);
        }
        if (rewrite) {
            Files.createDirectories(file.toAbsolutePath().getParent());
            try (Writer writer = Files.newBufferedWriter(file)) {
                new TomlWriter().write(ordered, writer);
            }
        }
    }

    public static class Builder {
        private final List<String> section = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String[] comment = new String[0];

        public Builder push(String name) {
            section.add(name);
            return this;
        }

        public Builder pop() {
            section.remove(section.size() - 1);
            return this;
        }

        public Builder comment(String... lines) {
            comment = lines;
            return this;
        }

        private <T, V extends ConfigValue<T>> V add(V value) {
            values.add(value);
            comment = new String[0];
            return value;
        }

        private List<String> path(String name) {
            List<String> path = new ArrayList<>(section);
            path.add(name);
            return path;
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(path(name), defaultValue, comment));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(new IntValue(path(name), defaultValue, comment, min, max));
        }

        public LongValue defineInRange(String name, long defaultValue, long min, long max) {
            return add(new LongValue(path(name), defaultValue, comment, min, max));
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String name, List<? extends T> defaultValue, Predicate<Object> elementValidator) {
            return add(new ConfigValue<List<? extends T>>(path(name), defaultValue, comment,
                    raw -> raw instanceof List<?> list && list.stream().allMatch(elementValidator), raw -> {
                        @SuppressWarnings("unchecked")
                        List<? extends T> list = List.copyOf((List<T>) raw);
                        return list;
                    }));
        }

        public ForgeConfigSpec build() {
            return new ForgeConfigSpec(List.copyOf(values));
        }
    }

    public static class ConfigValue<T> {
        private final List<String> path;
        private final T defaultValue;
        private final String comment;
        private final Predicate<Object> validator;
        private final Function<Object, T> converter;
        private volatile T value;

        ConfigValue(List<String> path, T defaultValue, String[] comment, Predicate<Object> validator, Function<Object, T> converter) {
            this.path = List.copyOf(path);
            this.defaultValue = defaultValue;
            this.comment = comment.length == 0 ? null : " " + String.join("\n ", comment);
            this.validator = validator;
            this.converter = converter;
        }

        /** Returns true when the file lacked the value or held an invalid one, which the default then replaces in ordered. */
        boolean load(CommentedConfig config, CommentedConfig ordered) {
            Object raw = config.get(path);
            boolean valid = raw != null && validator.test(raw);
            value = valid ? converter.apply(raw) : defaultValue;
            ordered.set(path, valid ? raw : defaultValue);
            if (comment != null) {
                ordered.setComment(path, comment);
            }
            return !valid;
        }

        /**
         * Before any load this returns the default, whereas Forge's get throws
         * IllegalStateException when its config has not been loaded.
         */
        public T get() {
            T current = value;
            return current == null ? defaultValue : current;
        }

        /**
         * Only the in-memory value changes, so the file never sees it, whereas Forge's set also
         * writes the value into the loaded config, which is saved from there.
         */
        public void set(T newValue) {
            value = newValue;
        }

        public T getDefault() {
            return defaultValue;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue, String[] comment) {
            super(path, defaultValue, comment, raw -> raw instanceof Boolean, raw -> (Boolean) raw);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, int defaultValue, String[] comment, int min, int max) {
            super(path, defaultValue, comment,
                    raw -> raw instanceof Number n && n.longValue() >= min && n.longValue() <= max, raw -> ((Number) raw).intValue());
        }
    }

    public static class LongValue extends ConfigValue<Long> {
        LongValue(List<String> path, long defaultValue, String[] comment, long min, long max) {
            super(path, defaultValue, comment,
                    raw -> raw instanceof Number n && n.longValue() >= min && n.longValue() <= max, raw -> ((Number) raw).longValue());
        }
    }
}

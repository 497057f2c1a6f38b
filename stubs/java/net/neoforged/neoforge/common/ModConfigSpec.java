// Stand-in for the host's ModConfigSpec, written from the project's calls.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.ConfigSpec;
import com.electronwill.nightconfig.core.file.FileNotFoundAction;
import com.electronwill.nightconfig.core.io.WritingMode;
import com.electronwill.nightconfig.toml.TomlParser;
import com.electronwill.nightconfig.toml.TomlWriter;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A mod's config: the values a builder defined, each with its default, its check and its comment. The
 * values are read from TOML (a file, or the text a server sent); what is missing or fails its check is
 * set to its default, and entries the spec does not define are dropped. Reading a value before the
 * config was loaded fails.
 */
public class ModConfigSpec {
    private static final Logger LOGGER = LoggerFactory.getLogger("Config");

    private final List<ConfigValue<?>> values;
    private final ConfigSpec checks = new ConfigSpec();
    private volatile CommentedConfig config;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = List.copyOf(values);
        for (ConfigValue<?> value : this.values) checks.define(value.path, (Object) value.defaultValue, value.check);
    }

    /** Reads the file (if there is one), corrects it, and writes it back when it was missing or corrected. */
    public synchronized void load(Path file) {
        // The spec reads and writes the file itself in this stub, whereas in NeoForge the mod's
        // ModConfig and the config tracker load, correct and save the file.
        boolean exists = Files.exists(file);
        CommentedConfig read = exists ? new TomlParser().parse(file, FileNotFoundAction.THROW_ERROR)
                : CommentedConfig.inMemory();
        boolean changed = correct(read, file.toString());
        config = read;
        if (!exists || changed) save(file);
    }

    /** Writes the current values, with their comments, to the file. */
    public synchronized void save(Path file) {
        CommentedConfig current = loaded();
        try {
            Path parent = file.toAbsolutePath().getParent();
            if (parent != null) Files.createDirectories(parent);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        new TomlWriter().write(current, file, WritingMode.REPLACE);
    }

    /** The current values as TOML text, as a server sends them to a joining client. */
    public String serialize() {
        return new TomlWriter().writeToString(loaded());
    }

    /** Takes the values from TOML text (as sent by the server), corrected like a file; nothing is written. */
    public synchronized void apply(String toml) {
        CommentedConfig read = new TomlParser().parse(toml);
        correct(read, "received config");
        config = read;
    }

    private CommentedConfig loaded() {
        CommentedConfig current = config;
        if (current == null) throw new IllegalStateException("the config is not loaded yet");
        return current;
    }

    /** Sets defaults where needed, drops unknown entries and puts the comments on; true if anything changed. */
    private boolean correct(CommentedConfig read, String source) {
        int corrections = checks.correct(read, (action, path, incorrect, corrected) ->
                LOGGER.warn("{}: {} {} ({} -> {})", source, action, String.join(".", path), incorrect, corrected));
        boolean changed = corrections > 0;
        for (ConfigValue<?> value : values) {
            if (value.comment == null) continue;
            if (!value.comment.equals(read.getComment(value.path))) {
                read.setComment(value.path, value.comment);
                changed = true;
            }
        }
        return changed;
    }

    Object valueAt(List<String> path) {
        return loaded().get(path);
    }

    /** Defines a spec's values in order; a comment applies to the next value defined. */
    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment;

        public Builder comment(String... lines) {
            comment = String.join("\n", lines);
            return this;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(split(path), defaultValue, comment));
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String path, List<? extends T> defaultValue,
                Supplier<T> newElementSupplier, Predicate<Object> elementValidator) {
            // The supplier is only null-checked here; NeoForge keeps it so the config screen can
            // add new list entries.
            Objects.requireNonNull(newElementSupplier);
            List<? extends T> copy = List.copyOf(defaultValue);
            Predicate<Object> check = value -> value instanceof List<?> list && list.stream().allMatch(elementValidator);
            ConfigValue<List<? extends T>> value = new ConfigValue<>(split(path), copy, check, comment);
            return add(value);
        }

        /** The spec of every value defined so far; values defined afterwards are not part of it. */
        public ModConfigSpec build() {
            ModConfigSpec spec = new ModConfigSpec(values);
            for (ConfigValue<?> value : values) value.spec = spec;
            return spec;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            comment = null;
            return value;
        }

        private static List<String> split(String path) {
            return List.copyOf(Arrays.asList(path.split("\\.")));
        }
    }

    /** One value of the config, read from the loaded config each time. */
    public static class ConfigValue<T> implements Supplier<T> {
        private final List<String> path;
        private final T defaultValue;
        private final Predicate<Object> check;
        private final String comment;
        private ModConfigSpec spec;

        ConfigValue(List<String> path, T defaultValue, Predicate<Object> check, String comment) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.check = check;
            this.comment = comment;
        }

        @Override
        @SuppressWarnings("unchecked")
        public T get() {
            // This reads the loaded config on every call, whereas NeoForge's ConfigValue caches
            // the value until the config is reloaded.
            if (spec == null) throw new IllegalStateException(String.join(".", path) + " is not part of a built spec");
            return (T) spec.valueAt(path);
        }
    }

    /** A true/false value. */
    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue, String comment) {
            super(path, defaultValue, value -> value instanceof Boolean, comment);
        }
    }
}

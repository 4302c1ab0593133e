// Stand-in for Forge's ForgeConfigSpec: a config spec backed by a TOML file, read and written with night-config.
package net.minecraftforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.electronwill.nightconfig.toml.TomlParser;
import com.electronwill.nightconfig.toml.TomlWriter;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

public class ForgeConfigSpec {
    private final List<ConfigValue<?>> values;
    private Path file;
    private String lastText; // file text as last read or saved

    private ForgeConfigSpec(List<ConfigValue<?>> values) {
        this.values = values;
    }

    public void load(Path file) {
        this.file = file;
        try {
            if (!Files.exists(file)) {
                Path parent = file.toAbsolutePath().getParent();
                if (parent != null) {
                    Files.createDirectories(parent);
                }
                values.forEach(ConfigValue::reset);
                save();
            }
            String text = Files.readString(file);
            Config config = new TomlParser().parse(new StringReader(text));
            // A missing or unusable value falls back to its default in memory only, and the file
            // keeps its text. Forge corrects the config and writes the corrected file back on
            // load.
            for (ConfigValue<?> value : values) {
                value.read(config.get(value.path));
            }
            lastText = text;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void save() {
        // The written TOML has no comments, unlike Forge, which writes each value's comment and
        // range notes into the file.
        CommentedConfig config = TomlFormat.newConfig(LinkedHashMap::new);
        for (ConfigValue<?> value : values) {
            config.set(value.path, toFileValue(value.get()));
        }
        StringWriter out = new StringWriter();
        new TomlWriter().write(config, out);
        String text = out.toString();
        try {
            Files.writeString(file, text);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        lastText = text;
    }

    public boolean isChangedOnDisk() {
        try {
            return !Files.exists(file) || !Files.readString(file).equals(lastText);
        } catch (IOException e) {
            return true;
        }
    }

    private static Object toFileValue(Object value) {
        if (value instanceof Enum<?> e) {
            return e.name();
        }
        if (value instanceof List<?> list) {
            return new ArrayList<>(list.stream().map(String::valueOf).toList());
        }
        return value;
    }

    public static class Builder {
        private final List<String> sections = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();

        public Builder() {
        }

        public Builder push(String path) {
            sections.add(path);
            return this;
        }

        public Builder pop() {
            sections.remove(sections.size() - 1);
            return this;
        }

        private List<String> pathOf(String key) {
            List<String> path = new ArrayList<>(sections);
            path.add(key);
            return List.copyOf(path);
        }

        private <C extends ConfigValue<?>> C add(C value) {
            values.add(value);
            return value;
        }

        public BooleanValue define(String key, boolean defaultValue) {
            return add(new BooleanValue(pathOf(key), defaultValue));
        }

        public <V extends Enum<V>> EnumValue<V> defineEnum(String key, V defaultValue) {
            return add(new EnumValue<>(pathOf(key), defaultValue));
        }

        @SuppressWarnings("unchecked")
        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String key, List<? extends T> defaultValue,
                Predicate<Object> elementValidator) {
            return add(new ConfigValue<>(pathOf(key), defaultValue, raw -> raw instanceof List<?> list
                    ? (List<? extends T>) list.stream().filter(elementValidator).toList() : null));
        }

        public ForgeConfigSpec build() {
            return new ForgeConfigSpec(List.copyOf(values));
        }
    }

    public static class ConfigValue<T> {
        private final List<String> path;
        private final T defaultValue;
        private final Function<Object, T> reader; // file value -> value, or null when unusable
        private T value;

        ConfigValue(List<String> path, T defaultValue, Function<Object, T> reader) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.reader = reader;
            this.value = defaultValue;
        }

        public T get() {
            // Before load this returns the default, whereas Forge throws when a value is read
            // before its config is loaded.
            return value;
        }

        public void set(T value) {
            this.value = value;
        }

        private void reset() {
            value = defaultValue;
        }

        private void read(Object raw) {
            T read = raw == null ? null : reader.apply(raw);
            value = read == null ? defaultValue : read;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue) {
            super(path, defaultValue, raw -> raw instanceof Boolean b ? b : null);
        }
    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        EnumValue(List<String> path, T defaultValue) {
            super(path, defaultValue, raw -> {
                for (T constant : defaultValue.getDeclaringClass().getEnumConstants()) {
                    if (raw instanceof String s && constant.name().equalsIgnoreCase(s)) {
                        return constant;
                    }
                }
                return null;
            });
        }
    }
}

/*
 * Keeps typed settings grouped into named sections and mirrors them to one JSON file. Sections and
 * values must be declared before load, since load only fills values that already exist and toJson
 * writes only declared keys. load parses the file over the defaults, and save serializes them
 * back. Every write goes through toJson, which rebuilds the whole tree, comment keys included,
 * from the declared values, so the file always ends up in declaration order. Each Value subclass
 * decides how a JSON primitive is parsed, clamped and written back.
 */
package com.sytelix.justreplay.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A settings file: named sections of typed values, stored as JSON.
 *
 * <p>JSON has no comments, so each comment is stored under its own key made of {@code //}
 * and the key it describes (a bare {@code //} for the file and its sections), as one string, or
 * an array of strings for several lines. Reading skips these keys. {@link Value#set} only
 * changes the value in memory; {@link #save()} writes the file.
 */
public final class ConfigFile {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigFile.class);
    /**
     * Pretty printing puts one key per line for hand editing. With HTML escaping off, characters
     * such as <, > and & in comments are written as themselves rather than as escapes.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private static final String COMMENT = "//";

    private final Path file;
    private final String header;
    /**
     * Only these sections are read or written. A section in the file that is not declared here is
     * ignored by load and dropped by the next save.
     */
    private final List<Section> sections = new ArrayList<>();

    public ConfigFile(Path file, String header) {
        this.file = file;
        this.header = header;
    }

    /** Adds a section; sections keep the order they are added in. */
    public Section section(String name, String comment) {
        Section section = new Section(name, comment);
        sections.add(section);
        return section;
    }

    /** The sections, in the order they were added. */
    public List<Section> sections() {
        return Collections.unmodifiableList(sections);
    }

    /**
     * Reads the file into the values. A missing file is created with the defaults; a file that
     * cannot be parsed logs a warning and leaves the values and the file as they are. Keys the file
     * lacks keep their values, and the file is rewritten when it differs from the values.
     */
    public void load() {
        // With nothing to read, the declared defaults are written out as a complete file.
        if (!Files.exists(file)) {
            save();
            return;
        }
        JsonObject root;
        try {
            // A file whose top level is not a JSON object makes getAsJsonObject throw, and that is
            // caught below like a syntax error.
            root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException | RuntimeException e) {
            LOGGER.warn("Could not read the settings file {}: {}", file.getFileName(), e.toString());
            // No save here, so a mistyped file stays on disk for the user to correct instead of
            // being replaced by defaults.
            return;
        }
        // After this loop the values are compared with the file as parsed. A stored 99 for an
        // integer with max 60 is read as 60, the two differ, and the file is saved back with 60.
        // JsonObject equality compares members, not their order, so reordered keys alone cause no
        // rewrite.
        for (Section section : sections) {
            if (root.get(section.name) instanceof JsonObject stored) {
                for (Value<?> value : section.values) {
                    JsonElement element = stored.get(value.key);
                    if (element != null) value.read(element);
                }
            }
        }
        // Fills in new keys and comments, and writes clamped or corrected values.
        if (!toJson().equals(root)) save();
    }

    /** Writes every value to the file; a write error is logged, not thrown. */
    public void save() {
        try {
            // toAbsolutePath comes first, because a bare relative name has no parent of its own;
            // getParent is null only at a filesystem root.
            Path dir = file.toAbsolutePath().getParent();
            if (dir != null) Files.createDirectories(dir);
            // The whole file is replaced from toJson each time, so keys or comments a user added
            // by hand are not kept.
            Files.writeString(file, GSON.toJson(toJson()) + "\n", StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException e) {
            LOGGER.warn("Could not save the settings file {}: {}", file.getFileName(), e.toString());
        }
    }

    /** Runs a group of {@link Value#set} calls, then saves once. */
    public void batch(Runnable changes) {
        // If changes throws, the exception propagates and save is skipped, leaving the values
        // already set changed only in memory.
        changes.run();
        save();
    }

    /**
     * Builds the tree that save writes and load compares against: the section comment first, then
     * each value's comment key just before the value. Example: an IntValue with comment "Frames
     * per second." and range 10..240 with default 60 gives a comment string "Frames per second.
     * Range: 10 to 240. Default: 60.".
     */
    private JsonObject toJson() {
        JsonObject root = new JsonObject();
        root.add(COMMENT, comment(header));
        for (Section section : sections) {
            JsonObject object = new JsonObject();
            object.add(COMMENT, comment(section.comment));
            for (Value<?> value : section.values) {
                object.add(COMMENT + value.key, comment(value.comment + " " + value.describe()));
                object.add(value.key, value.write());
            }
            root.add(section.name, object);
        }
        return root;
    }

    /** One line as a string, several as an array of strings. */
    private static JsonElement comment(String text) {
        // Example: "First\nSecond" becomes the array ["First", "Second"]. Because the split runs
        // after the join in toJson, describe's text ends up on the last line.
        String[] lines = text.split("\n");
        if (lines.length == 1) return new JsonPrimitive(lines[0]);
        JsonArray array = new JsonArray();
        for (String line : lines) array.add(line);
        return array;
    }

    /** A named group of values. */
    public static final class Section {
        private final String name;
        private final String comment;
        private final List<Value<?>> values = new ArrayList<>();

        private Section(String name, String comment) {
            this.name = name;
            this.comment = comment;
        }

        /** The section's key in the file. */
        public String name() {
            return name;
        }

        /** The values, in the order they were added. */
        public List<Value<?>> values() {
            return Collections.unmodifiableList(values);
        }

        /** The value stored under this key, or null when the section has none. */
        public Value<?> find(String key) {
            for (Value<?> value : values) {
                if (value.key.equals(key)) return value;
            }
            return null;
        }

        public BoolValue bool(String key, boolean def, String comment) {
            return add(new BoolValue(key, def, comment));
        }

        /** An integer kept within {@code min..max}. */
        public IntValue integer(String key, int def, int min, int max, String comment) {
            return add(new IntValue(key, def, min, max, comment));
        }

        public StringValue string(String key, String def, String comment) {
            return add(new StringValue(key, def, comment));
        }

        /** One of the constants of {@code def}'s enum, stored by name. */
        public <E extends Enum<E>> EnumValue<E> enumeration(String key, E def, String comment) {
            return add(new EnumValue<>(key, def, comment));
        }

        private <V extends Value<?>> V add(V value) {
            values.add(value);
            return value;
        }
    }

    /** One setting: its key, comment, default and current value. */
    public abstract static class Value<T> {
        private final String key;
        private final String comment;
        private final T defaultValue;
        /**
         * volatile, so a value set on one thread is seen by get on another without locking.
         */
        private volatile T value;

        Value(String key, T defaultValue, String comment) {
            this.key = key;
            this.comment = comment;
            this.defaultValue = defaultValue;
            this.value = defaultValue;
        }

        public T get() {
            return value;
        }

        /** Changes the value in memory; null sets the default. */
        public void set(T value) {
            // Non-null input always goes through fit; for an IntValue with range 0..10, set(15)
            // stores 10. The default is stored as given.
            this.value = value == null ? defaultValue : fit(value);
        }

        public String key() {
            return key;
        }

        public String comment() {
            return comment;
        }

        public T defaultValue() {
            return defaultValue;
        }

        /**
         * Sets the value from JSON. An element of the wrong kind leaves the value unchanged;
         * numbers are read as doubles and rounded.
         */
        public void read(JsonElement json) {
            // A null from parse is the one signal for an unusable entry. Arrays, objects and JSON
            // null fail the instanceof, and bad primitives make parse return null.
            T parsed = json instanceof JsonPrimitive primitive ? parse(primitive) : null;
            if (parsed != null) set(parsed);
        }

        /** The value brought within its bounds. */
        T fit(T value) {
            return value;
        }

        /** The value read from a primitive, or null when it cannot be. */
        abstract T parse(JsonPrimitive json);

        JsonElement write() {
            // This text form is used only by types without their own write. BoolValue, IntValue
            // and EnumValue override it so the JSON kind matches what they parse, and a stored
            // true or 5 then compares equal in load instead of forcing a rewrite.
            return new JsonPrimitive(value.toString());
        }

        /** The allowed and default values, shown after the comment in the file. */
        String describe() {
            // Enum defaults use name(), the form parse accepts, rather than toString, which an
            // enum may override.
            return "Default: " + (defaultValue instanceof Enum<?> constant ? constant.name() : defaultValue) + ".";
        }
    }

    /** A true/false setting. */
    public static final class BoolValue extends Value<Boolean> {
        BoolValue(String key, boolean def, String comment) {
            super(key, def, comment);
        }

        @Override
        Boolean parse(JsonPrimitive json) {
            // Only a real JSON boolean counts. The string "true" or the number 1 returns null and
            // leaves the value unchanged.
            return json.isBoolean() ? json.getAsBoolean() : null;
        }

        @Override
        JsonElement write() {
            return new JsonPrimitive(get());
        }
    }

    /** An integer setting kept within its bounds. */
    public static final class IntValue extends Value<Integer> {
        private final int min;
        private final int max;

        IntValue(String key, int def, int min, int max, String comment) {
            super(key, def, comment);
            this.min = min;
            this.max = max;
        }

        public int min() {
            return min;
        }

        public int max() {
            return max;
        }

        @Override
        Integer fit(Integer value) {
            return Math.max(min, Math.min(max, value));
        }

        @Override
        Integer parse(JsonPrimitive json) {
            try {
                // getAsDouble also parses a numeric string such as "12", and throws
                // NumberFormatException for other text or a boolean. NaN is rejected because
                // Math.max and Math.min pass it through and Math.round would turn it into 0.
                // Infinities clamp to min or max, and 7.5 in range 0..10 rounds to 8.
                double number = json.getAsDouble();
                // Clamped as a double first, so a value beyond the int range cannot wrap around.
                return Double.isNaN(number) ? null : (int) Math.round(Math.max(min, Math.min(max, number)));
            } catch (NumberFormatException notANumber) {
                return null;
            }
        }

        @Override
        JsonElement write() {
            return new JsonPrimitive(get());
        }

        @Override
        String describe() {
            return "Range: " + min + " to " + max + ". " + super.describe();
        }
    }

    /** A text setting. */
    public static final class StringValue extends Value<String> {
        StringValue(String key, String def, String comment) {
            super(key, def, comment);
        }

        @Override
        String parse(JsonPrimitive json) {
            // Any primitive is accepted, so a number in the file is taken as its text. For
            // example, 5 becomes "5", and load's comparison then rewrites it as a string.
            return json.getAsString();
        }
    }

    /** A setting that is one constant of an enum, stored by name. */
    public static final class EnumValue<E extends Enum<E>> extends Value<E> {
        private final E[] choices;

        EnumValue(String key, E def, String comment) {
            super(key, def, comment);
            // getDeclaringClass rather than getClass is used, because a constant with its own body
            // is an anonymous subclass whose getEnumConstants returns null.
            this.choices = def.getDeclaringClass().getEnumConstants();
        }

        /** Every constant of the enum, in declaration order. */
        public E[] choices() {
            return choices.clone();
        }

        @Override
        E parse(JsonPrimitive json) {
            String name = json.getAsString();
            for (E choice : choices) {
                // Case is ignored, so "fast" and "FAST" both match a constant named FAST. A name
                // with no match returns null and keeps the current value.
                if (choice.name().equalsIgnoreCase(name)) return choice;
            }
            return null;
        }

        @Override
        JsonElement write() {
            // Writes name(), so a value read as "fast" is written back as FAST, and load then
            // rewrites the file with the declared spelling.
            return new JsonPrimitive(get().name());
        }

        @Override
        String describe() {
            return "Choices: " + String.join(", ", Arrays.stream(choices).map(Enum::name).toList()) + ". "
                    + super.describe();
        }
    }
}

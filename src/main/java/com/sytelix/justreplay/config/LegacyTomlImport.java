package com.sytelix.justreplay.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One-off import of the settings an older version kept in a TOML file.
 *
 * <p>The reader accepts {@code [section]} headers, {@code key = value} lines, basic and
 * literal strings, numbers, booleans and {@code #} comments. Unknown keys are skipped;
 * known ones are read by the matching config value.
 */
final class LegacyTomlImport {

    private static final Logger LOGGER = LoggerFactory.getLogger(LegacyTomlImport.class);

    private LegacyTomlImport() {
    }

    /**
     * An unreadable file or a parse error logs one warning. Settings stored before the error stay
     * set, and nothing is thrown to the caller.
     */
    static void apply(ConfigFile target, Path toml) {
        try {
            // Keys before the first header are matched against a section whose name is empty.
            String section = "";
            int imported = 0;
            for (String raw : Files.readAllLines(toml, StandardCharsets.UTF_8)) {
                String line = raw.trim();
                if (line.isEmpty() || line.charAt(0) == '#') {
                    continue;
                }
                if (line.charAt(0) == '[') {
                    int end = line.indexOf(']');
                    // A header without a closing bracket resets to the unnamed section, and a
                    // dotted name such as a.b stays one name.
                    section = end < 0 ? "" : line.substring(1, end).trim();
                    continue;
                }
                int eq = line.indexOf('=');
                // Skips lines with no '=' or with nothing before it.
                if (eq <= 0) {
                    continue;
                }
                // The line splits at the first '=', so a key cannot contain one.
                if (store(target, section, line.substring(0, eq).trim(),
                        line.substring(eq + 1).trim())) {
                    imported++;
                }
            }
            LOGGER.info("Imported {} settings from {}", imported, toml.getFileName());
        } catch (IOException | RuntimeException e) {
            LOGGER.warn("Could not import the old settings from {}: {}", toml.getFileName(), e.toString());
        }
    }

    private static boolean store(ConfigFile target, String sectionName, String key, String text) {
        if (text.isEmpty()) {
            return false;
        }
        // A key matches only inside the section of the same name. The count grows only when a
        // known key gets a non-empty value.
        for (ConfigFile.Section section : target.sections()) {
            if (section.name().equals(sectionName)) {
                ConfigFile.Value<?> value = section.find(unquote(key));
                if (value != null) {
                    value.read(parse(text));
                    return true;
                }
            }
        }
        return false; // a key this version no longer has
    }

    /**
     * The value after {@code =}, as a JSON primitive: quoted values become strings,
     * {@code true} and {@code false} booleans, numbers doubles, anything else a bare
     * string. A trailing {@code #} comment after an unquoted value is dropped.
     */
    private static JsonElement parse(String text) {
        char first = text.charAt(0);
        if (first == '"' || first == '\'') {
            return new JsonPrimitive(unquote(text));
        }
        // "5 # minutes" gives 5.0. A '#' inside quotes is kept, since quoted text returns above.
        int comment = text.indexOf('#');
        String bare = (comment < 0 ? text : text.substring(0, comment)).trim();
        if (bare.equals("true") || bare.equals("false")) {
            return new JsonPrimitive(Boolean.parseBoolean(bare));
        }
        try {
            // Every number becomes a double, so 16 reads as 16.0; converting it is left to the
            // value's read.
            return new JsonPrimitive(Double.parseDouble(bare));
        } catch (NumberFormatException notANumber) {
            return new JsonPrimitive(bare);
        }
    }

    /** Strips one pair of quotes, undoing the simple escapes a TOML basic string can hold. */
    private static String unquote(String text) {
        if (text.isEmpty() || text.charAt(0) != '"' && text.charAt(0) != '\'') {
            return text;
        }
        char quote = text.charAt(0);
        StringBuilder out = new StringBuilder();
        // Without a closing quote, the rest of the line is taken. Text after the closing quote,
        // such as a comment, is dropped.
        for (int i = 1; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == quote) {
                break; // the closing quote
            }
            // Escapes apply only in double quotes, and a trailing backslash is kept as is.
            if (c == '\\' && quote == '"' && i + 1 < text.length()) {
                char next = text.charAt(++i);
                switch (next) {
                    case 'n' -> out.append('\n');
                    case 't' -> out.append('\t');
                    default -> out.append(next); // \\ and \" mean themselves
                }
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }
}

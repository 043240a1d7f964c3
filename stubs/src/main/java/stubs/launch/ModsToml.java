// Stand-in host's reader of the loaders' mods.toml files (NeoForge and Forge): the modId and version of
// each [[mods]] table, for every such file the class loader finds.
package stubs.launch;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ModsToml {
    private static final Pattern ENTRY = Pattern.compile("^\\s*(modId|version)\\s*=\\s*\"([^\"]*)\"");

    public record Mod(String id, String version) {
    }

    private ModsToml() {
    }

    /** The mods of each file named {@code metadata} on the class path, one list per file. */
    public static List<List<Mod>> read(ClassLoader classes, String metadata) {
        List<List<Mod>> files = new ArrayList<>();
        try {
            Enumeration<URL> urls = classes.getResources(metadata);
            while (urls.hasMoreElements()) {
                files.add(read(urls.nextElement()));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return files;
    }

    private static List<Mod> read(URL url) throws IOException {
        List<Mod> mods = new ArrayList<>();
        String id = null;
        String version = "0";
        boolean inMods = false;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream(), StandardCharsets.UTF_8))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                if (line.trim().startsWith("[")) {
                    if (id != null) {
                        mods.add(new Mod(id, version));
                    }
                    id = null;
                    version = "0";
                    inMods = line.trim().equals("[[mods]]");
                    continue;
                }
                Matcher entry = ENTRY.matcher(line);
                // Only modId and version lines in double quotes inside a [[mods]] table are read
                // here; other TOML forms, such as single-quoted strings, are skipped, unlike a
                // full TOML parser.
                if (inMods && entry.find()) {
                    if (entry.group(1).equals("modId")) {
                        id = entry.group(2);
                    } else {
                        version = entry.group(2);
                    }
                }
            }
        }
        if (id != null) {
            mods.add(new Mod(id, version));
        }
        return mods;
    }
}

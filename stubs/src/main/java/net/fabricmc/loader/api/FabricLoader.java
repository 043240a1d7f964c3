// Stand-in for Fabric's FabricLoader: the game directory and the mods found on the class path by their fabric.mod.json, written from the mod's calls.
package net.fabricmc.loader.api;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.loader.api.metadata.ModMetadata;

public final class FabricLoader {
    private static FabricLoader instance;

    private final Path gameDir;
    private final Map<String, ModContainer> mods;

    private FabricLoader(Path gameDir, Map<String, ModContainer> mods) {
        this.gameDir = gameDir;
        this.mods = mods;
    }

    /** Before any setup, the working directory and the mods this class's loader sees. */
    public static synchronized FabricLoader getInstance() {
        if (instance == null) {
            setup(Path.of(""), FabricLoader.class.getClassLoader());
        }
        return instance;
    }

    /** The launch's setup: the game directory, and the mods whose fabric.mod.json the class loader finds. */
    public static synchronized void setup(Path gameDir, ClassLoader classes) {
        Map<String, ModContainer> mods = new LinkedHashMap<>();
        try {
            // Only mods with a fabric.mod.json on the class path are found, so
            // isModLoaded("minecraft") is false here, unlike Fabric Loader, which also lists
            // built-in mods such as minecraft and java.
            Enumeration<URL> files = classes.getResources("fabric.mod.json");
            while (files.hasMoreElements()) {
                try (Reader reader = new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    String id = json.get("id").getAsString();
                    // A missing version becomes "0" here; Fabric Loader rejects such a file.
                    String version = json.has("version") ? json.get("version").getAsString() : "0";
                    String name = json.has("name") ? json.get("name").getAsString() : id;
                    mods.put(id, new ModContainer(new ModMetadata(id, name, new Version(version), json)));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        instance = new FabricLoader(gameDir.toAbsolutePath().normalize(), mods);
    }

    public boolean isModLoaded(String id) {
        return mods.containsKey(id);
    }

    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }

    public Collection<ModContainer> getAllMods() {
        return Collections.unmodifiableCollection(mods.values());
    }

    public Path getGameDir() {
        return gameDir;
    }

    public Path getConfigDir() {
        return gameDir.resolve("config");
    }
}

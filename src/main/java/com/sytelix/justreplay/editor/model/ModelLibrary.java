package com.sytelix.justreplay.editor.model;

import com.mojang.blaze3d.platform.NativeImage;
import com.sytelix.justreplay.JustReplay;
import com.sytelix.justreplay.gui.ui.JrTexture;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.resources.Identifier;

/**
 * The models dropped in the {@code justreplay/models} folder of the game directory.
 *
 * Loading a model is lazy and kept behind a try/catch: a malformed model is logged and
 * remembered as failed instead of crashing.
 */
public final class ModelLibrary {

    /**
     * Compared case-insensitively when listing, so "Robot.BBMODEL" is also accepted.
     */
    public static final String EXTENSION = ".bbmodel";

    /** Copied into the folder when it is created. */
    private static final String EXAMPLE = "example.bbmodel";

    /**
     * Entry i of textures belongs to texture i of the model. It holds the missing-texture location
     * when that texture has no PNG data or the PNG could not be read.
     */
    public record Loaded(BbModel model, Identifier[] textures) {
    }

    /**
     * A name is in LOADED or in FAILED, never both, because get stores each attempt in exactly one
     * of them.
     */
    private static final Map<String, Loaded> LOADED = new HashMap<>();
    /** Models that failed to load once - not retried until reloaded. */
    private static final Set<String> FAILED = new HashSet<>();
    /**
     * Only identifiers registered with the texture manager go here. Releasing walks this list, so
     * the shared missing texture is never released.
     */
    private static final List<Identifier> UPLOADED = new ArrayList<>();

    /** Counter baked into the texture names so a reloaded model gets fresh ones. */
    private static int generation;

    private ModelLibrary() {
    }

    /**
     * The folder is created, and the example copied, only when the directory is absent. On failure
     * the path is still returned, so listing comes back empty and loading reports not found.
     */
    public static Path folder() {
        Path dir = Minecraft.getInstance().gameDirectory.toPath().resolve("justreplay").resolve("models");
        try {
            if (!Files.isDirectory(dir)) {
                Files.createDirectories(dir);
                // A jar without the example resource gives a null stream, and the copy is skipped.
                try (InputStream in = ModelLibrary.class.getResourceAsStream("/assets/justreplay/models/" + EXAMPLE)) {
                    if (in != null) {
                        Files.copy(in, dir.resolve(EXAMPLE));
                    }
                }
            }
        } catch (Exception e) {
            JustReplay.LOGGER.warn("Cannot prepare the models folder {}: {}", dir, e.toString());
        }
        return dir;
    }

    /** The available {@code .bbmodel} file names, sorted. */
    public static List<String> list() {
        List<String> names = new ArrayList<>();
        Path dir = folder();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir)) {
            for (Path p : stream) {
                String name = p.getFileName().toString();
                // Directories whose name ends in the extension are left out.
                if (name.toLowerCase(Locale.ROOT).endsWith(EXTENSION) && Files.isRegularFile(p)) {
                    names.add(name);
                }
            }
        } catch (Exception e) {
            JustReplay.LOGGER.warn("Cannot list the models folder {}: {}", dir, e.toString());
        }
        names.sort(String.CASE_INSENSITIVE_ORDER);
        return names;
    }

    /** Null when the file is missing or unreadable. */
    public static Loaded get(String fileName) {
        if (fileName == null || fileName.isBlank()) {
            return null;
        }
        // A cached model or an earlier failure returns here without touching the disk. A failure
        // returns null.
        Loaded loaded = LOADED.get(fileName);
        if (loaded != null || FAILED.contains(fileName)) {
            return loaded;
        }
        try {
            loaded = load(fileName);
            LOADED.put(fileName, loaded);
        } catch (Throwable t) {
            FAILED.add(fileName);
            JustReplay.LOGGER.warn("Cannot load Blockbench model {}: {}", fileName, t.toString());
        }
        return loaded;
    }

    /** The animation names of a model - empty when the model is missing or has none. */
    public static List<String> animations(String fileName) {
        if (fileName == null || fileName.isBlank()) {
            return List.of();
        }
        // A file that does not exist returns early instead of being logged and recorded as failed.
        if (!LOADED.containsKey(fileName) && !exists(fileName)) {
            return List.of();
        }
        Loaded loaded = get(fileName);
        // Copied so callers cannot change the model's own map.
        return loaded == null ? List.of() : new ArrayList<>(loaded.model().animations.keySet());
    }

    private static boolean exists(String fileName) {
        try {
            return Files.isRegularFile(folder().resolve(fileName));
        } catch (RuntimeException e) {
            // An invalid file name counts as missing.
            return false;
        }
    }

    /** Drops the cached model so its file is read again on the next render. */
    public static void reload(String fileName) {
        Loaded loaded = LOADED.remove(fileName);
        FAILED.remove(fileName);
        if (loaded != null) {
            for (Identifier texture : loaded.textures()) {
                // remove returns false for the missing-texture location, so only this library's
                // uploads are released.
                if (UPLOADED.remove(texture)) {
                    Minecraft.getInstance().getTextureManager().release(texture);
                }
            }
        }
    }

    public static boolean isEmpty() {
        // Failures count as content, so onTick still clears them after a replay ends.
        return LOADED.isEmpty() && FAILED.isEmpty();
    }

    /** Releases every uploaded texture and forgets all models. */
    public static void releaseAll() {
        for (Identifier texture : UPLOADED) {
            Minecraft.getInstance().getTextureManager().release(texture);
        }
        UPLOADED.clear();
        LOADED.clear();
        FAILED.clear();
    }

    private static Loaded load(String fileName) throws Exception {
        Path dir = folder();
        // "../other.bbmodel" normalises to a path outside the folder and throws here. get catches
        // it and records the name as failed.
        Path file = dir.resolve(fileName).normalize();
        // No escaping the folder through the file name.
        if (!file.startsWith(dir.normalize()) || !Files.isRegularFile(file)) {
            throw new FileNotFoundException(file.toString());
        }
        List<String> warnings = new ArrayList<>();
        BbModel model = BbModel.read(file, warnings::add);
        if (!warnings.isEmpty()) {
            JustReplay.LOGGER.warn("Blockbench model {}: {}", fileName, String.join("; ", warnings));
        }

        // Global and bumped on every load, so reloading "Foo.bbmodel" moves its textures from
        // "foo_bbmodel_1/0" to "foo_bbmodel_2/0". Two names that sanitise alike still get distinct
        // paths.
        generation++;
        Identifier[] textures = new Identifier[model.textures.size()];
        String base = sanitize(fileName) + "_" + generation;
        for (int i = 0; i < textures.length; i++) {
            byte[] png = model.textures.get(i).png;
            // Set before reading, so a null or unreadable PNG leaves the missing texture in place.
            textures[i] = MissingTextureAtlasSprite.getLocation();
            if (png == null) {
                continue;
            }
            try {
                NativeImage image = NativeImage.read(png);
                Identifier id = JustReplay.id("bbmodel/" + base + "/" + i);
                Minecraft.getInstance().getTextureManager().register(id, new JrTexture("justreplay", image, false));
                // Recorded only after register succeeded.
                UPLOADED.add(id);
                textures[i] = id;
            } catch (Exception e) {
                // A malformed texture keeps the missing texture without failing the whole model.
                JustReplay.LOGGER.warn("Blockbench model {}: texture {} is not a readable PNG ({})",
                        fileName, i, e.toString());
            }
        }
        return new Loaded(model, textures);
    }

    /**
     * Lowercases and turns every character outside a-z, 0-9, '_' and '-' into '_'. For example,
     * "My Model.bbmodel" becomes "my_model_bbmodel".
     */
    private static String sanitize(String name) {
        StringBuilder out = new StringBuilder();
        for (char c : name.toLowerCase(Locale.ROOT).toCharArray()) {
            out.append((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_' || c == '-' ? c : '_');
        }
        return out.toString();
    }
}

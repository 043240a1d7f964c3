package com.sytelix.justreplay.editor;

import com.mojang.blaze3d.platform.NativeImage;
import com.sytelix.justreplay.JustReplay;
import com.sytelix.justreplay.gui.ui.JrTexture;
import com.sytelix.justreplay.replay.ReplaySession;

import java.io.FileNotFoundException;
import java.io.IOException;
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
import net.minecraft.resources.Identifier;

/**
 * Skin files for actors, loaded lazily from the skins folder into textures.
 */
public final class SkinLibrary {
    private static final Map<String, Identifier> LOADED = new HashMap<>();
    private static final Set<String> FAILED = new HashSet<>();
    private static int generation;

    private SkinLibrary() {
    }

    /** {@code justreplay/skins/} under the game directory, created on demand. */
    public static Path folder() {
        // Every list and load call goes through here and recreates the folder if needed. A failure
        // is only logged and the path is still returned.
        Path dir = Minecraft.getInstance().gameDirectory.toPath()
                .resolve("justreplay").resolve("skins");
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            JustReplay.LOGGER.warn("Cannot prepare the skins folder {}: {}", dir, e.toString());
        }
        return dir;
    }

    /** Skin file names present, sorted. */
    public static List<String> list() {
        List<String> names = new ArrayList<>();
        Path dir = folder();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir)) {
            for (Path p : stream) {
                String name = p.getFileName().toString();
                // The extension check ignores case, so ".PNG" files are listed too.
                if (name.toLowerCase(Locale.ROOT).endsWith(".png") && Files.isRegularFile(p)) {
                    names.add(name);
                }
            }
        } catch (Exception e) {
            JustReplay.LOGGER.warn("Cannot list the skins folder {}: {}", dir, e.toString());
        }
        names.sort(String.CASE_INSENSITIVE_ORDER);
        return names;
    }

    /**
     * The texture for a skin file, loading it on first use. {@code null} when
     * the file is missing or malformed.
     */
    public static Identifier get(String fileName) {
        if (fileName == null || fileName.isBlank()) return null;
        Identifier loaded = LOADED.get(fileName);
        // A file that failed once keeps returning null without being read again until reload or
        // releaseAll clears it.
        if (loaded != null || FAILED.contains(fileName)) return loaded;
        try {
            loaded = load(fileName);
            LOADED.put(fileName, loaded);
            return loaded;
        } catch (Throwable t) {
            FAILED.add(fileName);
            JustReplay.LOGGER.warn("Cannot load actor skin {}, the default skin is used instead: {}",
                    fileName, t.toString());
            return null;
        }
    }

    /** Forgets one file so it is read again on next use. */
    public static void reload(String fileName) {
        if (fileName == null) return;
        FAILED.remove(fileName);
        Identifier loaded = LOADED.remove(fileName);
        if (loaded != null) Minecraft.getInstance().getTextureManager().release(loaded);
    }

    /** Whether no skin is loaded or marked as failed. */
    public static boolean isEmpty() {
        return LOADED.isEmpty() && FAILED.isEmpty();
    }

    /** Releases every skin texture. */
    public static void releaseAll() {
        for (Identifier loaded : LOADED.values()) {
            Minecraft.getInstance().getTextureManager().release(loaded);
        }
        LOADED.clear();
        FAILED.clear();
    }

    /** Releases all skins once no replay session is running. */
    public static void onTick() {
        // The emptiness checks keep this from releasing and clearing on every tick once everything
        // is already freed.
        if (ReplaySession.current() == null && (!isEmpty() || ActorManager.hasCustomSkins())) {
            releaseAll();
            ActorManager.clearCustomSkins();
        }
    }

    private static Identifier load(String fileName) throws Exception {
        Path dir = folder().normalize();
        Path file = dir.resolve(fileName).normalize();
        // Resolving and normalizing before the prefix check rejects names that lead outside the
        // skins folder, such as "../x.png".
        if (!file.startsWith(dir) || !Files.isRegularFile(file)) {
            throw new FileNotFoundException(file.toString());
        }
        NativeImage image = NativeImage.read(Files.readAllBytes(file));
        image = checkSkin(image);
        Identifier location = JustReplay.id("actor_skins/" + sanitize(fileName));
        // Use a fresh id when this one is still in use.
        if (LOADED.containsValue(location)) {
            location = JustReplay.id("actor_skins/" + sanitize(fileName) + "_" + (++generation));
        }
        Minecraft.getInstance().getTextureManager().register(location,
                new JrTexture("justreplay", image, false));
        return location;
    }

    /** Base-layer areas of a 64x64 skin, forced opaque. */
    private static final int[][] BASE_LAYER = {
            {0, 0, 32, 16},   // head
            {0, 16, 64, 32},  // right leg, body, right arm
            {16, 48, 48, 64}, // left leg, left arm
    };

    /** Rejects skins that are not 64x64 and makes the base layer opaque. */
    private static NativeImage checkSkin(NativeImage image) throws IOException {
        int width = image.getWidth();
        int height = image.getHeight();
        if (width != 64 || height != 64) {
            // The image is closed because a rejected skin is never registered and nothing else
            // would free it.
            image.close();
            throw new IOException("a skin must be 64x64 pixels (convert old 64x32 skins "
                    + "first), this one is " + width + "x" + height);
        }
        for (int[] area : BASE_LAYER) {
            for (int y = area[1]; y < area[3]; y++) {
                for (int x = area[0]; x < area[2]; x++) {
                    // This sets the top byte to 0xFF and leaves the other three bytes as they
                    // were.
                    image.setPixel(x, y, image.getPixel(x, y) | 0xFF000000);
                }
            }
        }
        return image;
    }

    private static String sanitize(String name) {
        StringBuilder out = new StringBuilder();
        for (char c : name.toLowerCase(Locale.ROOT).toCharArray()) {
            out.append(c >= 'a' && c <= 'z' || c >= '0' && c <= '9'
                    || c == '_' || c == '-' ? c : '_');
        }
        return out.toString();
    }
}

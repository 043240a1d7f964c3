package com.sytelix.justreplay.editor.overlay;

import com.mojang.blaze3d.platform.NativeImage;
import com.sytelix.justreplay.JustReplay;
import com.sytelix.justreplay.gui.ui.JrTexture;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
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

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

/**
 * Loads the images of the {@code justreplay/images} folder as textures an overlay can
 * draw. An image is decoded once per file name and registered as a dynamic texture;
 * every overlay showing the same file shares it. {@link #reload()} drops the textures
 * so the next use re-reads the files.
 */
public final class ImageLibrary {

    /**
     * Matched case-insensitively against the file name only; the actual format is detected from
     * the bytes in decode.
     */
    private static final String[] EXTENSIONS = {".png", ".jpg", ".jpeg", ".gif"};

    /**
     * The per-side pixel limit; decode and load both check it, because the NativeImage path skips
     * decode's check.
     */
    private static final int MAX_SIDE = 8192;

    /** A decoded image: its registered texture and its pixel size. */
    public record Loaded(Identifier texture, int width, int height) {
        public float aspect() {
            // Height over width, so a 200x100 image gives 0.5; a non-positive height gives 1, and
            // width is raised to at least 1 so it never divides by zero.
            return height <= 0 ? 1f : (float) height / Math.max(1, width);
        }
    }

    /**
     * Keyed by the file name exactly as requested; only releaseAll empties it.
     */
    private static final Map<String, Loaded> LOADED = new HashMap<>();

    /**
     * Files that threw once are not read again until releaseAll clears this set.
     */
    private static final Set<String> FAILED = new HashSet<>();

    /**
     * Appended to every texture id, so a file loaded again after a reload gets a new identifier
     * and never reuses the released one.
     */
    private static int generation;

    private ImageLibrary() {}

    /** {@code <game directory>/justreplay/images}, created if missing. */
    public static Path folder() {
        Path dir = Minecraft.getInstance().gameDirectory.toPath().resolve("justreplay").resolve("images");
        try {
            Files.createDirectories(dir);
        } catch (IOException ex) {
            JustReplay.LOGGER.warn("Cannot prepare the images folder {}: {}", dir, ex.toString());
        }
        return dir;
    }

    /** Whether {@code file} is a supported image, by extension. */
    public static boolean supported(String file) {
        String lower = file.toLowerCase(Locale.ROOT);
        for (String ext : EXTENSIONS) {
            if (lower.endsWith(ext)) {
                return true;
            }
        }
        return false;
    }

    /** The supported image files directly inside the folder, sorted by name. */
    public static List<String> list() {
        List<String> names = new ArrayList<>();
        Path dir = folder();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir)) {
            for (Path entry : stream) {
                String name = entry.getFileName().toString();
                if (supported(name) && Files.isRegularFile(entry)) {
                    names.add(name);
                }
            }
        } catch (Exception ex) {
            JustReplay.LOGGER.warn("Cannot list the images folder {}: {}", dir, ex.toString());
        }
        // Case-insensitive, so "b.png" sorts between "A.png" and "C.png".
        names.sort(String.CASE_INSENSITIVE_ORDER);
        return names;
    }

    /** The loaded image for {@code file}, decoding it on first use; {@code null} if it fails. */
    public static Loaded get(String file) {
        if (file == null || file.isBlank()) {
            return null;
        }
        Loaded loaded = LOADED.get(file);
        if (loaded == null && !FAILED.contains(file)) {
            try {
                loaded = load(file);
                LOADED.put(file, loaded);
            } catch (Throwable t) {
                FAILED.add(file);
                JustReplay.LOGGER.warn("Cannot load overlay image {}: {}", file, t.toString());
            }
        }
        return loaded;
    }

    /** Whether {@code file} was tried and could not be loaded. */
    public static boolean failed(String file) {
        return file != null && FAILED.contains(file);
    }

    /** Drops every loaded image so the next {@link #get} re-reads the files. */
    public static void reload() {
        releaseAll();
    }

    /** Whether no image has been loaded or flagged so far. */
    public static boolean isEmpty() {
        return LOADED.isEmpty() && FAILED.isEmpty();
    }

    /** Releases the registered textures. */
    public static void releaseAll() {
        for (Loaded l : LOADED.values()) {
            // Each texture is released before the map forgets it; after LOADED is cleared, nothing
            // refers to them any more.
            Minecraft.getInstance().getTextureManager().release(l.texture());
        }
        LOADED.clear();
        // Clearing FAILED as well lets files that failed before be tried again.
        FAILED.clear();
        // The render types follow the textures' lifetime: both are evicted together.
        OverlayRenderer.forgetImageTypes();
    }

    private static Loaded load(String file) throws Exception {
        // Both paths are normalized, so a name like "../x.png" that resolves outside the folder
        // fails startsWith and is refused.
        Path dir = folder().normalize();
        Path path = dir.resolve(file).normalize();
        if (!path.startsWith(dir) || !Files.isRegularFile(path)) {
            throw new FileNotFoundException(path.toString());
        }
        byte[] bytes = Files.readAllBytes(path);
        NativeImage image = decode(bytes);
        // The image is closed before throwing because it never reaches a texture.
        if (image.getWidth() > MAX_SIDE || image.getHeight() > MAX_SIDE) {
            int w = image.getWidth();
            int h = image.getHeight();
            image.close();
            throw new IOException("image too large (" + w + "x" + h + ", at most " + MAX_SIDE + " pixels per side)");
        }
        generation++;
        // For example, "My Logo.PNG" with generation 3 becomes "overlay/my_logo_png_3".
        Identifier id = JustReplay.id("overlay/" + sanitize(file) + "_" + generation);
        DynamicTexture texture = new JrTexture("justreplay", image, false);
        Minecraft.getInstance().getTextureManager().register(id, texture);
        return new Loaded(id, image.getWidth(), image.getHeight());
    }

    private static NativeImage decode(byte[] bytes) throws IOException {
        // Checks the PNG signature: the byte 0x89 followed by "PNG". Shorter inputs skip straight
        // to ImageIO.
        boolean png = bytes.length > 8
                && (bytes[0] & 0xFF) == 0x89 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G';
        if (png) {
            try {
                return NativeImage.read(bytes);
            } catch (IOException ignored) {
                // Fall back to ImageIO below before giving up.
            }
        }
        // JPEG, GIF and any PNG that NativeImage rejects land here; for an animated GIF,
        // ImageIO.read returns only the first frame.
        BufferedImage buffered = ImageIO.read(new ByteArrayInputStream(bytes));
        // A null result means no ImageIO reader recognised the bytes.
        if (buffered == null) {
            throw new IOException("unsupported image format");
        }
        int w = buffered.getWidth();
        int h = buffered.getHeight();
        // Checked before allocating the NativeImage, so an oversized file never reaches the
        // per-pixel copy.
        if (w > MAX_SIDE || h > MAX_SIDE) {
            throw new IOException("image too large (" + w + "x" + h + ", at most " + MAX_SIDE + " pixels per side)");
        }
        NativeImage image = new NativeImage(w, h, false);
        for (int py = 0; py < h; py++) {
            for (int px = 0; px < w; px++) {
                int argb = buffered.getRGB(px, py); // non-alpha rasters read back opaque
                // Swaps red and blue while alpha and green stay in place: ARGB 0xFF112233 becomes
                // ABGR 0xFF332211. The 0xFF mask discards the sign bits of the arithmetic shift.
                int abgr = (argb & 0xFF00FF00) | ((argb >> 16) & 0xFF) | ((argb & 0xFF) << 16);
                image.setPixelABGR(px, py, abgr);
            }
        }
        return image;
    }

    private static String sanitize(String file) {
        StringBuilder out = new StringBuilder();
        for (char c : file.toLowerCase(Locale.ROOT).toCharArray()) {
            // Anything outside a-z, 0-9, '_' and '-' becomes '_'. Distinct names can therefore
            // collide, and the generation suffix keeps their ids apart.
            out.append(((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_' || c == '-') ? c : '_');
        }
        return out.toString();
    }
}

package com.sytelix.justreplay.editor.fx;

import com.mojang.blaze3d.platform.NativeImage;
import com.sytelix.justreplay.JustReplay;
import com.sytelix.justreplay.gui.ui.JrTexture;
import com.sytelix.justreplay.platform.Platform;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.client.renderer.texture.DynamicTexture;

/**
 * LUTs reutilisables chargees depuis des PNG du dossier gameDir/justreplay/luts. Un PNG de LUT utilise la
 * disposition "strip" (largeur N*N x hauteur N) ou une grille carree (largeur * hauteur = N^3).
 */
public final class LutLibrary {

    /**
     * stamp is the file's last-modified time in milliseconds when it was loaded.
     */
    public record Lut(DynamicTexture texture, int size, int width, int height, long stamp) {
    }

    private static final Map<String, Lut> CACHE = new HashMap<>();
    /**
     * Maps a file name to the modification time of its failed load, so an unchanged bad file is
     * neither re-read nor re-logged.
     */
    private static final Map<String, Long> FAILED = new HashMap<>();

    private LutLibrary() {
    }

    /** Folder scanned for .png LUTs (created on demand). */
    public static Path folder() {
        Path dir = Platform.get().gameDir().resolve("justreplay").resolve("luts");
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            JustReplay.LOGGER.error("Cannot create folder {}", dir, e);
        }
        return dir;
    }

    /** The {@code .png} files available in the LUT folder (sorted). */
    public static List<String> list() {
        List<String> out = new ArrayList<>();
        try (Stream<Path> s = Files.list(folder())) {
            s.filter(Files::isRegularFile)
             .map(p -> p.getFileName().toString())
             .filter(n -> n.toLowerCase(Locale.ROOT).endsWith(".png"))
             .sorted()
             .forEach(out::add);
        } catch (IOException e) {
            JustReplay.LOGGER.warn("Cannot list the LUT folder: {}", e.toString());
        }
        return out;
    }

    /** Detecte N de l'image N*N x N (bandeau) ou d'une grille carree de N^3 pixels, ou 0. */
    static int cubeSize(int w, int h) {
        // Strip example: 64x8 gives N = 8, since 64 = 8*8. The h >= 2 check rejects 1x1.
        if (w == h * h && h >= 2) return h;            // bandeau
        if (w == h) {                                   // grille carree
            // Grid example: 512x512 is 262144 pixels, whose cube root is 64, and 512 % 64 == 0, so
            // N = 64. The long multiplication keeps n^3 from overflowing int.
            int n = (int) Math.round(Math.cbrt((double) w * h));
            if (n >= 2 && (long) n * n * n == (long) w * h && w % n == 0) return n;
        }
        return 0;
    }

    /** LUT chargee (creation paresseuse depuis le fichier) ; null si introuvable/invalide (journalise une fois). */
    public static Lut get(String fileName) {
        if (fileName == null || fileName.isEmpty()) return null;
        // Rejecting separators and ".." keeps the resolved path inside the LUT folder.
        if (fileName.contains("/") || fileName.contains("\\") || fileName.contains("..")) return null;
        Lut cached = CACHE.get(fileName);
        // A cache hit ignores the file's current timestamp, so an edited LUT is only re-read after
        // reload().
        if (cached != null) return cached;
        Path path = folder().resolve(fileName);
        long stamp;
        try {
            stamp = Files.getLastModifiedTime(path).toMillis();
        } catch (IOException e) {
            // A missing file is not recorded in FAILED, so every call checks for it again.
            return null; // file not present (yet)
        }
        Long failedStamp = FAILED.get(fileName);
        // A failure is skipped only while the modification time is unchanged. Touching the file
        // triggers a retry.
        if (failedStamp != null && failedStamp == stamp) return null; // already reported (same file)
        try (InputStream in = Files.newInputStream(path)) {
            NativeImage img = NativeImage.read(NativeImage.Format.RGBA, in);
            int size = cubeSize(img.getWidth(), img.getHeight());
            if (size == 0) {
                JustReplay.LOGGER.warn("{} is {}x{}, not a LUT layout (strip N*N x N or grid like 512x512)",
                        fileName, img.getWidth(), img.getHeight());
                // The image is closed here. On success it is passed to the texture instead, and
                // reload() closes that texture.
                img.close();
                FAILED.put(fileName, stamp);
                return null;
            }
            DynamicTexture tex = new JrTexture("justreplay", img, true);
            Lut lut = new Lut(tex, size, img.getWidth(), img.getHeight(), stamp);
            CACHE.put(fileName, lut);
            JustReplay.LOGGER.info("Loaded LUT {} ({}x{}, cube {})", fileName, img.getWidth(), img.getHeight(), size);
            return lut;
        } catch (Exception e) {
            JustReplay.LOGGER.warn("Cannot read LUT {}: {}", fileName, e.toString());
            FAILED.put(fileName, stamp); // a touched file re-tries
            return null;
        }
    }

    /** Drop every cached LUT (textures closed) so the next call re-reads them from disk. */
    public static void reload() {
        // Textures are closed before the maps are cleared. Clearing FAILED also lets previously
        // rejected files be tried again.
        for (Lut lut : CACHE.values()) lut.texture().close();
        CACHE.clear();
        FAILED.clear();
    }
}

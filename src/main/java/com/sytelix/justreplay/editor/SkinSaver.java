package com.sytelix.justreplay.editor;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;
import com.sytelix.justreplay.JustReplay;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;
import net.minecraft.world.entity.Entity;

/**
 * Saves the skin a player wears right now to the skin library.
 *
 * <p>The skin texture is read back from the GPU on the render thread with
 * {@link CommandEncoder#copyTextureToBuffer}, and written out as a PNG from an IO thread. Everything
 * is best-effort: a skin that cannot be read is logged and skipped, never fatal.</p>
 */
public final class SkinSaver {
    private SkinSaver() {
        // Static helpers only.
    }

    /**
     * Saves the current skin of {@code entity} to the library, then hands the saved file name back
     * on the game thread (or {@code null} when there was nothing to save). Must be called on the
     * render thread.
     */
    public static void saveCurrent(Entity entity, String label, Consumer<String> done) {
        // Only client players carry a skin; any other entity still gets its callback, with null.
        if (!(entity instanceof AbstractClientPlayer player)) {
            done.accept(null);
            return;
        }

        try {
            boolean started = download(player.getSkin().body().texturePath(), pixels -> {
                if (pixels == null) {
                    JustReplay.LOGGER.warn("Cannot read the skin of {}", label);
                    done.accept(null);
                } else {
                    write(pixels, label, done);
                }
            });

            // Once the readback is queued, its callback is the one that reports to done, so
            // returning here keeps done from running a second time.
            if (started) {
                return;
            }
        } catch (Throwable t) {
            JustReplay.LOGGER.warn("Cannot read the skin of {}: {}", label, t.toString());
        }

        // Reached when no readback was started or setting one up threw, so the caller still hears
        // back, with null.
        done.accept(null);
    }

    /** Writes the pixels out on the IO pool, then reports the file name on the game thread. */
    private static void write(NativeImage pixels, String label, Consumer<String> done) {
        // Fetched on the calling thread and used later from the IO task to hand the result back to
        // the game thread.
        Minecraft mc = Minecraft.getInstance();

        Util.ioPool().execute(() -> {
            String written = null;

            try {
                Path file = freeFile(SkinLibrary.folder(), label);
                pixels.writeToFile(file);
                written = file.getFileName().toString();
                JustReplay.LOGGER.info("Saved the current skin of {} to {}", label, file);
            } catch (Throwable t) {
                JustReplay.LOGGER.warn("Cannot save the skin of {}: {}", label, t.toString());
            } finally {
                // Closed here on every path, so write owns pixels from the moment it is called and
                // the caller must not use them afterwards.
                pixels.close();
            }

            // written is reassigned above, so the lambda needs an effectively final copy.
            String result = written;
            mc.execute(() -> done.accept(result));
        });
    }

    /**
     * Reads back the full content of a texture and hands it to {@code result} as a newly allocated
     * image (owned by the receiver), or {@code null} on failure. Returns false when no readback was
     * started. The mapped view is closed before {@code result} runs.
     */
    private static boolean download(Identifier location, Consumer<NativeImage> result) {
        RenderSystem.assertOnRenderThread();

        AbstractTexture loaded = Minecraft.getInstance().getTextureManager().getTexture(location);
        GpuTexture texture = loaded == null ? null : loaded.getTexture();

        if (texture == null) {
            return false;
        }

        int width = texture.getWidth(0);
        int height = texture.getHeight(0);

        // The 4096 cap bounds the readback buffer: a 64x64 skin at a pixel size of 4 needs 64 * 64
        // * 4 = 16384 bytes.
        if (width <= 0 || height <= 0 || width > 4096 || height > 4096) {
            return false;
        }

        int pixelSize = texture.getFormat().pixelSize();

        GpuDevice device = RenderSystem.getDevice();
        GpuBuffer buffer = device.createBuffer(() -> "Skin readback", 9, (long) width * height * pixelSize);
        CommandEncoder encoder = device.createCommandEncoder();

        encoder.copyTextureToBuffer(texture, buffer, 0L, () -> {
            NativeImage image = null;

            try (GpuBuffer.MappedView read = encoder.mapBuffer(buffer, true, false)) {
                image = new NativeImage(width, height, false);

                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        // Rows are read as tightly packed: with width 64 and pixel size 4, pixel
                        // (2, 1) starts at byte (2 + 64) * 4 = 264.
                        image.setPixelABGR(x, y, read.data().getInt((x + y * width) * pixelSize));
                    }
                }
            } catch (Throwable t) {
                JustReplay.LOGGER.warn("Cannot map the skin readback: {}", t.toString());

                // A half-filled image is freed and replaced by null, so the receiver only ever
                // gets a complete image or null.
                if (image != null) {
                    image.close();
                    image = null;
                }
            } finally {
                // The buffer is freed in every case, before result runs.
                buffer.close();
            }

            result.accept(image);
        }, 0);

        return true;
    }

    /** A file in the library that does not exist yet, named after {@code label}. */
    static Path freeFile(Path dir, String label) {
        // Each run of disallowed characters becomes one underscore, and underscores at the ends
        // are dropped: "My Skin!" becomes "My_Skin", then "my_skin".
        String base = label == null ? "" : label.replaceAll("[^A-Za-z0-9_-]+", "_").replaceAll("^_+|_+$", "");

        if (base.isEmpty()) {
            base = "skin";
        }

        base = base.toLowerCase(Locale.ROOT);

        // Numbering starts at 1 and stops at the first name not on disk: my_skin_1.png, then
        // my_skin_2.png.
        for (int n = 1; ; n++) {
            Path file = dir.resolve(base + "_" + n + ".png");

            if (!Files.exists(file)) {
                return file;
            }
        }
    }
}

// Stand-in for the host's Screenshot: writes a render target's pixels as a PNG, written from the mod's calls.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;
import net.minecraft.network.chat.Component;

public class Screenshot {
    /** Writes the target to screenshots/name in the game directory, top row first. */
    public static void grab(File gameDirectory, String name, RenderTarget target, int downscale,
                            Consumer<Component> callback) {
        ByteBuffer pixels = target.getColorTexture().pixels();
        int width = target.width / downscale;
        int height = target.height / downscale;
        // A null name throws here, outside the try, unlike Minecraft, which then picks a
        // timestamped name; the file is also written on the calling thread, not on Minecraft's I/O
        // worker.
        Path file = gameDirectory.toPath().resolve("screenshots").resolve(name);
        try (NativeImage image = new NativeImage(width, height, false)) {
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int at = (x * downscale + (target.height - 1 - y * downscale) * target.width) * 4;
                    image.setPixelABGR(x, y, pixels.getInt(at) | 0xFF000000);
                }
            }
            Files.createDirectories(file.getParent());
            image.writeToFile(file);
            callback.accept(Component.translatable("screenshot.success", file.getFileName().toString()));
        } catch (Exception e) {
            callback.accept(Component.translatable("screenshot.failure", e.getMessage()));
        }
    }
}

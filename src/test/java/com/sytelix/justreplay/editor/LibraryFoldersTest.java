/*
 * Tests that the image and skin libraries load PNGs only from their own folders and register them
 * as textures with the client's TextureManager. Each test builds a client on a temporary game
 * directory, then writes one PNG beside the library folder and others inside it. It checks that a
 * ../ name cannot reach the outside file, that files which are not PNG are not listed, and that
 * loaded textures get derived resource paths.
 */
package com.sytelix.justreplay.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sytelix.justreplay.editor.overlay.ImageLibrary;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LibraryFoldersTest {

    /**
     * Writes a blank ARGB PNG of the given size, creating any missing parent folders first.
     */
    private static void png(Path file, int width, int height) throws IOException {
        Files.createDirectories(file.getParent());
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), "png", file.toFile());
    }

    @Test
    void imagesLoadOnlyFromTheirFolder(@TempDir Path game) throws IOException {
        // Built on the temporary directory, so the library folders resolve under this test's own
        // game folder.
        Minecraft mc = new Minecraft(game.toFile(), new User("Dev", UUID.randomUUID()));
        // The file sits where "../outside.png" from the images folder would point, so a name that
        // escaped the folder would find a real file.
        png(game.resolve("justreplay/outside.png"), 4, 2);
        Path folder = ImageLibrary.folder();
        png(folder.resolve("Logo One.png"), 4, 2);
        Files.writeString(folder.resolve("notes.txt"), "not an image");

        assertNull(ImageLibrary.get("../outside.png"), "a ../ name stays inside the images folder");
        // A refused name is remembered as failed, not just returned as null.
        assertTrue(ImageLibrary.failed("../outside.png"));
        // notes.txt is left out, so only PNG files are listed.
        assertEquals(List.of("Logo One.png"), ImageLibrary.list());
        ImageLibrary.Loaded logo = ImageLibrary.get("Logo One.png");
        assertEquals(4, logo.width());
        assertEquals(2, logo.height());
        // Resource paths allow no capitals or spaces, so "Logo One.png" becomes logo_one_png,
        // followed by a further suffix after an underscore.
        assertTrue(logo.texture().getPath().startsWith("overlay/logo_one_png_"));
        assertNotNull(mc.getTextureManager().getTexture(logo.texture()));
    }

    @Test
    void skinsLoadOnlyFromTheirFolderAndOnlyAt64x64(@TempDir Path game) throws IOException {
        Minecraft mc = new Minecraft(game.toFile(), new User("Dev", UUID.randomUUID()));
        png(game.resolve("justreplay/outside.png"), 64, 64);
        Path folder = SkinLibrary.folder();
        png(folder.resolve("legacy.png"), 64, 32);
        png(folder.resolve("Alex.png"), 64, 64);

        assertNull(SkinLibrary.get("../outside.png"), "a ../ name stays inside the skins folder");
        // Only 64x64 images are taken; the older 64x32 layout gives null.
        assertNull(SkinLibrary.get("legacy.png"), "old 64x32 skins are refused");
        Identifier alex = SkinLibrary.get("Alex.png");
        // Skin paths are the lowercased name with the dot turned into an underscore, with no extra
        // suffix.
        assertEquals("actor_skins/alex_png", alex.getPath());
        assertNotNull(mc.getTextureManager().getTexture(alex));
        SkinLibrary.releaseAll();
        // releaseAll leaves the library empty.
        assertTrue(SkinLibrary.isEmpty());
    }
}

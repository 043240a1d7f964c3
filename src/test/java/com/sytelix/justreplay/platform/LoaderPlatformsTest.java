/*
 * Builds a fake mod folder holding Fabric JSON and NeoForge and Forge TOML descriptors, and points
 * every loader's setup at it through an isolated class loader and a game folder. It then checks
 * that each Platform reports the same loader name, version, config folder and mod list from its
 * own loader.
 */
package com.sytelix.justreplay.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sytelix.justreplay.fabric.FabricPlatform;
import com.sytelix.justreplay.forge.ForgePlatform;
import com.sytelix.justreplay.neoforge.NeoForgePlatform;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoaderPlatformsTest {

    @Test
    void eachPlatformAnswersFromItsLoader(@TempDir Path dir) throws Exception {
        // The TOML files go under META-INF, while fabric.mod.json sits beside it at the folder
        // root, by resolveSibling.
        Path jar = Files.createDirectories(dir.resolve("jar/META-INF"));
        Files.writeString(jar.resolveSibling("fabric.mod.json"), "{\"id\": \"justreplay\", \"version\": \"1.4.0\"}");
        String toml = "[[mods]]\nmodId = \"justreplay\"\nversion = \"1.4.0\"\n";
        Files.writeString(jar.resolve("neoforge.mods.toml"), toml);
        Files.writeString(jar.resolve("mods.toml"), toml);
        Path game = dir.resolve("game");
        // A null parent means only this folder is visible, so the mod list holds justreplay and
        // nothing else.
        try (URLClassLoader classes = new URLClassLoader(new URL[] {jar.getParent().toUri().toURL()}, null)) {
            net.fabricmc.loader.api.FabricLoader.setup(game, classes);
            net.neoforged.fml.loading.LoadingModList.setup(classes);
            net.neoforged.fml.loading.FMLPaths.setup(game);
            net.minecraftforge.fml.loading.LoadingModList.setup(classes);
            net.minecraftforge.fml.loading.FMLPaths.setup(game);
        }
        for (Platform platform : List.of(new FabricPlatform(), new NeoForgePlatform(), new ForgePlatform())) {
            // The expected loader name comes from the class name: FabricPlatform gives "fabric"
            // and NeoForgePlatform gives "neoforge".
            String loader = platform.getClass().getSimpleName().replace("Platform", "").toLowerCase();
            assertEquals(loader, platform.loaderName());
            assertEquals("1.4.0", platform.modVersion(), loader);
            // Each loader resolves the config folder as game/config, absolute.
            assertEquals(game.toAbsolutePath().resolve("config"), platform.configDir(), loader);
            assertTrue(platform.isModLoaded("justreplay"), loader);
            assertFalse(platform.isModLoaded("voicechat"), loader);
            assertEquals(List.of("justreplay"), platform.modList(), loader);
        }
    }
}

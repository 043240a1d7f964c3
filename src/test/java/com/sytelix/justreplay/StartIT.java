/*
 * Runs the mod on Fabric, NeoForge and Forge, each in a fresh temporary game folder, with two
 * launches per loader on the same folder. The first plays in a world and checks the screens, the
 * rebound record key and the settings file created with its defaults. The second starts at the
 * title screen and reaches the config screen through a replay the first one recorded.
 */
package com.sytelix.justreplay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** The start (and the settings file): the mod starts from each loader's entry and joins the game. */
class StartIT {

    @ParameterizedTest
    @ValueSource(strings = {"fabric", "neoforge", "forge"})
    void startsOnEachLoader(String loader, @TempDir Path dir) throws Exception {
        // In a world (the scene opens it and waits): the inventory opens, the pause menu's buttons, the record key through
        // the loader's key mappings, and the REC indicator drawn by the loader's HUD layer. The key is
        // moved from F8 to F9 in options.txt, which binds only mappings the loader registered.
        Path game = dir.resolve("game");
        Files.createDirectories(game.resolve("saves/w"));
        Files.writeString(game.resolve("options.txt"), "key_key.justreplay.record:key.keyboard.f9\n");
        HostLaunch.Result world = HostLaunch.run(loader, game,
                "wait 40\nkey E\nwait 2\nscreen\nkey ESCAPE\nkey ESCAPE\nscreen\nwait 2\nkey F9\nwait 30\ntext\nquit\n",
                "-Djustreplay.scene=w", "-Djustreplay.sceneDelay=120");
        assertFalse(world.printed("Exception"), world.output());
        assertTrue(world.printed("[input] screen net.minecraft.client.gui.screens.inventory.InventoryScreen"), world.output());
        assertTrue(world.printed("[input] screen net.minecraft.client.gui.screens.PauseScreen"), world.output());
        // The tooltip naming F9 shows that the options.txt binding reached the loader's mapping,
        // and the F9 press later in the script starts the recording that the REC check looks for.
        assertTrue(world.printed("GlassButton \"Record\" x=4 y=4 w=110 h=20 icon=RECORD tip=\"Start or stop recording (key: F9)\""),
                world.output());
        assertTrue(world.printed("GlassButton \"Save last 5 minutes\" x=118 y=4"), world.output());
        // Only the start of the indicator's text is matched.
        assertTrue(world.printed("\"REC  "), world.output());
        // The settings file exists after the first start even though none was written before it.
        JsonObject recording = JsonParser.parseString(Files.readString(game.resolve("config/justreplay-client.json")))
                .getAsJsonObject().getAsJsonObject("recording");
        assertFalse(recording.get("autoRecordSingleplayer").getAsBoolean(), "created with the defaults");
        assertEquals(5, recording.get("bufferMinutes").getAsInt());

        // At the title screen: the Replays button, then the config screen from the editor's gear in
        // the replay just recorded.
        HostLaunch.Result title = HostLaunch.run(loader, game, "wait 5\nscreen\nclick 620 193\nwait 5\nclick 200 70\n"
                + "click 282 522\nwait 60\nkey G\nwait 5\nclick 843 13\nwait 2\nscreen\nquit\n");
        assertFalse(title.printed("Exception"), title.output());
        assertTrue(title.printed("[input]   com.sytelix.justreplay.gui.ui.GlassButton \"Replays\""), title.output());
        assertTrue(title.printed("[input] screen com.sytelix.justreplay.gui.JRConfigScreen \"Just Replay settings\""),
                title.output());
    }
}

// The stand-in host's Fabric part: reads the mods' fabric.mod.json, calls their client entrypoints and
// adds their registered key mappings to the options and fires Fabric API's events from the game loop.
package stubs.launch;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import com.mojang.blaze3d.vertex.PoseStack;

public final class FabricStart implements LoaderHooks {
    public FabricStart(Path gameDir) throws ReflectiveOperationException {
        FabricLoader.setup(gameDir, FabricStart.class.getClassLoader());
        // Runs only client entrypoints; Fabric Loader runs every mod's main entrypoints before
        // them.
        for (String name : entrypoints("client")) {
            ((ClientModInitializer) Class.forName(name, true, FabricStart.class.getClassLoader()).getConstructor().newInstance())
                    .onInitializeClient();
        }
        LoaderHooks.addKeyMappings(KeyMappingHelper.keyMappings());
    }

    /** The classes every mod names as entrypoints of this kind. */
    static List<String> entrypoints(String kind) {
        List<String> names = new ArrayList<>();
        for (ModContainer mod : FabricLoader.getInstance().getAllMods()) {
            JsonObject entrypoints = mod.getMetadata().json().getAsJsonObject("entrypoints");
            if (entrypoints == null || !entrypoints.has(kind)) continue;
            for (JsonElement e : entrypoints.getAsJsonArray(kind)) names.add(e.getAsString());
        }
        return names;
    }

    @Override public void tickStart(Minecraft mc) { ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(mc); }
    @Override public void tickEnd(Minecraft mc) { ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(mc); }
    /**
     * Each event gets a new, empty PoseStack, not the one the level renderer is drawing with.
     */
    @Override public void afterTranslucent() { LevelRenderEvents.AFTER_TRANSLUCENT_TERRAIN.invoker().afterTranslucentTerrain(new LevelRenderContext(new PoseStack())); }
    @Override public void afterParticles() { LevelRenderEvents.END_MAIN.invoker().endMain(new LevelRenderContext(new PoseStack())); }
    @Override public void renderHud(GuiGraphicsExtractor graphics, DeltaTracker timer) { HudElementRegistry.render(graphics, timer); }
    /**
     * Fires only AFTER_INIT; Fabric API also fires BEFORE_INIT before the screen builds its
     * widgets.
     */
    @Override public void screenInit(Screen screen) {
        ScreenEvents.AFTER_INIT.invoker().afterInit(Minecraft.getInstance(), screen, screen.width, screen.height);
    }
    @Override public void loggedIn(ClientPacketListener listener) {
        // Passes null for the packet sender, which Fabric API always supplies.
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(listener, null, Minecraft.getInstance());
    }
    @Override public void loggedOut(ClientPacketListener listener) {
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(listener, Minecraft.getInstance());
    }
}

/*
 * Connects the mod's client hooks and renderers to Fabric's tick, connection, HUD, level-render
 * and screen events, all registered by a single call to register. Tick start goes straight to
 * ClientHooks, while tick end first runs the post-tick hook and then the skin, audio, model and
 * overlay tick handlers in that order. Vanilla HUD elements are wrapped so that
 * ClientHooks.hidesGuiLayer decides on every frame whether each one draws. The two flags passed to
 * hideWhen sort them into player, replay and chat groups. World overlays draw in two passes: after
 * translucent terrain, and at the end of the main level render.
 */
package com.sytelix.justreplay.fabric;

import com.mojang.blaze3d.vertex.PoseStack;
import com.sytelix.justreplay.JustReplay;
import com.sytelix.justreplay.client.hook.ClientHooks;
import com.sytelix.justreplay.editor.PathRenderer;
import com.sytelix.justreplay.editor.SkinLibrary;
import com.sytelix.justreplay.editor.audio.AudioPlayer;
import com.sytelix.justreplay.editor.model.ModelRenderer;
import com.sytelix.justreplay.editor.overlay.OverlayRenderer;
import com.sytelix.justreplay.gui.EntityTool;
import com.sytelix.justreplay.gui.OverlayPlacementTool;
import com.sytelix.justreplay.gui.PlacementTool;

import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.resources.Identifier;

/// Wires every [ClientHooks] entry point to the corresponding Fabric event.
final class FabricClientEvents {
    /// Vanilla HUD elements hidden through [ClientHooks#hidesGuiLayer] as
    /// player layers.
    private static final List<Identifier> PLAYER_ELEMENTS = List.of(
            VanillaHudElements.MISC_OVERLAYS,
            VanillaHudElements.CROSSHAIR,
            VanillaHudElements.SPECTATOR_MENU,
            VanillaHudElements.HOTBAR,
            VanillaHudElements.ARMOR_BAR,
            VanillaHudElements.HEALTH_BAR,
            VanillaHudElements.FOOD_BAR,
            VanillaHudElements.AIR_BAR,
            VanillaHudElements.MOUNT_HEALTH,
            VanillaHudElements.INFO_BAR,
            VanillaHudElements.EXPERIENCE_LEVEL,
            VanillaHudElements.HELD_ITEM_TOOLTIP,
            VanillaHudElements.SPECTATOR_TOOLTIP,
            VanillaHudElements.MOB_EFFECTS,
            VanillaHudElements.SLEEP,
            VanillaHudElements.DEMO_TIMER
    );

    /// Vanilla HUD elements hidden through [ClientHooks#hidesGuiLayer] as
    /// replay layers.
    private static final List<Identifier> REPLAY_ELEMENTS = List.of(
            VanillaHudElements.BOSS_BAR,
            VanillaHudElements.SCOREBOARD,
            VanillaHudElements.OVERLAY_MESSAGE,
            VanillaHudElements.TITLE_AND_SUBTITLE,
            VanillaHudElements.PLAYER_LIST,
            VanillaHudElements.SUBTITLES
    );

    /**
     * Static-only holder; register is its only entry point.
     */
    private FabricClientEvents() {
    }

    static void register() {
        // ClientHooks supplies every key mapping, and Fabric's helper registers each one.
        ClientHooks.registerKeys(KeyMappingHelper::registerKeyMapping);

        ClientTickEvents.START_CLIENT_TICK.register(client -> ClientHooks.onClientTickPre());
        ClientTickEvents.END_CLIENT_TICK.register(client -> FabricClientEvents.onTickEnd());

        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> ClientHooks.onLoggingIn(handler.getConnection()));
        // Disconnect goes through onDisconnect because the logout hook must run on the client
        // thread.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> FabricClientEvents.onDisconnect(handler.getConnection()));

        FabricClientEvents.registerHud();

        LevelRenderEvents.AFTER_TRANSLUCENT_TERRAIN.register(FabricClientEvents::afterTranslucent);
        // This pass calls OverlayRenderer with the flag pair reversed from the one in
        // afterTranslucent, so the same method serves both passes.
        LevelRenderEvents.END_MAIN.register(context -> {
            Minecraft minecraft = Minecraft.getInstance();
            OverlayRenderer.onRenderLevel(false, true, minecraft.gameRenderer.getMainCamera(), minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(false));
        });

        // The listener returns whether the outline should still be drawn, so a true from
        // cancelsBlockHighlight suppresses it.
        LevelRenderEvents.BEFORE_BLOCK_OUTLINE.register((context, outline) -> !ClientHooks.cancelsBlockHighlight());

        // Widgets that onScreenInit creates are appended to the just-initialised screen's widget
        // list through Fabric's Screens helper.
        ScreenEvents.AFTER_INIT.register((client, screen, width, height) -> ClientHooks.onScreenInit(screen, Screens.getWidgets(screen)::add));
    }

    private static void onTickEnd() {
        // The client hooks' post-tick step runs before the per-tick updates of the editor systems
        // below.
        ClientHooks.onClientTickPost();
        SkinLibrary.onTick();
        AudioPlayer.onTick();
        ModelRenderer.onTick();
        OverlayRenderer.onTick();
    }

    /// Runs the logout hook on the client thread.
    private static void onDisconnect(Connection connection) {
        Minecraft minecraft = Minecraft.getInstance();
        // When already on the client thread the hook runs immediately. Otherwise execute queues it
        // to run there later.
        if (minecraft.isSameThread()) {
            ClientHooks.onLoggingOut(connection);
        } else {
            minecraft.execute(() -> ClientHooks.onLoggingOut(connection));
        }
    }

    private static void registerHud() {
        // Player elements pass (false, false), replay elements (true, false) and chat (true,
        // true). hidesGuiLayer receives exactly these flags for each element.
        for (Identifier element : FabricClientEvents.PLAYER_ELEMENTS) {
            FabricClientEvents.hideWhen(element, false, false);
        }
        for (Identifier element : FabricClientEvents.REPLAY_ELEMENTS) {
            FabricClientEvents.hideWhen(element, true, false);
        }
        FabricClientEvents.hideWhen(VanillaHudElements.CHAT, true, true);

        // The mod's own layers are appended after the vanilla elements, each drawn through its
        // render method.
        ClientHooks.registerGuiLayers((id, layer) -> HudElementRegistry.addLast(id, layer::render));

        // Added after registerGuiLayers, so the overlay placement tool draws after those layers.
        HudElementRegistry.addLast(
                JustReplay.id("overlay_tool"),
                (graphics, tickDeltaManager) -> OverlayPlacementTool.onRenderGui(graphics)
        );
    }

    private static void hideWhen(Identifier element, boolean replayLayer, boolean chatLayer) {
        // replaceElement hands over the original element as inner. Because the wrapper checks
        // hidesGuiLayer on every render, hiding can toggle at runtime without re-registering
        // anything.
        HudElementRegistry.replaceElement(element, inner -> (graphics, tickDeltaManager) -> {
            if (!ClientHooks.hidesGuiLayer(replayLayer, chatLayer)) {
                inner.extractRenderState(graphics, tickDeltaManager);
            }
        });
    }

    private static void afterTranslucent(LevelRenderContext context) {
        // The camera and partial tick come from the client, and only the pose stack comes from the
        // render context.
        Minecraft minecraft = Minecraft.getInstance();
        Camera camera = minecraft.gameRenderer.getMainCamera();
        float partialTick = minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        PoseStack poseStack = context.poseStack();

        OverlayRenderer.onRenderLevel(true, false, camera, partialTick);
        PathRenderer.onRenderLevel(camera, poseStack, partialTick);
        EntityTool.onRenderLevel(camera, poseStack);
        OverlayPlacementTool.onRenderLevel(camera);
        PlacementTool.onRenderLevel(camera, poseStack);
    }
}

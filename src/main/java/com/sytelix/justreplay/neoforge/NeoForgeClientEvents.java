/*
 * Forwards NeoForge client events to ClientHooks. ModEvents answers the registration events for
 * key mappings and GUI layers. GameEvents passes on tick, login and logout, and frame start and
 * end events, and lets ClientHooks cancel GUI layers and block outlines or override the FOV
 * modifier, the camera roll and the FOV. The only shared state is the fixed REPLAY_LAYERS set.
 */
package com.sytelix.justreplay.neoforge;

import com.sytelix.justreplay.JustReplay;
import com.sytelix.justreplay.client.hook.ClientHooks;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.KeyMapping;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ComputeFovModifierEvent;
import net.neoforged.neoforge.client.event.ExtractBlockOutlineRenderStateEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/** Client-only subscribers; they must not be loaded on a server. */
public final class NeoForgeClientEvents {

    private NeoForgeClientEvents() {}

    public static final class ModEvents {

        @SubscribeEvent
        public static void onKeys(RegisterKeyMappingsEvent event) {
            // The set lives only for this one event, so each category is registered once. A second
            // key with the same category skips registerCategory but is still registered itself.
            Set<KeyMapping.Category> registered = new HashSet<>();
            ClientHooks.registerKeys(key -> {
                if (registered.add(key.getCategory())) {
                    event.registerCategory(key.getCategory());
                }
                event.register(key);
            });
        }

        @SubscribeEvent
        public static void onLayers(RegisterGuiLayersEvent event) {
            // Each layer ClientHooks supplies is registered above all existing layers, with its
            // render method used as the layer callback.
            ClientHooks.registerGuiLayers((id, layer) -> event.registerAboveAll(id, layer::render));
        }
    }

    public static final class GameEvents {

        /** GUI layers that may be hidden while a replay is shown. */
        private static final Set<Identifier> REPLAY_LAYERS = Set.of(
                VanillaGuiLayers.CHAT,
                VanillaGuiLayers.TITLE,
                VanillaGuiLayers.SUBTITLE_OVERLAY,
                VanillaGuiLayers.BOSS_OVERLAY,
                VanillaGuiLayers.SCOREBOARD_SIDEBAR,
                VanillaGuiLayers.TAB_LIST,
                VanillaGuiLayers.OVERLAY_MESSAGE,
                JustReplay.id("hud"),
                JustReplay.id("placement"),
                JustReplay.id("entity_tool"));

        @SubscribeEvent
        public static void onTick(ClientTickEvent.Post event) {
            ClientHooks.onClientTickPost();
        }

        @SubscribeEvent
        public static void onTickPre(ClientTickEvent.Pre event) {
            ClientHooks.onClientTickPre();
        }

        @SubscribeEvent
        public static void onLoggingIn(ClientPlayerNetworkEvent.LoggingIn event) {
            ClientHooks.onLoggingIn(event.getConnection());
        }

        @SubscribeEvent
        public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
            ClientHooks.onLoggingOut(event.getConnection());
        }

        @SubscribeEvent
        public static void onGuiLayer(RenderGuiLayerEvent.Pre event) {
            Identifier name = event.getName();
            // ClientHooks gets two flags: whether the layer is one of REPLAY_LAYERS, and whether
            // it is the chat layer. For example, TAB_LIST gives (true, false) and a layer from
            // another mod gives (false, false). Cancelling the Pre event skips drawing that layer
            // for this frame.
            if (ClientHooks.hidesGuiLayer(REPLAY_LAYERS.contains(name), name.equals(VanillaGuiLayers.CHAT))) {
                event.setCanceled(true);
            }
        }

        @SubscribeEvent
        public static void onRenderFramePre(RenderFrameEvent.Pre event) {
            ClientHooks.onFramePre(event.getPartialTick().getGameTimeDeltaPartialTick(false));
        }

        @SubscribeEvent
        public static void onRenderFramePost(RenderFrameEvent.Post event) {
            ClientHooks.onFramePost(event.getPartialTick().getGameTimeDeltaPartialTick(false));
        }

        @SubscribeEvent
        public static void onFovModifier(ComputeFovModifierEvent event) {
            if (ClientHooks.locksFovModifier()) {
                // A modifier of 1.0 leaves the base FOV unscaled, so effects that would normally
                // widen or narrow the view have no effect while the lock holds.
                event.setNewFovModifier(1.0f);
            }
        }

        @SubscribeEvent
        public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
            // A null roll leaves the angle the game computed untouched.
            Float roll = ClientHooks.cameraRoll();
            if (roll != null) event.setRoll(roll);
        }

        @SubscribeEvent
        public static void onFov(ViewportEvent.ComputeFov event) {
            // ClientHooks is told whether the configured FOV setting was used. A null result keeps
            // the computed FOV, and a value is narrowed to float for the event.
            Double fov = ClientHooks.cameraFov(event.usedConfiguredFov());
            if (fov != null) event.setFOV(fov.floatValue());
        }

        @SubscribeEvent
        public static void onBlockHighlight(ExtractBlockOutlineRenderStateEvent event) {
            // Cancelling this event suppresses the outline around the targeted block for the
            // frame.
            if (ClientHooks.cancelsBlockHighlight()) event.setCanceled(true);
        }

        @SubscribeEvent
        public static void onScreenInit(ScreenEvent.Init.Post event) {
            // event::addListener lets ClientHooks add widgets to the screen that is being
            // initialized.
            ClientHooks.onScreenInit(event.getScreen(), event::addListener);
        }
    }
}

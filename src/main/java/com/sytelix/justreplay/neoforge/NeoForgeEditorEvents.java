/*
 * Game-bus subscribers that forward frame, level-stage, GUI and tick events to static hooks of the
 * replay editor. At frame start the compat hook runs at HIGHEST priority, before the
 * normal-priority frame-start handlers. The order among handlers of the same priority is not fixed
 * here. During level rendering, the first stage gives the camera and pose stack to the overlay,
 * path, entity and placement tools, and a later stage runs a second overlay pass. No state is
 * kept.
 */
package com.sytelix.justreplay.neoforge;

import com.sytelix.justreplay.compat.ReplayCompat;
import com.sytelix.justreplay.editor.PathRenderer;
import com.sytelix.justreplay.editor.SkinLibrary;
import com.sytelix.justreplay.editor.audio.AudioPlayer;
import com.sytelix.justreplay.editor.fx.FxEngine;
import com.sytelix.justreplay.editor.model.ModelRenderer;
import com.sytelix.justreplay.editor.overlay.OverlayRenderer;
import com.sytelix.justreplay.gui.EntityTool;
import com.sytelix.justreplay.gui.OverlayPlacementTool;
import com.sytelix.justreplay.gui.PlacementTool;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/** NeoForge subscribers driving the replay editor's per-frame rendering and ticking. */
public final class NeoForgeEditorEvents {

    private NeoForgeEditorEvents() {}

    public static final class GameEvents {

        private GameEvents() {}

        /** Runs before the other frame-start subscribers. */
        @SubscribeEvent(priority = EventPriority.HIGHEST)
        public static void onRenderFrameFirst(RenderFrameEvent.Pre event) {
            // HIGHEST priority places this ahead of every normal-priority RenderFrameEvent.Pre
            // handler, including the others in this class and ClientHooks.onFramePre in
            // NeoForgeClientEvents.
            ReplayCompat.Events.onRenderFrameFirst(event.getPartialTick().getGameTimeDeltaPartialTick(false));
        }

        @SubscribeEvent
        public static void onCompatRenderFrame(RenderFrameEvent.Pre event) {
            ReplayCompat.Events.onRenderFrame(event.getPartialTick().getGameTimeDeltaPartialTick(false));
        }

        @SubscribeEvent
        public static void onOverlayRenderFrame(RenderFrameEvent.Pre event) {
            OverlayRenderer.onRenderFrame();
        }

        @SubscribeEvent
        public static void onEntityToolRenderFrame(RenderFrameEvent.Pre event) {
            EntityTool.onRenderFrame();
        }

        @SubscribeEvent
        public static void onOverlayToolRenderFrame(RenderFrameEvent.Pre event) {
            OverlayPlacementTool.onRenderFrame();
        }

        @SubscribeEvent
        public static void onPlacementRenderFrame(RenderFrameEvent.Pre event) {
            PlacementTool.onRenderFrame();
        }

        @SubscribeEvent
        public static void onFrameEnd(RenderFrameEvent.Post event) {
            FxEngine.onFrameEnd();
        }

        @SubscribeEvent
        public static void onRenderLevel(RenderLevelStageEvent.AfterTranslucentBlocks event) {
            Minecraft mc = Minecraft.getInstance();
            Camera camera = mc.gameRenderer.getMainCamera();
            // The partial tick is read from Minecraft's delta tracker, because the handler does
            // not take it from this stage event.
            float partialTick = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
            // The flags (true, false) select the first overlay pass; the later stage calls with
            // (false, true).
            OverlayRenderer.onRenderLevel(true, false, camera, partialTick);
            // PathRenderer, EntityTool and PlacementTool draw with this stage's pose stack.
            // OverlayPlacementTool gets only the camera.
            PathRenderer.onRenderLevel(camera, event.getPoseStack(), partialTick);
            EntityTool.onRenderLevel(camera, event.getPoseStack());
            OverlayPlacementTool.onRenderLevel(camera);
            PlacementTool.onRenderLevel(camera, event.getPoseStack());
        }

        /** Second overlay pass, after the translucent particles. */
        @SubscribeEvent
        public static void onRenderLevelLate(RenderLevelStageEvent.AfterTranslucentParticles event) {
            Minecraft mc = Minecraft.getInstance();
            // Fetches the camera and partial tick the same way as the first pass, so both passes
            // see the same frame state.
            OverlayRenderer.onRenderLevel(false, true, mc.gameRenderer.getMainCamera(),
                    mc.getDeltaTracker().getGameTimeDeltaPartialTick(false));
        }

        /** After the GUI pass: the overlay placement tool draws into the {@code GuiGraphicsExtractor}. */
        @SubscribeEvent
        public static void onRenderGui(RenderGuiEvent.Post event) {
            // Runs after the whole GUI has been drawn for the frame, so the tool's output lands
            // above it.
            OverlayPlacementTool.onRenderGui(event.getGuiGraphics());
        }

        @SubscribeEvent
        public static void onTick(ClientTickEvent.Post event) {
            // The four tick hooks run in this fixed order at the end of every client tick.
            SkinLibrary.onTick();
            AudioPlayer.onTick();
            ModelRenderer.onTick();
            OverlayRenderer.onTick();
        }
    }
}

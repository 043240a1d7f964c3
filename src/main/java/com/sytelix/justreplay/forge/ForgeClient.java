/*
 * Connects the mod's client code to Forge's event buses and layered GUI drawing. init registers
 * the config screen factory and runs the static initializers of a fixed list of editor and tool
 * classes. It then subscribes listeners that pass ticks, logins, frame phases, world render
 * stages, FOV and camera angle computation, block highlight and screen init on to ClientHooks and
 * the editor classes. Each frame runs in a set order: ReplayCompat.Events.onRenderFrameFirst
 * first, then onFramePre, then ClientHooks.onFramePost and FxEngine.onFrameEnd. The roll stored by
 * setCameraRoll sits in a static field that the camera angle listener reads on every computation,
 * and addTopLayers and cleanHud attach the mod to the GUI layer stack.
 */
package com.sytelix.justreplay.forge;

import com.mojang.blaze3d.vertex.PoseStack;
import com.sytelix.justreplay.JustReplay;
import com.sytelix.justreplay.client.hook.ClientHooks;
import com.sytelix.justreplay.compat.ReplayCompat;
import com.sytelix.justreplay.editor.PathRenderer;
import com.sytelix.justreplay.gui.JRConfigScreen;

import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.ComputeFovModifierEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RenderHighlightEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.client.gui.overlay.ForgeLayer;
import net.minecraftforge.client.gui.overlay.ForgeLayeredDraw;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/**
 * Client-side Forge wiring.
 */
public final class ForgeClient {

    /**
     * Classes initialized eagerly during client setup.
     */
    private static final Class<?>[] PRELOADED = {
            com.sytelix.justreplay.compat.ReplayCompat.Events.class,
            com.sytelix.justreplay.editor.PathRenderer.class,
            com.sytelix.justreplay.editor.SkinLibrary.class,
            com.sytelix.justreplay.editor.audio.AudioPlayer.class,
            com.sytelix.justreplay.editor.fx.FxEngine.class,
            com.sytelix.justreplay.editor.model.ModelRenderer.class,
            com.sytelix.justreplay.editor.overlay.OverlayRenderer.class,
            com.sytelix.justreplay.gui.EntityTool.class,
            com.sytelix.justreplay.gui.OverlayPlacementTool.class,
            com.sytelix.justreplay.gui.PlacementTool.class
    };

    /** Layer drawing the overlay placement tool's GUI. */
    private static final Identifier PLACEMENT_GUI = JustReplay.id("placement_gui");

    /** The GUI channels the {@code hud} feature removes while a replay runs. */
    private static final Set<Identifier> REPLAY_LAYERS = Set.of(
            ForgeLayeredDraw.CHAT_OVERLAY,
            ForgeLayeredDraw.TITLE_OVERLAY,
            ForgeLayeredDraw.SUBTITLE_OVERLAY,
            ForgeLayeredDraw.BOSS_OVERLAY,
            ForgeLayeredDraw.SCOREBOARD,
            ForgeLayeredDraw.TAB_LIST,
            ForgeLayeredDraw.HOTBAR_MESSAGE,
            ForgeLayeredDraw.DEBUG_OVERLAY,
            // Our own layers.
            JustReplay.id("hud"),
            JustReplay.id("placement"),
            JustReplay.id("entity_tool"),
            PLACEMENT_GUI);

    /**
     * Camera roll applied in {@code ComputeCameraAngles}; zero leaves the angles untouched.
     */
    private static float cameraRoll;

    private ForgeClient() {
    }

    static void init(FMLJavaModLoadingContext context) {
        context.getContainer().registerExtensionPoint(ConfigScreenHandler.ConfigScreenFactory.class,
                () -> new ConfigScreenHandler.ConfigScreenFactory(JRConfigScreen::new));

        // Passing true as the initialize flag runs each listed class's static initializer now,
        // during client setup, instead of on its first use inside a tick or frame.
        for (Class<?> type : PRELOADED) {
            try {
                Class.forName(type.getName(), true, type.getClassLoader());
            } catch (ClassNotFoundException thrown) {
                // The class ships in this jar: an error is a broken build.
                throw new IllegalStateException(thrown);
            }
        }

        RegisterKeyMappingsEvent.BUS.addListener(event ->
                ClientHooks.registerKeys(event::register));

        // Pre and Post ticks are split so ClientHooks can act before the game tick and the editor
        // systems can update after it, in onTickPost.
        TickEvent.ClientTickEvent.Pre.BUS.addListener(event -> ClientHooks.onClientTickPre());
        TickEvent.ClientTickEvent.Post.BUS.addListener(event -> onTickPost());

        ClientPlayerNetworkEvent.LoggingIn.BUS.addListener(event ->
                ClientHooks.onLoggingIn(event.getConnection()));
        ClientPlayerNetworkEvent.LoggingOut.BUS.addListener(event ->
                ClientHooks.onLoggingOut(event.getConnection()));

        // Highest priority: runs before the other frame handlers.
        TickEvent.RenderTickEvent.Pre.BUS.addListener((byte) 127, event ->
                ReplayCompat.Events.onRenderFrameFirst(
                        event.timer().getGameTimeDeltaPartialTick(false)));
        // Registered at default priority, so within the pre-frame phase it runs after the priority
        // 127 listener above.
        TickEvent.RenderTickEvent.Pre.BUS.addListener(event ->
                onFramePre(event.timer().getGameTimeDeltaPartialTick(false)));
        // Post-frame work runs ClientHooks first, and FxEngine.onFrameEnd last of all the frame
        // handlers.
        TickEvent.RenderTickEvent.Post.BUS.addListener(event -> {
            ClientHooks.onFramePost(event.timer().getGameTimeDeltaPartialTick(false));
            com.sytelix.justreplay.editor.fx.FxEngine.onFrameEnd();
        });

        // OverlayRenderer draws in two world stages: after translucent blocks, and again after
        // translucent particles.
        RenderLevelStageEvent.AfterTranslucentBlocks.BUS.addListener(event -> onAfterTranslucent());
        RenderLevelStageEvent.AfterTranslucentParticles.BUS.addListener(event -> onAfterTranslucentParticles());

        ComputeFovModifierEvent.BUS.addListener(event -> {
            // A modifier of 1 is neutral, so while ClientHooks locks it, effects that would scale
            // the FOV have no effect.
            if (ClientHooks.locksFovModifier()) {
                event.setNewFovModifier(1F);
            }
        });

        ViewportEvent.ComputeCameraAngles.BUS.addListener(event -> {
            // Zero is the field's default, and with it the event's roll is left as other code
            // computed it. A roll is written only when setCameraRoll has stored a nonzero value.
            if (cameraRoll != 0F) {
                event.setRoll(cameraRoll);
            }
        });
        ViewportEvent.ComputeFov.BUS.addListener(event -> {
            // A null result means no override, and the event keeps its FOV. Otherwise the double
            // is narrowed to float for the event.
            Double override = ClientHooks.cameraFov(event.usedConfiguredFov());
            if (override != null) {
                event.setFOV(override.floatValue());
            }
        });

        // returning true cancels
        Predicate<RenderHighlightEvent.Block> suppressHighlight = event ->
                ClientHooks.cancelsBlockHighlight();
        // Registering a Predicate turns cancelsBlockHighlight's result into the cancel decision
        // for each block highlight.
        RenderHighlightEvent.Block.BUS.addListener(suppressHighlight);

        // event::addListener lets ClientHooks add widgets to the screen that has just been
        // initialized.
        ScreenEvent.Init.Post.BUS.addListener(event ->
                ClientHooks.onScreenInit(event.getScreen(), event::addListener));
    }

    /**
     * ClientHooks runs first, then the skin, audio, model and overlay systems each advance one
     * tick in this order.
     */
    private static void onTickPost() {
        ClientHooks.onClientTickPost();
        com.sytelix.justreplay.editor.SkinLibrary.onTick();
        com.sytelix.justreplay.editor.audio.AudioPlayer.onTick();
        com.sytelix.justreplay.editor.model.ModelRenderer.onTick();
        com.sytelix.justreplay.editor.overlay.OverlayRenderer.onTick();
    }

    /**
     * frameTime is the partial tick read from the render timer by the listener registered in init,
     * and each system below receives the same frame.
     */
    private static void onFramePre(float frameTime) {
        ClientHooks.onFramePre(frameTime);
        com.sytelix.justreplay.compat.ReplayCompat.Events.onRenderFrame(frameTime);
        com.sytelix.justreplay.editor.overlay.OverlayRenderer.onRenderFrame();
        com.sytelix.justreplay.gui.EntityTool.onRenderFrame();
        com.sytelix.justreplay.gui.OverlayPlacementTool.onRenderFrame();
        com.sytelix.justreplay.gui.PlacementTool.onRenderFrame();
    }

    /** Sets the roll applied to the camera angles. */
    public static void setCameraRoll(float roll) {
        cameraRoll = roll;
    }

    /**
     * World rendering after the translucent geometry.
     */
    public static void onAfterTranslucent() {
        // A fresh PoseStack is built for each call and shared by the path renderer, the entity
        // tool and the placement tool for this pass.
        Minecraft mc = Minecraft.getInstance();
        Camera camera = mc.gameRenderer.getMainCamera();
        float delta = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        PoseStack pose = new PoseStack();

        // The flag pair (true, false) here and (false, true) in the particle pass split
        // OverlayRenderer's work between the two stages.
        com.sytelix.justreplay.editor.overlay.OverlayRenderer
                .onRenderLevel(true, false, camera, delta);
        PathRenderer.onRenderLevel(camera, pose, delta);
        com.sytelix.justreplay.gui.EntityTool.onRenderLevel(camera, pose);
        com.sytelix.justreplay.gui.OverlayPlacementTool.onRenderLevel(camera);
        com.sytelix.justreplay.gui.PlacementTool.onRenderLevel(camera, pose);
    }

    /**
     * Overlay pass run after the translucent particles.
     */
    public static void onAfterTranslucentParticles() {
        // The listener ignores its event, so the camera and partial tick come straight from the
        // Minecraft instance.
        Minecraft mc = Minecraft.getInstance();
        com.sytelix.justreplay.editor.overlay.OverlayRenderer
                .onRenderLevel(false, true, mc.gameRenderer.getMainCamera(),
                        mc.getDeltaTracker().getGameTimeDeltaPartialTick(false));
    }

    /** Registers the mod's GUI layers on top of the others. */
    public static void addTopLayers(ForgeLayeredDraw root) {
        // Each layer ClientHooks supplies is added under its key, with its render method adapted
        // to the draw callback.
        ClientHooks.registerGuiLayers(
                (key, layer) -> root.add(key, layer::render));
        // Added last, above the other layers.
        root.add(PLACEMENT_GUI, (graphics, deltaTracker) ->
                com.sytelix.justreplay.gui.OverlayPlacementTool.onRenderGui(graphics));
    }

    /**
     * Filters a GUI layer according to the session state and the {@code hud} settings.
     *
     * <p>{@link ForgeLayer} can only cancel a whole channel, not a sub-element.
     */
    public static ForgeLayer cleanHud(Identifier name, ForgeLayer layer) {
        // Both flags are worked out once, when the layer is wrapped, not on every frame. For
        // example CHAT_OVERLAY gives replayOnly true and chat true. A layer outside REPLAY_LAYERS
        // gives false for both, and ClientHooks decides the rest.
        boolean replayOnly = REPLAY_LAYERS.contains(name);
        boolean chat = name.equals(ForgeLayeredDraw.CHAT_OVERLAY);
        return (graphics, deltaTracker) -> {
            if (!ClientHooks.hidesGuiLayer(replayOnly, chat)) {
                // A hidden layer is skipped whole for that frame, because the wrapper cannot
                // filter parts of a channel.
                layer.extract(graphics, deltaTracker);
            }
        };
    }
}

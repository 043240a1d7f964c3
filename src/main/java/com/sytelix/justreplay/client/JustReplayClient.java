package com.sytelix.justreplay.client;

import com.sytelix.justreplay.JustReplay;
import com.sytelix.justreplay.client.hook.HudLayer;
import com.sytelix.justreplay.compat.ReplayCompat;
import com.sytelix.justreplay.config.JRConfig;
import com.sytelix.justreplay.editor.ActorManager;
import com.sytelix.justreplay.editor.CameraController;
import com.sytelix.justreplay.editor.CameraRig;
import com.sytelix.justreplay.editor.ReplayProject;
import com.sytelix.justreplay.export.VideoExporter;
import com.sytelix.justreplay.gui.CameraPanel;
import com.sytelix.justreplay.gui.EditorScreen;
import com.sytelix.justreplay.gui.EntityTool;
import com.sytelix.justreplay.gui.PlacementTool;
import com.sytelix.justreplay.gui.ReplayHud;
import com.sytelix.justreplay.gui.ReplayListScreen;
import com.sytelix.justreplay.gui.Timeline;
import com.sytelix.justreplay.gui.ui.GlassButton;
import com.sytelix.justreplay.gui.ui.GlassToast;
import com.sytelix.justreplay.gui.ui.Icon;
import com.sytelix.justreplay.gui.ui.Theme;
import com.sytelix.justreplay.record.Recorder;
import com.sytelix.justreplay.replay.Playback;
import com.sytelix.justreplay.replay.ReplaySession;
import com.sytelix.justreplay.replay.SectionRepair;
import com.sytelix.justreplay.replay.SpectateCamera;
import com.sytelix.justreplay.replay.WorldOverride;

import java.util.Locale;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.advancements.AdvancementsScreen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

/**
 * Client-side facade: recording controls, key handling and the hooks
 * forwarded by the loader editions.
 */
public final class JustReplayClient {

    /** True while a buffer saving runs in the background (debounce). */
    private static boolean savingBuffer;

    private JustReplayClient() {}

    /** Registers the key mappings. */
    public static void registerKeys(Consumer<KeyMapping> registrar) {
        JRKeys.register(registrar);
    }

    /** Registers the HUD overlay layers with the loader. */
    public static void registerGuiLayers(BiConsumer<Identifier, HudLayer> registrar) {
        registrar.accept(JustReplay.id("hud"), ReplayHud::render);
        registrar.accept(JustReplay.id("placement"), PlacementTool::renderHud);
        registrar.accept(JustReplay.id("entity_tool"), EntityTool::renderHud);
    }

    /** Whether this entity's name tag should be hidden. */
    public static boolean hidesNameTag(Entity entity) {
        return ActorManager.hidesName(entity);
    }

    /** End-of-tick callback: all client-side machinery runs here. */
    public static void onTick() {
        var mc = Minecraft.getInstance();
        // Recorders and the session tick before the keys are read, so handleKeys acts on this
        // tick's recording and session state.
        Recorder.clientTickAll(mc);
        ReplaySession.clientTick(mc);
        handleKeys(mc);
        SelfTest.tick(mc);
        SceneRecorder.tick(mc);
        ReplayCompat.clientTick(mc);
    }

    /** Start-of-tick callback: drops hotbar key clicks during a replay. */
    public static void onTickPre() {
        // Runs at the start of the tick, so pending hotbar clicks are gone before anything later
        // in the tick can read them.
        suppressHotbarKeys(Minecraft.getInstance());
    }

    /** Logging-in callback (fired by the loader adapter). */
    public static void onLoggingIn(Connection connection) {
        // Only for a real server connection with the buffer on and set above 30 minutes. Joining a
        // replay never shows this warning.
        if (JRConfig.REPLAY_BUFFER.get() && JRConfig.BUFFER_MINUTES.get() > 30
                && !ReplaySession.isReplayConnection(connection)) {
            int minutes = JRConfig.BUFFER_MINUTES.get();
            // Warn about the memory a long replay buffer takes.
            toast(Component.translatable("justreplay.toast.buffer_ram", minutes),
                    Component.translatable("justreplay.toast.buffer_ram.detail",
                            Math.max(1, (minutes * 10) / 10), (minutes * 25) / 10));
        }
        CameraRig.reset(); // a stale pose must not leak into a new world
        ReplaySession.onLoggingIn(connection);
    }

    public static void onLoggingOut(Connection connection) {
        // During a replay, only the replay connection ends the session.
        if (ReplaySession.current() != null) {
            if (ReplaySession.isReplayConnection(connection)) {
                ReplaySession.onLoggingOut();
            }
        } else {
            // On logout, end any capture and write the file.
            var path = Recorder.endCapture();
            if (path != null) {
                toast(Recorder.lastStopIncomplete() ? "justreplay.toast.incomplete" : "justreplay.toast.saved",
                        path.getFileName().toString());
            }
        }
    }

    /** During a replay, CLEAN_HUD hides every non-replay layer; the editor
     * also hides the chat layer. */
    public static boolean hidesGuiLayer(boolean replayLayer, boolean chatLayer) {
        if (!ReplaySession.isRunning()) return false;
        if (JRConfig.CLEAN_HUD.get() && !replayLayer) return true;
        // Without CLEAN_HUD, only the chat layer is hidden, and only while the editor screen is
        // open.
        return Minecraft.getInstance().screen instanceof EditorScreen && chatLayer;
    }

    /** Before each frame: repairs sections, ends spectating while a camera
     * path runs, then applies the camera and world overrides. */
    public static void onRenderFramePre(float partialTick) {
        SectionRepair.beforeFrame(Minecraft.getInstance());
        // An active camera path takes over from spectating.
        var session = ReplaySession.current();
        // Checked every frame, so a path started by any route ends spectating before the camera
        // controller applies the path pose.
        if (session != null && session.spectate().isActive() && session.isCameraPathActive()) {
            session.spectate().stop(Minecraft.getInstance());
        }
        CameraController.onRenderFrame(partialTick);
        WorldOverride.onRenderFrame(partialTick);
    }

    public static void onRenderFramePost(float partialTick) {
        VideoExporter.onFrameRendered(partialTick);
    }

    /** Whether the fov modifier is locked this frame: only while replaying. */
    public static boolean locksFovModifier() {
        return ReplaySession.isRunning();
    }

    /** The active keyframed camera roll; {@code null} = nothing to apply. */
    public static Float cameraRoll() {
        return CameraController.roll();
    }

    /** The keyframed fov when the configured fov was used;
     * {@code null} = nothing to inject. */
    public static Double cameraFov(boolean usedConfiguredFov) {
        return usedConfiguredFov ? CameraController.fov() : null;
    }

    /** Whether opening this screen is cancelled. */
    public static boolean cancelsScreen(Screen screen) {
        // Screens opened while playback dispatches packets are never shown.
        if (Playback.isDispatching()) return true;
        // No inventory or advancements during a replay.
        if (ReplaySession.isRunning() && isPlayerOnlyScreen(screen)) {
            return true;
        }
        // Applies only while a world is loaded. A null screen (closing) always passes.
        if (VideoExporter.isActive() && Minecraft.getInstance().level != null) {
            // A pause screen is not blocked: it opens, and the export ends.
            if (screen instanceof PauseScreen) {
                // Pausing cancels the export.
                VideoExporter.cancel();
                toast("justreplay.export.cancelled", "");
            } else if (screen != null) {
                return true; // block other screens during the export
            }
        }
        return false;
    }

    /** Inventory/advancements: screens that only concern the real player. */
    private static boolean isPlayerOnlyScreen(Screen screen) {
        return screen instanceof AbstractContainerScreen<?>
                || screen instanceof AdvancementsScreen;
    }

    /** During a replay, client-side actor entities don't tick, except remote players. */
    public static boolean cancelsEntityTick(Entity entity) {
        // Remote players are exempt and keep ticking. Server-side entities are never affected.
        return entity.level().isClientSide() && ReplaySession.isRunning()
                && ActorManager.isActorEntity(entity)
                && !(entity instanceof RemotePlayer);
    }

    /** Attacks are cancelled during a replay; a click with no screen open and
     * no camera path active spectates the aimed actor. */
    public static boolean cancelsAttack() {
        if (!ReplaySession.isRunning()) {
            return false;
        }
        var mc = Minecraft.getInstance();
        var session = ReplaySession.current();
        // A click with a screen open or during a camera path spectates nothing, but it is still
        // cancelled.
        if (session != null && mc.screen == null && !session.isCameraPathActive()) {
            session.spectate(mc, SpectateCamera.pick(mc));
        }
        return true;
    }

    /** No block outline while spectating an actor during a replay. */
    public static boolean cancelsBlockHighlight() {
        var session = ReplaySession.current();
        return session != null && ReplaySession.isRunning()
                && session.spectate().isActive();
    }

    /** Returns false to drop the sound; the exporter may drop sounds during an export. */
    public static boolean onPlaySound(SoundInstance sound) {
        // A null sound is let through, and neither the exporter nor the self test sees it.
        if (sound == null) return true;
        if (!VideoExporter.onSound(sound)) return false; // export gate
        // The self test only sees sounds the exporter lets through.
        SelfTest.onSound(sound);
        return true;
    }

    /** Adds the replay list button to the title menu and the recording or
     * editor buttons to the pause menu. */
    public static void onScreenInit(Screen screen, Consumer<AbstractWidget> addWidget) {
        var mc = Minecraft.getInstance();
        if (screen instanceof TitleScreen title) {
            int buttonWidth = 72;
            // The button sits 6 px right of the span ending 98 px past centre. With a width of
            // 854, x is 531, and y is a quarter of the height plus 48.
            int x = title.width / 2 + 98 + 6;
            addWidget.accept(new GlassButton(x, title.height / 4 + 48, buttonWidth, 20,
                    Component.translatable("justreplay.button.replays"),
                    b -> mc.setScreen(new ReplayListScreen(title)))
                    .icon(Icon.FILM).iconColor(Theme.ACCENT)
                    .tip(Component.translatable("justreplay.button.replays.tip")));
        } else if (screen instanceof PauseScreen pause
                && pause.showsPauseMenu()) {
            if (ReplaySession.isRunning()) {
                // Left-aligned at x 4. The recording button is 110 wide and ends at 114, so the
                // buffer button starts at 118 with a 4 px gap.
                addWidget.accept(new GlassButton(4, 4, 110, 20,
                        Component.translatable("justreplay.button.editor"),
                        b -> mc.setScreen(new EditorScreen(ReplaySession.current())))
                        .icon(Icon.FILM).iconColor(Theme.ACCENT));
            } else {
                // Label and icon are fixed when the pause screen opens. A click closes the screen,
                // so a stale label is never clicked twice.
                boolean rec = Recorder.isRecording();
                var label = Component.translatable(rec ? "justreplay.button.stop"
                        : "justreplay.button.record");
                addWidget.accept(new GlassButton(4, 4, 110, 20, label, b -> {
                    toggleRecording();
                    mc.setScreen(null); // back into the game right away
                }).icon(rec ? Icon.STOP : Icon.RECORD).iconColor(Theme.RECORD)
                        .tip(Component.translatable("justreplay.button.record.tip",
                                JRKeys.RECORD.getTranslatedKeyMessage())));
                addWidget.accept(new GlassButton(118, 4, 130, 20, Component.translatable(
                        "justreplay.button.save_buffer", JRConfig.BUFFER_MINUTES.get()), b -> {
                    mc.setScreen(null); // like record: back into the game right away
                    saveBuffer(mc);
                }).icon(Icon.SAVE).iconColor(Theme.ACCENT)
                        .tip(Component.translatable("justreplay.button.save_buffer.tip",
                                JRKeys.SAVE_BUFFER.getTranslatedKeyMessage())));
            }
        }
    }

    /** Starts or stops a manual recording. */
    private static void toggleRecording() {
        // Ignored while any replay session is open, so nothing starts or stops mid-replay.
        if (ReplaySession.current() != null) return;
        if (Recorder.isRecording()) {
            var path = Recorder.stop();
            // stop may return null, and then no toast is shown.
            if (path != null) {
                toast(Recorder.lastStopIncomplete() ? "justreplay.toast.incomplete" : "justreplay.toast.saved",
                        path.getFileName().toString());
            }
        } else {
            toast(Recorder.startManual() ? "justreplay.toast.started" : "justreplay.toast.failed", "");
        }
    }

    /** Feedback toast whose icon and accent colour follow the key. */
    private static void toast(String key, String detail) {
        // Keys not listed, such as justreplay.toast.next_done, fall back to the check icon and the
        // blue accent.
        Icon icon = switch (key) {
            case "justreplay.toast.started" -> Icon.RECORD;
            case "justreplay.toast.saved" -> Icon.SAVE;
            case "justreplay.toast.keyframe" -> Icon.KEY;
            case "justreplay.toast.cut" -> Icon.CUT;
            case "justreplay.export.cancelled" -> Icon.FILM;
            case "justreplay.editor.cam.not_path" -> Icon.CAMERA;
            case "justreplay.toast.failed", "justreplay.toast.disk_failed",
                 "justreplay.toast.incomplete" -> Icon.CLOSE;
            default -> Icon.CHECK;
        };
        // not_path shares the warning accent with the failures but keeps its camera icon.
        int accent = switch (key) {
            case "justreplay.toast.started" -> Theme.RECORD;
            case "justreplay.toast.saved" -> Theme.SUCCESS;
            case "justreplay.toast.failed", "justreplay.toast.disk_failed",
                 "justreplay.toast.incomplete", "justreplay.editor.cam.not_path" -> Theme.WARNING;
            default -> Theme.ACCENT;
        };
        // An empty detail string means no second line, since it becomes null.
        GlassToast.show(icon, accent, Component.translatable(key), detail.isEmpty() ? null : Component.literal(detail));
    }

    /** Saves the replay buffer in the background; ignored during a replay or
     * while a previous save is still running. */
    private static void saveBuffer(Minecraft mc) {
        if (ReplaySession.current() != null || savingBuffer) return;
        var saving = Recorder.saveBuffer();
        // A null future means the buffer is off. A hint is shown instead, and the debounce flag
        // stays clear.
        if (saving == null) {
            toast(Component.translatable("justreplay.toast.buffer_off"),
                    Component.translatable("justreplay.toast.buffer_off.hint"));
            return;
        }
        // Set only once a future exists. It is cleared inside mc.execute, so the flag is only
        // touched on the client thread.
        savingBuffer = true;
        saving.whenComplete((saved, err) -> mc.execute(() -> {
            savingBuffer = false;
            // A null result counts as a failure just like an exception. The log then prints
            // "null".
            if (err != null || saved == null) {
                JustReplay.LOGGER.warn("Cannot save the replay buffer: {}", String.valueOf(err));
                toast("justreplay.toast.buffer_failed", "");
                return;
            }
            // Duration in minutes (1200 ticks = 1.0), shown as a whole number
            // when within 0.05 of one.
            float minutes = saved.durationTicks() / 1200f;
            String text = (minutes >= 1f && Math.abs(minutes - Math.round(minutes)) < 0.05f)
                    ? Integer.toString(Math.round(minutes))
                    : String.format(Locale.ROOT, "%.1f", minutes);
            var detail = Component.literal(saved.dir().getFileName().toString());
            toast(Component.translatable("justreplay.toast.buffer_saved", text), detail);
        }));
    }

    /** Starts or stops an ordinary recording of a configurable number of minutes. */
    private static void toggleTimedRecording() {
        // Like the manual toggle, this does nothing during a replay session.
        if (ReplaySession.current() != null) return;
        if (Recorder.isRecording()) { // pressing again stops the recording now
            toggleRecording();
            return;
        }
        int minutes = JRConfig.NEXT_MINUTES.get();
        // Minutes become ticks at 1200 per minute, so 5 minutes gives 6000 ticks.
        if (Recorder.startTimed(minutes * 1200)) {
            // Uses the component overload, which always shows the record icon and red accent, here
            // with no detail line.
            toast(Component.translatable("justreplay.toast.next_started", minutes), null);
        } else {
            toast("justreplay.toast.failed", "");
        }
    }

    /** Toast with prepared components. */
    private static void toast(Component title, Component detail) {
        // Always the record icon and red accent, whatever the message. The detail may be null.
        GlassToast.show(Icon.RECORD, Theme.RECORD, title, detail);
    }

    private static void handleKeys(Minecraft mc) {
        // Recording keys.
        while (JRKeys.RECORD.consumeClick()) {
            toggleRecording();
        }
        // Save the replay buffer.
        while (JRKeys.SAVE_BUFFER.consumeClick()) {
            saveBuffer(mc);
        }
        // Ordinary recording for X minutes.
        while (JRKeys.RECORD_NEXT.consumeClick()) {
            toggleTimedRecording();
        }

        // A failed recording (e.g. disk error) is stopped and reported.
        if (Recorder.recordingFailed()) {
            // Checked every tick in any state. The toast has no file name when stop returns null.
            var path = Recorder.stop();
            toast("justreplay.toast.disk_failed", path != null ? path.getFileName().toString() : "");
        }
        // A timed recording that ran its course is stopped and saved.
        var active = Recorder.active();
        if (active != null && active.timedRecordingFinished()) {
            var path = Recorder.stop();
            if (path != null) {
                toast(Recorder.lastStopIncomplete() ? "justreplay.toast.incomplete" : "justreplay.toast.next_done",
                        path.getFileName().toString());
            }
        }

        var session = ReplaySession.current();
        if (session == null || !ReplaySession.isRunning() || VideoExporter.isActive()) {
            // Replay keys are drained here, so clicks made outside a replay or during an export
            // don't all fire later.
            consumeAll();
            return;
        }
        var playback = session.playback();
        // Seconds become ticks at 20 per second, so a 5-second step seeks 100 ticks.
        int seekTicks = JRConfig.SEEK_STEP_SECONDS.get() * 20;

        // Editor key: cancels an active tool first, otherwise opens the editor.
        while (JRKeys.EDITOR.consumeClick()) {
            // Each press does one thing. A press that cancels a tool doesn't also open the editor.
            if (PlacementTool.isActive()) {
                PlacementTool.active().cancel();
                continue;
            }
            if (EntityTool.isActive()) {
                EntityTool.cancel();
                continue;
            }
            mc.setScreen(new EditorScreen(session));
        }
        while (JRKeys.PLAY_PAUSE.consumeClick()) {
            // Press play at the end → replay from the beginning (not a no-op).
            if (playback.cursor() >= playback.duration()) {
                playback.seek(0);
            }
            playback.setPaused(!playback.isPaused());
        }
        while (JRKeys.SEEK_BACK.consumeClick()) {
            // The raw cursor minus the step goes to seek, and it can fall below 0.
            playback.seek(playback.cursor() - seekTicks);
        }
        while (JRKeys.SEEK_FORWARD.consumeClick()) {
            playback.seek(playback.cursor() + seekTicks);
        }
        while (JRKeys.SPEED_UP.consumeClick()) {
            playback.changeSpeed(1);
        }
        while (JRKeys.SPEED_DOWN.consumeClick()) {
            playback.changeSpeed(-1);
        }
        while (JRKeys.CAMERA_PATH.consumeClick()) {
            session.setCameraPath(!session.isCameraPathActive());
        }
        while (JRKeys.TOGGLE_HUD.consumeClick()) {
            session.setHudVisible(!session.isHudVisible());
        }
        // Switches the render camera to the recorder's view.
        while (JRKeys.RECORDER_VIEW.consumeClick()) {
            session.toggleRecorderView(mc);
        }
        // Leaves spectate and returns to the freecam.
        while (JRKeys.STOP_SPECTATING.consumeClick()) {
            session.spectate().stop(mc);
        }
        while (JRKeys.MARKER.consumeClick()) {
            // The name uses the current count plus one, so with 3 markers the new one is "Marker
            // 4". The project is saved on every press.
            session.project().markers.add(new ReplayProject.Marker(playback.cursor(),
                    "Marker " + (session.project().markers.size() + 1)));
            session.saveProject();
        }
        while (JRKeys.CAMERA_KEYFRAME.consumeClick()) {
            var p = mc.player;
            var cam = session.project().selected();
            // With no player or no selected camera, the press is dropped without a toast.
            if (p == null || cam == null) continue;
            if (!cam.isPath()) {
                toast("justreplay.editor.cam.not_path", cam.name);
                continue;
            }
            int t = playback.cursor();
            // At most one keyframe per tick: any existing keyframe at the cursor is replaced.
            cam.keyframes.removeIf(k -> k.tick == t);
            // The pose comes from the player: position, yaw, pitch, roll 0, and the current fov
            // option.
            cam.keyframes.add(new ReplayProject.CameraKeyframe(t,
                    p.getX(), p.getY(), p.getZ(), p.getYRot(), p.getXRot(), 0f,
                    mc.options.fov().get()));
            session.saveProject();
            toast("justreplay.toast.keyframe", cam.name + "  " + Timeline.formatTicks(t));
        }

        // Quick cuts 1-9: pure key, no menu.
        for (int i = 0; i < JRKeys.CUT_TO.length; i++) {
            while (JRKeys.CUT_TO[i].consumeClick()) {
                // quickSwitch may return null, and then no toast is shown.
                var cam = CameraPanel.quickSwitch(session, i);
                // Only confirmed with a toast while paused.
                if (cam != null && playback.isPaused()) {
                    toast("justreplay.toast.cut", cam.name);
                }
            }
        }
    }

    /** During a replay, pending hotbar key clicks are dropped. */
    private static void suppressHotbarKeys(Minecraft mc) {
        if (!ReplaySession.isRunning()) return;
        // Every pending click on each hotbar slot key is drained, so none is left for later
        // handling.
        for (var slot : mc.options.keyHotbarSlots) {
            while (slot.consumeClick()) { /* drop the pending clicks */ }
        }
    }

    /** Outside a running replay (or during an export), replay key clicks are dropped. */
    private static void consumeAll() {
        // Recording keys are left out because they must keep working outside a replay. Any new
        // in-replay key must be added here.
        for (var k : new KeyMapping[]{JRKeys.EDITOR, JRKeys.PLAY_PAUSE, JRKeys.SEEK_BACK,
                JRKeys.SEEK_FORWARD, JRKeys.SPEED_UP, JRKeys.SPEED_DOWN, JRKeys.CAMERA_KEYFRAME,
                JRKeys.CAMERA_PATH, JRKeys.MARKER, JRKeys.TOGGLE_HUD, JRKeys.RECORDER_VIEW, JRKeys.STOP_SPECTATING}) {
            while (k.consumeClick()) { /* drop */ }
        }
        for (var k : JRKeys.CUT_TO) {
            while (k.consumeClick()) { /* drop */ }
        }
    }
}

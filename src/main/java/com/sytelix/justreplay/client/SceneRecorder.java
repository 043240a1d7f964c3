package com.sytelix.justreplay.client;

import com.sytelix.justreplay.JustReplay;
import com.sytelix.justreplay.format.ReplayStorage;
import com.sytelix.justreplay.record.Recorder;
import com.sytelix.justreplay.replay.ReplaySession;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.LevelBasedPermissionSet;

/**
 * Scénario de tournage, piloté par {@code -Djustreplay.scene=<monde>}.
 * Aucun chemin utilisateur codé en dur ici : tout arrive en propriétés JVM.
 *
 * <p><b>WORLD</b> → ouvrir le monde, exécuter les commandes demandées, enregistrer, fermer.
 *
 * <p><b>REPLAY={@code <nom>}</b> → ouvrir le replay, puis (optionnels, enchaînés tout seuls) :
 * captures ({@code -Djustreplay.sceneShots=<tick,...>}), édition
 * ({@code -Djustreplay.sceneEditor=<tick>|<MODE>|<onglet,onglet,...>}), export
 * ({@code -Djustreplay.sceneExport=<début>-<fin>|<nom>}). Chaque étape ne s'active que si sa
 * propriété est définie.
 *
 * <p><b>JOB={@code <chemin>}</b> → déléguer chaque tick à {@link SceneJob}.
 */
public final class SceneRecorder {

    /**
     * An empty value means no world scene. enabled() is true when this, REPLAY or JOB is
     * non-empty.
     */
    private static final String WORLD = System.getProperty("justreplay.scene", "");
    /** Commandes rejouées une fois le monde chargé, séparées par {@code ;}. */
    private static final String COMMANDS = System.getProperty("justreplay.sceneCommands", "");
    /** Ticks à attendre (propriété en secondes) avant de passer à l'étape suivante. */
    private static final int DELAY = Integer.getInteger("justreplay.sceneDelay", 5) * 20;
    /** Durée d'enregistrement en ticks. */
    private static final int LENGTH = Integer.getInteger("justreplay.sceneSeconds", 60) * 20;
    /** Nom du replay à ouvrir plutôt qu'un monde. */
    private static final String REPLAY = System.getProperty("justreplay.sceneReplay", "");
    /** Export d'un replay ouvert : {@code <début>-<fin>|<nom>}, ticks absolus. */
    private static final String EXPORT = System.getProperty("justreplay.sceneExport", "");
    /**
     * Captures d'écran à des ticks précis pendant le replay. Une liste de
     * ticks séparés par des virgules : aucune capture si la propriété est absente.
     */
    private static final String SHOTS = System.getProperty("justreplay.sceneShots", "");
    /** Avancement des captures : deux étapes par tick demandé (placement, puis capture). */
    private static int shotIndex;
    /**
     * Vérification de l'éditeur : {@code <tick>|<MODE>|<onglet,onglet,...>}.
     * Le replay est placé au tick demandé, l'éditeur ouvert dans le mode demandé, et
     * chaque onglet est affiché puis capturé.
     */
    private static final String EDITOR = System.getProperty("justreplay.sceneEditor", "");
    /**
     * Plan de travail délégué à {@link SceneJob}. Absent, c'est la logique ci-dessous qui s'applique.
     */
    private static final String JOB = System.getProperty("justreplay.job", "");
    /** Avancement de la vérification de l'éditeur : deux étapes par onglet. */
    private static int editorIndex;
    /** Mode d'éditeur d'avant la vérification, rendu au joueur intact. */
    private static com.sytelix.justreplay.config.JRConfig.EditorMode savedMode;
    /** Échelle de l'interface d'avant la vérification. */
    private static int savedGuiScale = -1;

    /**
     * This is the current step of the state machine. It starts at 0 and stops moving once it
     * reaches 6.
     */
    private static int step;
    /**
     * This counts ticks still to skip before the current step runs again. Steps set it after
     * acting.
     */
    private static int wait;
    /**
     * This counts failed attempts to start recording in step 2.
     */
    private static int startTimeout;

    private SceneRecorder() {
    }

    public static boolean enabled() {
        return !WORLD.isEmpty() || !REPLAY.isEmpty() || !JOB.isEmpty();
    }

    static void log(String message, Object... args) {
        JustReplay.LOGGER.info("SCENE " + message, args);
    }

    /**
     * JOB takes priority over everything, including the wait countdown. REPLAY takes priority over
     * WORLD. When wait is non-zero, this tick only decrements it.
     */
    public static void tick(Minecraft mc) {
        if (!enabled()) {
            return;
        }

        // This is reset on every tick, so losing window focus never opens the pause screen while
        // the scene runs.
        mc.options.pauseOnLostFocus = false;
        // Le scénario tourne sans écran de pause.
        if (mc.screen instanceof PauseScreen) {
            mc.setScreen(null);
        }

        if (!JOB.isEmpty()) {
            SceneJob.tick(mc, JOB);
            return;
        }
        if (wait > 0) {
            wait--;
            return;
        }
        if (!REPLAY.isEmpty()) {
            replay(mc);
            return;
        }

        switch (step) {
            case 0 -> {
                // This only starts from an idle title screen. No world may be loaded and no
                // loading overlay may be shown.
                if (mc.level == null && mc.getOverlay() == null && mc.screen instanceof TitleScreen) {
                    log("opening {}", WORLD);
                    mc.createWorldOpenFlows().openWorld(WORLD, () -> log("the world could not be opened"));
                    // The step moves on as soon as the open is requested, not when it succeeds.
                    // The failure callback only logs.
                    step = 1;
                }
            }
            case 1 -> {
                // Passe l'écran de confirmation de sauvegarde s'il s'affiche.
                skipBackupScreen(mc);
                // Commands wait until the player exists and no screen, such as the backup prompt,
                // is still open.
                if (mc.player != null && mc.level != null && mc.screen == null) {
                    // If COMMANDS is empty, the split gives a single blank entry, which
                    // runCommands treats as nothing to run.
                    runCommands(mc, java.util.Arrays.asList(COMMANDS.split(";")));
                    step = 2;
                    wait = DELAY;
                }
            }
            case 2 -> {
                if (Recorder.startManual()) {
                    log("recording for {} s", LENGTH / 20);
                    step = 3;
                    wait = LENGTH;
                } else if (++startTimeout > 200) {
                    log("the recording could not start");
                    step = 4;
                }
            }
            case 3 -> {
                Path dir = Recorder.stop();
                log("recording saved: {}", dir);
                step = 4;
                // This waits 40 ticks (2 s) between saving and disconnecting, and again before
                // stopping.
                wait = 40;
            }
            case 4 -> {
                step = 5;
                if (mc.level != null) {
                    mc.level.disconnect(Component.empty());
                }
                mc.disconnect(new TitleScreen(), false);
                wait = 40;
            }
            case 5 -> {
                step = 6;
                log("done");
                // Step 6 falls into the empty default, so the scene does nothing after this.
                mc.stop();
            }
            default -> {
                // terminé
            }
        }
    }

    /** Appuie sur le bouton qui ignore la sauvegarde sur l'écran de confirmation de backup. */
    static void skipBackupScreen(Minecraft mc) {
        // The button is found by translation key rather than by label or position, so this works
        // in any language.
        if (!(mc.screen instanceof net.minecraft.client.gui.screens.BackupConfirmScreen confirm)) {
            return;
        }
        for (var child : confirm.children()) {
            if (child instanceof net.minecraft.client.gui.components.Button b
                    && b.getMessage().getContents() instanceof net.minecraft.network.chat.contents.TranslatableContents t
                    && t.getKey().equals("selectWorld.backupJoinSkipButton")) {
                // The press is simulated as a Return key event.
                b.onPress(new net.minecraft.client.input.KeyEvent(
                        com.mojang.blaze3d.platform.InputConstants.KEY_RETURN, 0, 0));
            }
        }
    }

    /**
     * Exécute des commandes sur le serveur intégré, avec les droits du propriétaire, au nom du
     * premier joueur. Le retour donne le tick du monde principal où elles ont été exécutées,
     * {@code -1} tant qu'elles ne l'ont pas été ou s'il n'y a rien à exécuter.
     */
    static java.util.concurrent.atomic.AtomicLong runCommands(Minecraft mc, java.util.List<String> commands) {
        // The value stays -1 until the task runs on the server thread. Callers must poll it.
        var ranAt = new java.util.concurrent.atomic.AtomicLong(-1);
        var server = mc.getSingleplayerServer();
        // Without an integrated server, or with only blank commands, nothing is scheduled and the
        // result stays -1.
        if (server == null || commands.stream().allMatch(String::isBlank)) {
            return ranAt;
        }
        // Exécuté sur le thread du serveur.
        server.execute(() -> {
            // The time is recorded before the player check, so it is set even when no player
            // exists and nothing runs.
            ranAt.set(server.overworld().getGameTime());
            ServerPlayer player = server.getPlayerList().getPlayers().isEmpty() ? null
                    : server.getPlayerList().getPlayers().get(0);
            if (player == null) {
                return;
            }
            for (String command : commands) {
                if (command.isBlank()) {
                    continue;
                }
                server.getCommands().performPrefixedCommand(
                        player.createCommandSourceStack().withPermission(LevelBasedPermissionSet.OWNER),
                        command.trim());
                log("ran /{}", command.trim());
            }
        });
        return ranAt;
    }

    /** Réglages d'export remplacés pour la vérification, rendus une fois l'export terminé. */
    private static int savedCrf = -1;
    private static int savedFps;
    private static com.sytelix.justreplay.export.ExportResolution savedResolution;

    /**
     * The replay flow goes 0 open, 1 running, 2 dispatch, then 10 captures, 12 editor, 11 export,
     * 3 wait for export, 4 disconnect, 5 stop. Captures and the editor check each lead on to the
     * export.
     */
    private static void replay(Minecraft mc) {
        switch (step) {
            case 0 -> {
                if (mc.level == null && mc.getOverlay() == null && mc.screen instanceof TitleScreen) {
                    Path dir = ReplayStorage.root().resolve(REPLAY);
                    log("opening replay {}", dir);
                    ReplaySession.open(dir, mc.screen);
                    step = 1;
                }
            }
            case 1 -> {
                if (ReplaySession.isRunning() && mc.player != null) {
                    log("replay running");
                    step = 2;
                    wait = DELAY;
                }
            }
            case 2 -> {
                var session = ReplaySession.current();
                if (session != null && !SHOTS.isBlank()) {
                    // Active la trajectoire caméra avant les captures.
                    session.setCameraPath(true);
                    step = 10;
                    return;
                }
                // Without captures, the flow goes to the editor check if EDITOR is set, otherwise
                // to the export.
                step = EDITOR.isBlank() ? 11 : 12;
            }
            case 3 -> {
                // This is polled every tick until the exporter reports it is inactive.
                if (!com.sytelix.justreplay.export.VideoExporter.isActive()) {
                    log("export finished");
                    // Rend les réglages d'export d'origine.
                    if (savedCrf >= 0) {
                        com.sytelix.justreplay.config.JRConfig.EXPORT_CRF.set(savedCrf);
                        com.sytelix.justreplay.config.JRConfig.EXPORT_FPS.set(savedFps);
                        com.sytelix.justreplay.config.JRConfig.EXPORT_RESOLUTION.set(savedResolution);
                        com.sytelix.justreplay.config.JRConfig.SPEC.save();
                    }
                    step = 4;
                    wait = 100;
                }
            }
            case 4 -> {
                step = 5;
                if (mc.level != null) {
                    mc.level.disconnect(Component.empty());
                }
                mc.disconnect(new TitleScreen(), false);
                wait = 40;
            }
            case 5 -> {
                step = 6;
                log("done");
                mc.stop();
            }
            case 10 -> {
                // Paire par tick : on place, puis on capture.
                var session = ReplaySession.current();
                String[] ticks = SHOTS.split(",");
                // Each tick listed in SHOTS uses two indices. For "100,200", indices 0 and 1 seek
                // and capture 100, and indices 2 and 3 handle 200.
                if (session == null || shotIndex >= ticks.length * 2) {
                    step = EDITOR.isBlank() ? 11 : 12;
                    return;
                }
                // Each entry must be an integer, otherwise parseInt throws.
                int t = Integer.parseInt(ticks[shotIndex / 2].trim());
                if (shotIndex % 2 == 0) {
                    // Interface retirée, replay placé au tick et mis en pause.
                    mc.setScreen(null);
                    session.playback().seek(t);
                    session.playback().setPaused(true);
                    // Laisse le temps au rendu avant la capture.
                    wait = 60;
                } else {
                    // The file name carries the requested tick, for example scene-100.png, under
                    // the game directory.
                    net.minecraft.client.Screenshot.grab(mc.gameDirectory, "scene-" + t + ".png",
                            mc.getMainRenderTarget(), 1, c -> log("screenshot at tick {}", t));
                    wait = 10;
                }
                shotIndex++;
            }
            case 11 -> {
                var session = ReplaySession.current();
                if (EXPORT.isEmpty() || session == null) {
                    step = 4;
                    return;
                }
                // For "200-800|clip", the export runs from tick 200 to 800 under the name clip.
                // Without "|name", the name is "scene".
                String[] parts = EXPORT.split("\\|");
                String[] range = parts[0].split("-");
                mc.setScreen(null);
                session.setCameraPath(true);
                // Réglages d'export imposés le temps de l'export : CRF 16, 60 i/s, 1080p.
                savedCrf = com.sytelix.justreplay.config.JRConfig.EXPORT_CRF.get();
                savedFps = com.sytelix.justreplay.config.JRConfig.EXPORT_FPS.get();
                savedResolution = com.sytelix.justreplay.config.JRConfig.EXPORT_RESOLUTION.get();
                com.sytelix.justreplay.config.JRConfig.EXPORT_CRF.set(16);
                com.sytelix.justreplay.config.JRConfig.EXPORT_FPS.set(60);
                com.sytelix.justreplay.config.JRConfig.EXPORT_RESOLUTION
                        .set(com.sytelix.justreplay.export.ExportResolution.FULL_HD_1080);
                var error = com.sytelix.justreplay.export.VideoExporter.start(session,
                        Integer.parseInt(range[0].trim()), Integer.parseInt(range[1].trim()),
                        parts.length > 1 ? parts[1] : "scene");
                log("export started, error={}", error == null ? "none" : error.getString());
                step = 3;
                wait = 20;
            }
            case 12 -> {
                // Paire par onglet : on ouvre l'éditeur sur l'onglet, puis on capture.
                var session = ReplaySession.current();
                // The format is "tick|MODE|tabs", and all three fields are required. parts[2] is
                // read before any check.
                String[] parts = EDITOR.split("\\|");
                String[] tabs = parts[2].split(",");
                // When every tab has been captured, or the session is gone, the mode and GUI scale
                // are restored. The flow then goes to the export step, not to disconnect.
                if (session == null || editorIndex >= tabs.length * 2) {
                    if (savedMode != null) {
                        com.sytelix.justreplay.config.JRConfig.EDITOR_MODE.set(savedMode);
                        com.sytelix.justreplay.config.JRConfig.SPEC.save();
                    }
                    if (savedGuiScale >= 0) {
                        mc.options.guiScale().set(savedGuiScale);
                        mc.resizeGui();
                    }
                    mc.setScreen(null);
                    step = 11;
                    return;
                }
                String tab = tabs[editorIndex / 2].trim();
                // This runs only on the first index. It saves the originals, fixes GUI scale 2 and
                // sets the mode. valueOf needs the exact enum constant name. It then seeks and
                // pauses once for all tabs.
                if (editorIndex == 0) {
                    // Échelle d'interface fixée à 2 et mode d'éditeur imposé pour toute la série.
                    savedGuiScale = mc.options.guiScale().get();
                    mc.options.guiScale().set(2);
                    mc.resizeGui();
                    savedMode = com.sytelix.justreplay.config.JRConfig.EDITOR_MODE.get();
                    com.sytelix.justreplay.config.JRConfig.EDITOR_MODE
                            .set(com.sytelix.justreplay.config.JRConfig.EditorMode.valueOf(parts[1].trim()));
                    session.setCameraPath(true);
                    session.playback().seek(Integer.parseInt(parts[0].trim()));
                    session.playback().setPaused(true);
                }
                if (editorIndex % 2 == 0) {
                    // A new editor screen is opened for each tab.
                    var editor = new com.sytelix.justreplay.gui.EditorScreen(session);
                    mc.setScreen(editor);
                    editor.showTabForTest(tab);
                    // Attente plus longue à la première ouverture.
                    wait = editorIndex == 0 ? 80 : 30;
                } else {
                    // Curseur placé au même endroit avant chaque capture, pour une série comparable.
                    org.lwjgl.glfw.GLFW.glfwSetCursorPos(mc.getWindow().handle(),
                            mc.getWindow().getScreenWidth() * 0.72,
                            mc.getWindow().getScreenHeight() * 0.30);
                    // The mode is lowercased but the tab is used exactly as given.
                    String name = "scene-editor-" + parts[1].trim().toLowerCase(java.util.Locale.ROOT) + "-" + tab + ".png";
                    net.minecraft.client.Screenshot.grab(mc.gameDirectory, name, mc.getMainRenderTarget(), 1,
                            c -> log("editor capture {}", name));
                    wait = 10;
                }
                editorIndex++;
            }
            default -> {
            }
        }
    }
}

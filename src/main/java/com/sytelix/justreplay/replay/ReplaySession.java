package com.sytelix.justreplay.replay;

import com.sytelix.justreplay.JustReplay;
import com.sytelix.justreplay.compat.ReplayCompat;
import com.sytelix.justreplay.editor.ActorManager;
import com.sytelix.justreplay.editor.ReplayProject;
import com.sytelix.justreplay.export.VideoExporter;
import com.sytelix.justreplay.format.PacketStream;
import com.sytelix.justreplay.format.RegistryIds;
import com.sytelix.justreplay.format.ReplayMeta;
import com.sytelix.justreplay.format.ReplayStorage;
import com.sytelix.justreplay.format.SyncedRegistries;
import com.sytelix.justreplay.mixin.ConnectionAccessor;
import com.sytelix.justreplay.platform.Platform;
import com.sytelix.justreplay.voice.VoicePlayer;

import io.netty.channel.Channel;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.screens.GenericMessageScreen;
import net.minecraft.client.gui.screens.LevelLoadingScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.Util;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorSettings;
import net.minecraft.world.level.levelgen.presets.WorldPreset;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.phys.Vec3;

/**  The one replay currently running, tied to the join into the recording session. */
public final class ReplaySession {

    /** Name of the hosted replay world; marks the host server so its events can be ignored. */
    public static final String WORLD_NAME = "justreplay-session";

    /**
     * Static checks copy this into a local first, so each one tests a single session even if it is
     * cleared meanwhile.
     */
    private static volatile ReplaySession current;
    /** The session world has to be deleted once the game is back on the menu, not before. */
    private static boolean pendingWorldCleanup;

    private final Path dir;
    private final ReplayMeta meta;
    private final ReplayProject project;
    private final Playback playback;
    private final ActorManager actors;
    private final SpectateCamera spectate = new SpectateCamera();
    private final VoicePlayer voices;
    private final UUID actorUuid;

    private volatile Connection connection;
    private volatile boolean blocking;
    private volatile boolean hostSilent;
    /**
     * Null until the first STARTING tick, then created once and polled every tick after that.
     */
    private CompletableFuture<Void> hostDrained;
    /**
     * Counts the STARTING ticks spent waiting on the drain, capped by HOST_DRAIN_TICKS.
     */
    private int hostDrainTicks;

    /** WAITING_LOGIN until the replay connection logs in, STARTING until the host is silent, then RUNNING. */
    private State state = State.WAITING_LOGIN;

    /** True while the camera keyframes drive the camera. */
    private boolean cameraPath;
    private boolean hudVisible = true;

    /**
     * False until the camera has been placed on the recorder or the search gave up; a world reset
     * sets it back to false.
     */
    private boolean cameraPlaced;
    /** Give up on the recorder entity once the playback cursor passes this tick. */
    private int cameraPlaceDeadline = 40;

    private ReplaySession(Path dir, ReplayMeta meta, ReplayProject project, PacketStream packets) {
        this.dir = dir;
        this.meta = meta;
        this.project = project;
        this.playback = new Playback(packets, meta.durationTicks);
        // Baseline for undo: the first saveProject with no real change pushes nothing.
        this.lastState = ReplayStorage.GSON.toJson(project);
        this.actors = new ActorManager(this);
        this.voices = new VoicePlayer(dir);
        // Stays null when the recorded actor id does not parse; recorder lookups then always
        // return null.
        UUID uuid = null;
        try {
            uuid = UUID.fromString(meta.actorUuid);
        } catch (IllegalArgumentException ignored) {
            // no recorder to look up
        }
        this.actorUuid = uuid;
    }

    public static ReplaySession current() {
        return current;
    }

    public static boolean isRunning() {
        return current != null && current.state == State.RUNNING;
    }

    /** True for the connection the replay plays on. */
    public static boolean isReplayConnection(Connection connection) {
        // A null connection never matches, even when the session has not logged in yet.
        ReplaySession s = current;
        return s != null && connection != null && s.connection == connection;
    }

    /** True while outgoing packets on this connection must not reach the network. */
    public static boolean shouldBlock(Connection connection) {
        ReplaySession s = current;
        return s != null && s.blocking && s.connection == connection;
    }

    /** The host server must stay silent while a replay drives the client. */
    public static boolean isHostSilenced() {
        ReplaySession s = current;
        return s != null && s.hostSilent;
    }

    /** True while a replay folder is being read. */
    public static boolean isOpening() {
        return loading;
    }

    /** True for the world hosted to deliver the re-encoded packets. */
    public static boolean isHostServer(MinecraftServer server) {
        // The host world is recognised only by its level name.
        return server != null && ReplaySession.WORLD_NAME.equals(server.getWorldData().getLevelName());
    }

    public Path dir() {
        return dir;
    }

    public ReplayMeta meta() {
        return meta;
    }

    public ReplayProject project() {
        return project;
    }

    public Playback playback() {
        return playback;
    }

    public ActorManager actors() {
        return actors;
    }

    public SpectateCamera spectate() {
        return spectate;
    }

    public VoicePlayer voices() {
        return voices;
    }

    /** True while the camera follows the path or a video is exported. */
    public boolean isCameraPathActive() {
        return cameraPath || VideoExporter.isActive();
    }

    /** Following the path stops spectating. */
    public void setCameraPath(boolean active) {
        cameraPath = active;
        if (active) {
            spectate.stop(Minecraft.getInstance());
        }
    }

    public boolean isHudVisible() {
        return hudVisible;
    }

    public void setHudVisible(boolean visible) {
        hudVisible = visible;
    }

    /** Records an undo step for the edit and persists the project. */
    public void saveProject() {
        // Sorted before serializing, so two projects that differ only in list order compare equal.
        project.sort();
        String json = ReplayStorage.GSON.toJson(project);
        // A change of the selection alone is not worth an undo step
        if (lastState != null && !json.equals(lastState) && stripSelection(json).equals(stripSelection(lastState))) {
            lastState = json;
        } else if (!json.equals(lastState)) {
            // The very first real change has no earlier state to push, so undo stays empty.
            if (lastState != null) {
                undo.push(lastState);
                // push adds at the front, so removeLast drops the oldest step; at most 100 are
                // kept.
                while (undo.size() > HISTORY) {
                    undo.removeLast();
                }
            }
            // A new edit makes the redo branch unreachable.
            redo.clear();
            lastState = json;
        }
        ReplayStorage.writeProject(dir, project);
    }

    /**
     * Matches the selectedCamera key with a string value (escaped quotes allowed) or null, plus a
     * trailing comma. For {"a":1,"selectedCamera":"c1","b":2} the result is {"a":1,"b":2}. When
     * the key is last, the comma before it stays, but both sides are stripped the same way, so the
     * comparison still holds.
     */
    private static final Pattern SELECTION =
            Pattern.compile("\"selectedCamera\"\\s*:\\s*(\"(?:[^\"\\\\]|\\\\.)*\"|null),?");

    private static String stripSelection(String json) {
        return SELECTION.matcher(json).replaceAll("");
    }

    private static final int HISTORY = 100;
    private final ArrayDeque<String> undo = new ArrayDeque<>();
    private final ArrayDeque<String> redo = new ArrayDeque<>();
    private String lastState;

    public boolean canUndo() {
        return !undo.isEmpty();
    }

    public boolean canRedo() {
        return !redo.isEmpty();
    }

    /** Steps the last edit back. Everything else (actors, keyframes) follows from the project. */
    public boolean undo() {
        if (undo.isEmpty()) {
            return false;
        }
        // The shown state moves to redo before the older one replaces it; restore resets
        // lastState.
        redo.push(lastState);
        restore(undo.pop());
        return true;
    }

    /** Steps the last undo forward. */
    public boolean redo() {
        if (redo.isEmpty()) {
            return false;
        }
        undo.push(lastState);
        restore(redo.pop());
        return true;
    }

    /**
     * Copies every public, non-static, non-final field onto the existing project object instead of
     * swapping it, so holders of that object see the restored values. The undo and redo stacks are
     * left to the caller.
     */
    private void restore(String json) {
        ReplayProject state = ReplayStorage.GSON.fromJson(json, ReplayProject.class);
        // Normalized before the copy, so the live project never holds the raw parsed values.
        state.normalize();
        for (Field field : ReplayProject.class.getFields()) {
            if (Modifier.isStatic(field.getModifiers())
                    || Modifier.isFinal(field.getModifiers())) {
                continue;
            }
            try {
                field.set(project, field.get(state));
            } catch (IllegalAccessException e) {
                JustReplay.LOGGER.warn("Cannot restore project field {}", field.getName(), e);
            }
        }
        // Actors are rebuilt from the restored project.
        actors.clearAll();
        project.sort();
        // Re-serialized after sorting, so lastState matches what the next saveProject will
        // produce.
        lastState = ReplayStorage.GSON.toJson(project);
        ReplayStorage.writeProject(dir, project);
    }

    /** Opens the replay folder for viewing: hosts the world and waits for the connection events. */
    public static void open(Path dir, Screen parent) {
        Minecraft mc = Minecraft.getInstance();
        // Only one replay at a time, and never on top of a loaded level.
        if (current != null || mc.level != null) {
            return;
        }
        if (loading) {
            return; // a replay is already being read
        }
        ReplayMeta recorded = ReplayStorage.readMeta(dir);
        VersionCheck.Result versionCheck = VersionCheck.check(recorded);
        if (versionCheck == VersionCheck.Result.WRONG_VERSION) {
            JustReplay.LOGGER.warn("Replay {} was recorded on Minecraft {}, running {}: not opened",
                    dir, VersionCheck.recordedVersion(recorded), VersionCheck.runningVersion());
            SystemToast.add(mc.getToastManager(), SystemToast.SystemToastId.PERIODIC_NOTIFICATION,
                    Component.translatable("justreplay.toast.wrong_version", VersionCheck.recordedVersion(recorded)),
                    Component.literal(dir.getFileName().toString()));
            return;
        }
        if (versionCheck == VersionCheck.Result.WRONG_LOADER) {
            // A replay recorded on another loader still opens, but mod content may be missing.
            String recordedLoader = recorded.loader == null || recorded.loader.isEmpty()
                    ? "neoforge" : recorded.loader;
            JustReplay.LOGGER.warn("Replay {} was recorded on {}, running {}: some mod content may be missing",
                    dir, recordedLoader, Platform.get().loaderName());
            SystemToast.add(mc.getToastManager(), SystemToast.SystemToastId.PERIODIC_NOTIFICATION,
                    Component.translatable("justreplay.toast.wrong_loader", recordedLoader),
                    Component.literal(dir.getFileName().toString()));
        }
        // Set on the calling thread before the async read, and cleared on the client thread in the
        // completion handler.
        loading = true;
        mc.setScreenAndShow(new GenericMessageScreen(
                Component.translatable("justreplay.loading")));
        CompletableFuture
                .supplyAsync(() -> {
                    try {
                        PacketStream stream = PacketStream.open(dir);
                        // Builds the tick index on the background thread rather than later on the
                        // client thread.
                        stream.lastTick(); // warm the tick index too
                        if (!stream.isEmpty()) {
                            // Failing here must surface through the future, with the loading flag cleared
                            // and a toast shown, rather than leave the player on a frozen loading screen.
                            ReplayCompat.prepareReplay(ReplayStorage.readMeta(dir));
                        }
                        return stream;
                    } catch (Exception e) {
                        throw new CompletionException(e);
                    }
                }, Util.backgroundExecutor())
                .whenCompleteAsync((packets, error) -> {
                    loading = false;
                    if (error != null) {
                        JustReplay.LOGGER.error("Cannot read replay {}", dir, error);
                        SystemToast.add(mc.getToastManager(), SystemToast.SystemToastId.PERIODIC_NOTIFICATION,
                                Component.translatable("justreplay.toast.open_failed"),
                                Component.literal(dir.getFileName().toString()));
                        mc.setScreen(parent);
                    } else {
                        // A failure past this point aborts the session.
                        try {
                            start(mc, dir, parent, packets);
                        } catch (Throwable t) {
                            JustReplay.LOGGER.error("Cannot start replay {}", dir, t);
                            abortStart(mc, dir, parent);
                        }
                    }
                }, mc);
    }

    /** Stops time, weather and mob spawning on the integrated server. */
    private static void applyWorldRules(Minecraft mc) {
        MinecraftServer server = mc.getSingleplayerServer();
        // Game rules live on the server: setting them once per session world is enough.
        if (rulesApplied || server == null) {
            return;
        }
        rulesApplied = true;
        server.execute(() -> {
            GameRules rules = server.getGameRules();
            rules.set(GameRules.ADVANCE_TIME, false, server);
            rules.set(GameRules.ADVANCE_WEATHER, false, server);
            rules.set(GameRules.SPAWN_MOBS, false, server);
        });
    }

    // Set once per session world, not repeated every tick.
    private static boolean rulesApplied;

    /** Ticks to wait for the host to drain before playback starts anyway. */
    private static final int HOST_DRAIN_TICKS = 40;

    private static void abortStart(Minecraft mc, Path dir, Screen parent) {
        // Drops the session and defers deleting the world files until the game is back on the
        // menu.
        current = null;
        pendingWorldCleanup = true;
        SystemToast.add(mc.getToastManager(), SystemToast.SystemToastId.PERIODIC_NOTIFICATION,
                Component.translatable("justreplay.toast.open_failed"),
                Component.literal(dir.getFileName().toString()));
        if (mc.level == null) {
            mc.setScreen(parent); // the loading screen would otherwise stay up with nothing behind it
        }
    }

    private static void start(Minecraft mc, Path dir, Screen parent, PacketStream packets) {
        // An empty replay creates no session and goes straight back to the parent screen.
        if (packets.isEmpty()) {
            JustReplay.LOGGER.warn("Replay {} is empty", dir);
            mc.setScreen(parent);
            return;
        }
        // readProject reports a replaced project file through this static. Cleared before and
        // after the read so a stale value is never shown.
        ReplayStorage.lastProjectBackup = null;
        ReplayProject loaded = ReplayStorage.readProject(dir);
        Path backup = ReplayStorage.lastProjectBackup;
        ReplayStorage.lastProjectBackup = null;
        current = new ReplaySession(dir, ReplayStorage.readMeta(dir), loaded, packets);
        current.parentScreen = parent;
        if (backup != null) {
            SystemToast.add(mc.getToastManager(), SystemToast.SystemToastId.PERIODIC_NOTIFICATION,
                    Component.translatable("justreplay.toast.project_bad"),
                    Component.literal(backup.getFileName().toString()));
        }
        JustReplay.LOGGER.info("Opening replay {} ({} ticks)", dir.getFileName(), packets.lastTick());
        // A leftover session world from an earlier run must be gone before a fresh one with the
        // same name is created.
        deleteSessionWorld(mc);
        // The new world needs its game rules set again.
        rulesApplied = false;
        LevelSettings settings = new LevelSettings(ReplaySession.WORLD_NAME, GameType.SPECTATOR,
                new LevelSettings.DifficultySettings(Difficulty.PEACEFUL, false, true), true,
                WorldDataConfiguration.DEFAULT);
        try {
            mc.createWorldOpenFlows().createFreshLevel(ReplaySession.WORLD_NAME, settings,
                    new WorldOptions(0L, false, false), ReplaySession::voidDimensions, parent);
            // World creation can fail without throwing; with no server there is no connection to
            // wait for, so the session is dropped.
            if (mc.getSingleplayerServer() == null) {
                current = null;
                pendingWorldCleanup = true; // delete the world files once back on the menu
                JustReplay.LOGGER.error("The replay world could not be started");
            }
        } catch (Throwable t) {
            JustReplay.LOGGER.error("Cannot start the replay world", t);
            abortStart(mc, dir, parent);
        }
    }

    /** An empty flat world in the void biome. */
    private static WorldDimensions voidDimensions(HolderLookup.Provider access) {
        WorldDimensions dimensions = access.lookupOrThrow(Registries.WORLD_PRESET)
                .getOrThrow(WorldPresets.FLAT).value().createWorldDimensions();
        Holder<Biome> voidBiome = access.lookupOrThrow(Registries.BIOME).getOrThrow(Biomes.THE_VOID);
        // no structure sets and no layers: nothing generates
        FlatLevelGeneratorSettings flat = new FlatLevelGeneratorSettings(
                Optional.of(HolderSet.direct()), voidBiome, List.of());
        return dimensions.replaceOverworldGenerator(access, new FlatLevelSource(flat));
    }

    private static void deleteSessionWorld(Minecraft mc) {
        LevelStorageSource source = mc.getLevelSource();
        if (!source.levelExists(WORLD_NAME)) {
            return;
        }
        try (LevelStorageSource.LevelStorageAccess access = source.createAccess(WORLD_NAME)) {
            access.deleteLevel();
        } catch (Exception e) {
            JustReplay.LOGGER.warn("Cannot delete the previous replay world", e);
        }
    }

    /** Called from the login event when a connection comes up. */
    public static void onLoggingIn(Connection connection) {
        ReplaySession s = current;
        JustReplay.LOGGER.debug("Login event, session={}, state={}", s, s == null ? null : s.state);
        // Only the first login after open takes the connection. Blocking starts right away, before
        // playback.
        if (s != null && s.state == State.WAITING_LOGIN) {
            s.connection = connection;
            s.blocking = true;
            s.state = State.STARTING;
            JustReplay.LOGGER.info("Replay connection established, playback starts once the host is silent");
            ReplayCompat.onReplayStart(Minecraft.getInstance());
        }
    }

    public static void onLoggingOut() {
        ReplaySession s = current;
        if (s != null) {
            s.spectate.clear();
            VideoExporter.cancel();
            s.voices.close();
            ReplayCompat.onReplayEnd();
            // Edits are persisted before the session reference is cleared.
            s.saveProject();
            current = null;
            pendingWorldCleanup = true;
        }
    }

    public static void clientTick(Minecraft mc) {
        // The world files are deleted only once both the level and the integrated server are gone.
        if (pendingWorldCleanup && mc.level == null && mc.getSingleplayerServer() == null) {
            pendingWorldCleanup = false;
            deleteSessionWorld(mc);
            ReplayCompat.onReplayWorldClosed();
        }
        ReplaySession s = current;
        // A replay whose level vanished without the disconnect reaching us (a kick to the
        // title screen, for instance) must not leave a frozen session running or blocking.
        if (s != null && s.state != State.WAITING_LOGIN && mc.level == null) {
            onLoggingOut();
            return;
        }
        // If the world never comes up, nothing else would end a session stuck in WAITING_LOGIN:
        // give the connection a window to appear, then abort.
        if (s != null && s.state == State.WAITING_LOGIN) {
            if (mc.level == null && mc.getConnection() == null && mc.getSingleplayerServer() == null) {
                // After 40 consecutive ticks with no level, connection or server, the start is
                // aborted; any of them showing up resets the count.
                if (++s.waitingTicks > 40) {
                    JustReplay.LOGGER.error("The replay connection failed before login");
                    abortStart(mc, s.dir, s.parentScreen);
                    return;
                }
            } else {
                s.waitingTicks = 0;
            }
        }
        if (s != null) {
            // Called every tick, but the rules are applied only once per session world.
            applyWorldRules(mc);
        }
        if (s == null || mc.player == null || mc.getConnection() == null) {
            return;
        }
        if (s.state == State.STARTING) {
            // Playback waits until the host is silent, so the replayed packets are the last
            // ones on this connection.
            if (!s.hostIsQuiet(mc)) {
                return;
            }
            // Set before the registry work below, so this block runs once.
            s.state = State.RUNNING;
            // Applied only now, once the host is silent.
            boolean ids = RegistryIds.apply(s.dir);
            JustReplay.LOGGER.info("Registry ids from the recording: {}", ids ? "applied" : "none (older replay)");
            List<String> differing = SyncedRegistries.differing(s.dir, mc.getConnection().registryAccess());
            if (!differing.isEmpty()) {
                // At most three names are shown; with five differing registries the toast reads
                // "a, b, c +2".
                String names = String.join(", ", differing.subList(0, Math.min(3, differing.size())));
                SystemToast.add(mc.getToastManager(), SystemToast.SystemToastId.PERIODIC_NOTIFICATION,
                        Component.translatable("justreplay.toast.registries_differ"),
                        differing.size() > 3 ? Component.literal(names + " +" + (differing.size() - 3))
                                : Component.literal(names));
            }
            s.playback.start(mc.getConnection());
            JustReplay.LOGGER.info("Replay playback started: {} ticks", s.playback.duration());
        }
        if (s.state != State.RUNNING) {
            return;
        }
        s.playback.tick(mc);
        ReplayCompat.tick(mc, s);
        try {
            s.voices.tick(mc, s);
        } catch (Throwable t) {
            JustReplay.LOGGER.debug("Voice playback failed", t);
        }
        // Applied every running tick, after the replayed packets for the tick.
        Playback.enforceCamera(mc);
        if (mc.screen instanceof LevelLoadingScreen) {
            mc.setScreen(null); // no loading screen during playback
        }
        // A world reset wipes the replayed player, so park the camera on the recorder again.
        // Not while spectating or following the camera path.
        if (s.playback.consumeWorldReset() && !s.spectate.isActive() && !s.isCameraPathActive()) {
            s.cameraPlaced = false;
            // The new deadline is relative to the cursor: 40 ticks past the reset.
            s.cameraPlaceDeadline = s.playback.cursor() + 40;
        }
        if (!s.cameraPlaced) {
            s.placeCameraOnRecorder(mc);
        }
        s.actors.tick(mc);
        s.spectate.tick(mc, s);
    }

    private int waitingTicks;

    /**
     * Holds the playback until the host has flushed its connection and the client has handled
     * what was sent before, or until HOST_DRAIN_TICKS have passed.
     */
    private boolean hostIsQuiet(Minecraft mc) {
        if (hostDrained == null) {
            // Set before the drain so the host's own packets are already suppressed while it
            // flushes.
            this.hostSilent = true;      // before the drain: its own packets must not leak either
            hostDrained = drainHost(mc);
        }
        if (hostDrained.isDone()) {
            JustReplay.LOGGER.info("Replay host silent after {} ticks", hostDrainTicks);
            return true;
        }
        // Only counts ticks where the drain is not done; the 41st such tick starts playback
        // anyway.
        if (++hostDrainTicks > HOST_DRAIN_TICKS) {
            // Without this, a host that never drains parks the session in STARTING with no way out but
            // quitting the world.
            JustReplay.LOGGER.warn("The replay host did not drain within {} ticks, applying the registry ids anyway",
                    HOST_DRAIN_TICKS);
            return true;
        }
        return false;
    }

    /** Routes a marker through the host server's net thread and back: the future
     * completes once every packet the host produced for this connection has been handled. */
    private CompletableFuture<Void> drainHost(Minecraft mc) {
        CompletableFuture<Void> drained = new CompletableFuture<>();
        IntegratedServer server = mc.getSingleplayerServer();
        Connection client = this.connection;
        if (server == null || client == null) {
            drained.complete(null);
            return drained;
        }
        server.execute(() -> {
            // Read on the server thread and copied before use; only the first hosted connection is
            // drained.
            List<Connection> hosted = new ArrayList<>(server.getConnection().getConnections());
            if (hosted.isEmpty()) {
                drained.complete(null);
                return;
            }
            Channel channel = ((ConnectionAccessor) hosted.get(0)).justreplay$getChannel();
            // Netty event loops run tasks in order. The flush runs after everything already queued
            // on the host channel, and the completion is queued behind everything already on the
            // client channel, so it lands after those packets.
            channel.eventLoop().execute(() -> {
                channel.flush();
                ((ConnectionAccessor) client).justreplay$getChannel().eventLoop()
                        .execute(() -> drained.complete(null));
            });
        });
        return drained;
    }

    private void placeCameraOnRecorder(Minecraft mc) {
        LocalPlayer player = mc.player;
        if (player == null || mc.level == null) {
            return;
        }
        Entity recorder = findRecorder(mc);
        if (recorder != null) {
            // Offsets the position by the difference in eye heights so the player's eye lands on
            // the recorder's eye. With eye heights 1.27 and 1.62 the position moves down by 0.35.
            Vec3 eye = recorder.position().add(0.0,
                    recorder.getEyeHeight() - player.getEyeHeight(), 0.0);
            Playback.placeCamera(player, eye, recorder.getYRot(), recorder.getXRot());
            cameraPlaced = true;
        } else if (playback.cursor() > cameraPlaceDeadline) {
            // Stops the per-tick search once the cursor passes the deadline, even though the
            // camera was never moved.
            cameraPlaced = true; // the recorder did not show up in time, stop looking
        }
    }

    /** The recorder entity, looked up by the actor UUID. */
    public Entity findRecorder(Minecraft mc) {
        if (actorUuid == null || mc.level == null) {
            return null;
        }
        // Linear scan; returns null when the recorder is not among the loaded entities.
        for (Entity entity : mc.level.entitiesForRendering()) {
            if (actorUuid.equals(entity.getUUID())) {
                return entity;
            }
        }
        return null;
    }

    /** Moves the camera to the recorder's eye position. */
    public void jumpToRecorder(Minecraft mc) {
        spectate.stop(mc);
        Entity recorder = findRecorder(mc);
        if (recorder != null && mc.player != null) {
            Vec3 eye = recorder.position().add(0.0,
                    recorder.getEyeHeight() - mc.player.getEyeHeight(), 0.0);
            Playback.placeCamera(mc.player, eye, recorder.getYRot(), recorder.getXRot());
        }
    }

    /** Follows the recorder's body, or releases the camera when already following it. */
    public void toggleRecorderView(Minecraft mc) {
        if (spectate.isFollowingRecorder()) {
            spectate.stop(mc);
            return;
        }
        if (isCameraPathActive()) {
            return; // the camera keyframes own the camera
        }
        Entity recorder = findRecorder(mc);
        if (recorder != null) {
            spectate.start(mc, recorder, true);
        }
    }

    public void spectate(Minecraft mc, Entity entity) {
        if (entity == null || isCameraPathActive()) {
            return;
        }
        // The flag is true only when the entity is the recorder itself.
        spectate.start(mc, entity, actorUuid != null && actorUuid.equals(entity.getUUID()));
    }

    private enum State {
        WAITING_LOGIN, STARTING, RUNNING
    }

    /** True while a replay folder is being read for the screen to open. */
    private static boolean loading;

    /**
     * Screen to return to when the start is aborted after the session exists.
     */
    private Screen parentScreen;
}

package com.sytelix.justreplay.replay;

import com.sytelix.justreplay.JustReplay;
import com.sytelix.justreplay.compat.ReplayCompat;
import com.sytelix.justreplay.format.Checkpoints;
import com.sytelix.justreplay.format.PacketStream;
import com.sytelix.justreplay.format.RecordedPacket;
import com.sytelix.justreplay.mixin.EntityInvoker;
import com.sytelix.justreplay.mixin.PlayerInfoAccessor;
import com.sytelix.justreplay.record.PacketCodec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FilterMask;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundDisguisedChatPacket;
import net.minecraft.network.protocol.game.ClientboundLoginPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerChatPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;
import net.minecraft.network.protocol.game.ClientboundRespawnPacket;
import net.minecraft.network.protocol.game.ClientboundTickingStatePacket;
import net.minecraft.network.protocol.game.CommonPlayerSpawnInfo;
import net.minecraft.resources.Identifier;
import net.minecraft.world.TickRateManager;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;

/**
 * Drives a replay: feeds recorded packets to the client listener as the tick
 * cursor advances. Controls: play/pause, speed, seek.
 */
public final class Playback {
    /** Entity id given to the camera player in the rewritten login packet. */
    public static final int CAMERA_ENTITY_ID = -42;
    /** Speed steps; index 3 is normal speed. */
    public static final float[] SPEEDS = {0.1f, 0.25f, 0.5f, 1f, 2f, 4f, 8f};

    /** Forward seeks further than this try a checkpoint instead of replaying every packet. */
    private static final int CHECKPOINT_JUMP_TICKS = 20 * 60;

    private final PacketStream packets;
    private final int duration;
    /** Types that already failed to decode/handle; warned once per type, not per packet. */
    private final Set<Class<?>> failedTypes = Collections.synchronizedSet(new HashSet<>());
    /** Payload ids that already had packets skipped here, warned once per id. */
    private final Set<Identifier> skippedPayloads = new HashSet<>();
    private PacketCodec codec;

    private int cursor; // ticks already played
    private boolean paused;
    private int speedIndex = 3;

    /** A respawn changed dimension; read and cleared by consumeWorldReset. */
    private boolean worldReset;

    /** Packets applied by the last flushTo. */
    private int handledInLastFlush;

    /**
     * Set while we dispatch a recorded packet, so synchronous side effects can be
     * told apart from user-initiated ones.
     */
    private static boolean dispatching;
    /** Tick of the recorded packet being dispatched, -1 between packets. */
    private static int dispatchTick = -1;

    /** Accumulated ticks still to advance. */
    private float speedAccumulator;

    /** Non-negative while a seek is draining the packet stream up to this tick. */
    private int skippingTo = -1;
    /** Ticks advanced by the last tick() call. */
    private int lastStep = 1;

    /** Tick numbers of the available checkpoints, ascending. */
    private int[] checkpoints = new int[0];

    /** Client-side chunk eviction around the camera. */
    private final ChunkRetention chunks = new ChunkRetention();

    /** Number of seeks requested. */
    private int seekCount;
    /** While >= 0, tick() pauses the replay once the cursor reaches this tick. */
    private int pauseAt = -1;

    public Playback(PacketStream packets, int durationTicks) {
        this.packets = packets;
        int last = packets.lastTick();
        // Packets recorded after the declared duration are still reachable, because the cursor
        // stops at duration.
        this.duration = Math.max(durationTicks, last);
    }

    public int cursor() {
        return cursor;
    }

    public int duration() {
        return duration;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
        // Any manual pause or resume cancels a pending playTo stop.
        this.pauseAt = -1;
    }

    /** Plays forward until {@code target}; a target at or before the cursor just pauses. */
    public void playTo(int target) {
        this.paused = target <= cursor;
        // The stop tick is capped at duration, since the cursor never goes past it.
        this.pauseAt = this.paused ? -1 : Math.min(duration, target);
    }

    public int seekCount() {
        return seekCount;
    }

    /** Ticks advanced by the last tick(). */
    public int lastStep() {
        return lastStep;
    }

    public float speed() {
        return SPEEDS[speedIndex];
    }

    public void changeSpeed(int delta) {
        speedIndex = Math.max(0, Math.min(SPEEDS.length - 1, speedIndex + delta));
    }

    public void resetSpeed() {
        speedIndex = 3;
    }

    public int speedIndex() {
        return speedIndex;
    }

    public void setSpeedIndex(int index) {
        this.speedIndex = Math.max(0, Math.min(SPEEDS.length - 1, index));
    }

    /** Starts playback from tick 0; the listener backs the codec. */
    public void start(ClientPacketListener listener) {
        this.codec = PacketCodec.of(listener);
        this.checkpoints = Checkpoints.list(packets.dir());
        packets.rewind();
        cursor = 0;
        // Plays the tick-0 packets immediately rather than on the first tick().
        flushTo(0);
    }

    /**
     * Advances the cursor (if not paused) and feeds due packets. Call every
     * client tick. Reaching the end pauses the replay.
     */
    public void tick(Minecraft mc) {
        // Nothing runs before start, not even chunk eviction.
        if (codec == null) return;
        lastStep = 0;
        if (!paused && !mc.isPaused()) {
            // The end is detected on the tick after it is reached.
            if (cursor >= duration) {
                paused = true;
            } else {
                // Speeds below 1 still advance one replay tick per client tick; the slowdown comes
                // from applyTickRate lowering the client tick rate instead (0.25 gives 5 tps). At
                // 2, 4 or 8 this adds that many steps per client tick, and any fraction is carried
                // over.
                speedAccumulator += Math.max(1f, speed());
                int steps = (int) speedAccumulator;
                speedAccumulator -= steps;
                for (int i = 0; i < steps && cursor < duration; i++) {
                    cursor++;
                    flushTo(cursor);
                    lastStep++;
                    // Checked after every step, so a fast speed stops exactly on the playTo tick
                    // instead of overshooting it.
                    if (pauseAt >= 0 && cursor >= pauseAt) {
                        paused = true;
                        pauseAt = -1;
                        break;
                    }
                }
            }
        }
        // Chunk eviction runs every tick, paused or not.
        try {
            chunks.tick(mc);
        } catch (Throwable t) {
            logOnce(ChunkRetention.class, "Cannot evict far chunks: " + t);
        }
        applyTickRate(mc);
    }

    /**
     * Jumps the playhead to {@code target} ticks. Backward and long forward seeks
     * start from the nearest checkpoint when one is available; a backward seek
     * without one replays from the start. The camera keeps its position.
     */
    public void seek(int target) {
        target = Math.max(0, Math.min(duration, target));
        seekCount++;
        pauseAt = -1;
        Minecraft mc = Minecraft.getInstance();
        // The camera keeps its position across the jump.
        Vec3 camPos = mc.player != null ? mc.player.position() : null;
        float yaw = mc.player != null ? mc.player.getYRot() : 0;
        float pitch = mc.player != null ? mc.player.getXRot() : 0;
        boolean backward = target < cursor;
        // Messages before the target will be replayed again, so old ones are cleared to avoid
        // duplicates.
        if (backward) mc.gui.getChat().clearMessages(false);
        // Set before any checkpoint restore or flush, so every packet handled during the jump sees
        // the seek target.
        skippingTo = target; // from here on, transient world packets get filtered
        try {
            boolean restored = false;
            // Backward seeks and long forward seeks start from a checkpoint when possible.
            if (backward || target - cursor > CHECKPOINT_JUMP_TICKS) {
                int checkpoint = latestCheckpoint(target);
                // A long forward seek uses a checkpoint only when it lies past the cursor;
                // otherwise it just keeps reading from where the stream is. A backward seek takes
                // any checkpoint at or before the target.
                if (checkpoint >= 0 && (backward || checkpoint > cursor)) {
                    restored = restoreCheckpoint(mc, checkpoint);
                    JustReplay.LOGGER.debug("Seek to {} from checkpoint {}: {}", target, checkpoint, restored);
                }
            }
            // A forward seek without a checkpoint keeps the current world and stream position.
            if (!restored && backward) {
                // No usable checkpoint at or before the target: rebuild the world from
                // the very start.
                ReplayCompat.onWorldRebuild();
                packets.rewind();
                cursor = 0;
            }
            flushTo(target);
        } finally {
            skippingTo = -1;
        }
        // flushTo never moves the cursor, so it is set here whether or not a checkpoint was used.
        cursor = target;
        // Put the camera back where it was before the seek.
        if (camPos != null && mc.player != null) placeCamera(mc.player, camPos, yaw, pitch);
        applyTickRate(mc);
    }

    /** The newest checkpoint tick at or before {@code tick}, or -1 if none. */
    private int latestCheckpoint(int tick) {
        int best = -1;
        // Relies on checkpoints being ascending. An empty array yields -1.
        for (int checkpoint : checkpoints) {
            if (checkpoint <= tick) best = checkpoint;
            else break;
        }
        return best;
    }

    /** Restores the world from the checkpoint at {@code tick} and continues the
     * recording right after it.
     * @return {@code false} if the checkpoint could not be read or is empty: the
     *         caller then falls back to a full rewind. */
    private boolean restoreCheckpoint(Minecraft mc, int tick) {
        List<RecordedPacket> snapshot;
        try {
            snapshot = Checkpoints.read(packets.dir(), tick);
        } catch (Exception e) {
            logOnce(Checkpoints.class,
                    "Cannot read the checkpoint at tick " + tick + ", replaying from the start: " + e);
            return false;
        }
        // An empty snapshot is treated like a failed read. The world is not touched before this
        // point, so the fallback starts from an intact state.
        if (snapshot.isEmpty()) return false;
        ReplayCompat.onWorldRebuild();
        for (RecordedPacket recorded : snapshot) handle(mc, recorded);
        packets.seekToTick(tick);
        // The caller's following flushTo then plays only the stream after the checkpoint.
        cursor = tick;
        return true;
    }

    /**
     * Clears the scoreboard, boss bars, tab list and other players' info before
     * a new login, since a new login does not empty them.
     */
    private static void resetConnectionState(Minecraft mc, ClientPacketListener listener) {
        try {
            Scoreboard scoreboard = listener.scoreboard();
            // Copied first because removal changes the scoreboard collections being iterated.
            for (Objective objective : List.copyOf(scoreboard.getObjectives())) {
                scoreboard.removeObjective(objective);
            }
            for (PlayerTeam team : List.copyOf(scoreboard.getPlayerTeams())) {
                scoreboard.removePlayerTeam(team);
            }
            mc.gui.getBossOverlay().reset();
            mc.gui.getTabList().reset();
            // Every player entry is removed except the local player's own.
            List<UUID> known = new ArrayList<>();
            for (PlayerInfo info : listener.getOnlinePlayers()) {
                UUID id = info.getProfile().id();
                // The local player's own entry stays.
                if (mc.player != null && id.equals(mc.player.getUUID())) continue;
                known.add(id);
            }
            if (!known.isEmpty()) listener.handlePlayerInfoRemove(new ClientboundPlayerInfoRemovePacket(known));
        } catch (Throwable t) {
            // Cosmetic: a failure only leaves stale overlays behind.
            JustReplay.LOGGER.warn("Cannot reset the scoreboard and overlays: {}", t.toString());
        }
    }

    private void flushTo(int tick) {
        Minecraft mc = Minecraft.getInstance();
        handledInLastFlush = 0;
        RecordedPacket next;
        // Peek before advance, so a packet due after the tick stays queued for a later flush. All
        // packets sharing the tick are handled in one call.
        while ((next = packets.peek()) != null && next.tick() <= tick) {
            packets.advance();
            handle(mc, next);
            handledInLastFlush++;
        }
    }

    private void handle(Minecraft mc, RecordedPacket recorded) {
        ClientPacketListener listener = mc.getConnection();
        // With no connection the packet is still taken from the stream and counted, but is lost.
        if (listener == null) return;
        // Unknown payload channels are skipped before decoding, so they never count as decode
        // failures.
        Identifier unregistered = codec.unregisteredPayload(recorded.data());
        if (unregistered != null) {
            // Warned once per channel.
            if (skippedPayloads.add(unregistered)) {
                JustReplay.LOGGER.info("Skipping recorded {} packets: no mod here receives them", unregistered);
            }
            return;
        }
        Packet<? super ClientGamePacketListener> packet;
        try {
            packet = codec.decode(recorded.data());
        } catch (Throwable t) {
            logOnce(RecordedPacket.class, "Cannot decode a recorded packet (mod missing or changed?): " + t);
            return;
        }
        if (packet instanceof ClientboundPlayerChatPacket chat) {
            packet = unsign(chat);
            if (packet == null) return;
        }
        // Compat gets the first look at every decoded packet, before the seek and drop filters.
        if (ReplayCompat.consumeRecorded(packet, recorded.tick())) return;
        // During a seek, transient packets before the target are dropped.
        if (recorded.tick() < skippingTo && PacketFilter.isTransient(packet)) return;
        if (PacketFilter.shouldDrop(packet)) return;
        packet = (Packet<? super ClientGamePacketListener>) ReplayCompat.filterPlayback(packet);
        if (packet == null) return;
        // Packets skipped over by a seek are adjusted for the ticks they skip.
        if (recorded.tick() < skippingTo) {
            // The gap is the number of ticks between the packet and the seek target; a packet at
            // tick 100 during a seek to 160 gets 60.
            packet = (Packet<? super ClientGamePacketListener>) ReplayCompat.adjustSkipped(
                    packet, skippingTo - recorded.tick());
            if (packet == null) return;
        }
        packet = chunks.filter(packet);
        if (packet == null) return;
        if (packet instanceof ClientboundLoginPacket login) {
            // Runs before the login is handled, while the old listener state is still in place.
            resetConnectionState(mc, listener);
            // Rewritten so the camera joins as a spectator.
            packet = rewriteLogin(login, chunks.onLogin(login));
        }
        // Only outside a seek; seek restores the camera itself after the whole jump.
        boolean liveRespawn = packet instanceof ClientboundRespawnPacket
                && skippingTo < 0 && mc.player != null && mc.level != null;
        // Captured before dispatch because the respawn can replace the player and level.
        Vec3 camPos = liveRespawn ? mc.player.position() : null;
        float camYaw = liveRespawn ? mc.player.getYRot() : 0, camPitch = liveRespawn ? mc.player.getXRot() : 0;
        Object camDimension = liveRespawn ? mc.level.dimension() : null;
        dispatching = true;
        dispatchTick = recorded.tick();
        // The static flags are cleared in finally, so a throwing handler cannot leave them set.
        try {
            packet.handle(listener);
        } catch (Throwable t) {
            logOnce(packet.getClass(), "Packet " + packet.getClass().getSimpleName() + " failed during playback: " + t);
        } finally {
            dispatching = false;
            dispatchTick = -1;
        }
        chunks.afterHandle(mc);
        // Make sure the player is attached to the new level after a login.
        if (packet instanceof ClientboundLoginPacket && mc.player != null
                && mc.level != null && mc.player.level() != mc.level) {
            ((EntityInvoker) mc.player).justreplay$setLevel(mc.level);
        }
        if (liveRespawn && mc.player != null && mc.level != null) {
            // Same dimension: keep the camera where it was; otherwise the world must be rebuilt.
            if (mc.level.dimension().equals(camDimension)) placeCamera(mc.player, camPos, camYaw, camPitch);
            else worldReset = true;
        }
        // A login or respawn resets the game mode and abilities: restore the camera's.
        if ((packet instanceof ClientboundLoginPacket || packet instanceof ClientboundRespawnPacket)) {
            enforceCamera(mc);
        }
    }

    /** True while a recorded packet is being handled. */
    public static boolean isDispatching() {
        return dispatching;
    }

    /** Tick of the packet being handled right now, -1 outside of dispatch. */
    public static int dispatchTick() {
        return dispatchTick;
    }

    /**
     * Converts a recorded signed chat message into a disguised one carrying the
     * same visible text, without the signature.
     */
    private static Packet<? super ClientGamePacketListener> unsign(ClientboundPlayerChatPacket chat) {
        FilterMask mask = chat.filterMask();
        Component content;
        // With no filter mask, the unsigned content wins, falling back to the plain body text. A
        // null result makes handle drop the message.
        if (mask.isEmpty()) {
            content = chat.unsignedContent() != null ? chat.unsignedContent()
                    : Component.literal(chat.body().content());
        } else {
            content = mask.applyWithFormatting(chat.body().content());
        }
        return content == null ? null
                : new ClientboundDisguisedChatPacket(content, chat.chatType());
    }

    /** Rewrites the login so the camera joins in spectator mode with the given chunk radius. */
    private static ClientboundLoginPacket rewriteLogin(ClientboundLoginPacket login, int chunkRadius) {
        CommonPlayerSpawnInfo s = login.commonPlayerSpawnInfo();
        // Only the game type is forced to spectator; every other spawn field is copied as
        // recorded.
        CommonPlayerSpawnInfo spawn = new CommonPlayerSpawnInfo(s.dimensionType(), s.dimension(),
                s.seed(), GameType.SPECTATOR, s.previousGameType(), s.isDebug(), s.isFlat(),
                s.lastDeathLocation(), s.portalCooldown(), s.seaLevel());
        // The recorded entity id and view distance are replaced; the camera gets CAMERA_ENTITY_ID
        // and the radius chosen by the chunk retention.
        return new ClientboundLoginPacket(CAMERA_ENTITY_ID, login.hardcore(), login.levels(),
                login.maxPlayers(), chunkRadius, login.simulationDistance(), false, false,
                login.doLimitedCrafting(), spawn, false);
    }

    /** Keeps the camera in spectator mode, flying and invulnerable. */
    public static void enforceCamera(Minecraft mc) {
        // Only written when it differs, so the camera mode is not reset on every call.
        if (mc.gameMode != null && mc.gameMode.getPlayerMode() != GameType.SPECTATOR) {
            mc.gameMode.setLocalMode(GameType.SPECTATOR);
        }
        // The local mode is separate from the player's tab list mode: the latter must follow.
        if (mc.player != null && mc.getConnection() != null) {
            PlayerInfo info = mc.getConnection().getPlayerInfo(mc.player.getUUID());
            if (info != null && info.getGameMode() != GameType.SPECTATOR) {
                ((PlayerInfoAccessor) info).justreplay$setGameMode(GameType.SPECTATOR);
            }
        }
        if (mc.player != null) {
            mc.player.getAbilities().mayfly = true;
            mc.player.getAbilities().flying = true;
            mc.player.getAbilities().invulnerable = true;
        }
    }

    /** Returns and clears the world-reset flag. */
    public boolean consumeWorldReset() {
        boolean r = worldReset;
        worldReset = false;
        return r;
    }

    /** Moves the camera player to {@code pos} with the given orientation, without interpolation. */
    public static void placeCamera(LocalPlayer player, Vec3 pos, float yaw, float pitch) {
        player.setPos(pos.x, pos.y, pos.z);
        // Old positions and rotations equal the new ones so rendering does not interpolate from
        // the previous spot.
        player.xo = player.xOld = pos.x;
        player.yo = player.yOld = pos.y;
        player.zo = player.zOld = pos.z;
        player.setYRot(yaw);
        player.setXRot(pitch);
        player.yRotO = yaw;
        player.xRotO = pitch;
        player.setYHeadRot(yaw);
        player.yHeadRotO = yaw;
        // Zeroed so the camera does not drift after being placed.
        player.setDeltaMovement(Vec3.ZERO);
    }

    /**
     * Matches the client tick rate to the replay speed (capped at 20 tps) and
     * freezes it while paused.
     */
    private void applyTickRate(Minecraft mc) {
        if (mc.level == null || mc.getConnection() == null) return;
        TickRateManager manager = mc.level.tickRateManager();
        // Speeds above 1 are capped at 20 tps because tick() plays several replay ticks per client
        // tick instead. For example, 0.5 gives 10 tps and 4 gives 20.
        float rate = TimeControl.DEFAULT_RATE * Math.min(1f, speed());
        TimeControl.apply(mc.level, rate, paused);
        // Skips the packet when nothing changed, so it is not re-applied every tick.
        if (manager.tickrate() == rate && manager.isFrozen() == paused) return;
        try {
            // Routed through the listener's own handler so the level's tick rate manager is
            // updated the same way a server packet would.
            new ClientboundTickingStatePacket(rate, paused)
                    .handle(mc.getConnection());
        } catch (Throwable t) {
            logOnce(ClientboundTickingStatePacket.class,
                    "Cannot apply tick rate: " + t);
        }
    }

    private void logOnce(Class<?> type, String message) {
        // Warns once per class for the lifetime of this playback; later failures of the same type
        // stay silent.
        if (failedTypes.add(type)) JustReplay.LOGGER.warn(message);
    }
}

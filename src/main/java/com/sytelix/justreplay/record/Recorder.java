package com.sytelix.justreplay.record;

import com.mojang.authlib.GameProfile;
import com.mojang.datafixers.util.Pair;
import com.sytelix.justreplay.JustReplay;
import com.sytelix.justreplay.compat.EmotecraftCompat;
import com.sytelix.justreplay.compat.ReplayCompat;
import com.sytelix.justreplay.config.JRConfig;
import com.sytelix.justreplay.format.Checkpoints;
import com.sytelix.justreplay.format.RegistryIds;
import com.sytelix.justreplay.format.ReplayBuffer;
import com.sytelix.justreplay.format.ReplayMeta;
import com.sytelix.justreplay.format.ReplayStorage;
import com.sytelix.justreplay.format.ReplayWriter;
import com.sytelix.justreplay.format.SyncedRegistries;
import com.sytelix.justreplay.mixin.BossHealthOverlayAccessor;
import com.sytelix.justreplay.mixin.ClientLevelAccessor;
import com.sytelix.justreplay.mixin.ConnectionAccessor;
import com.sytelix.justreplay.mixin.PlayerTabOverlayAccessor;
import com.sytelix.justreplay.mixin.SynchedEntityDataAccessor;
import com.sytelix.justreplay.platform.ClientPlatform;
import com.sytelix.justreplay.platform.Platform;
import com.sytelix.justreplay.replay.ClockRates;
import com.sytelix.justreplay.replay.ReplaySession;
import com.sytelix.justreplay.voice.VoiceRecorder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Consumer;
import java.util.function.IntFunction;

import net.minecraft.SharedConstants;
import net.minecraft.client.ClientClockManager;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.DiscardedPayload;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundAnimatePacket;
import net.minecraft.network.protocol.game.ClientboundBossEventPacket;
import net.minecraft.network.protocol.game.ClientboundBundlePacket;
import net.minecraft.network.protocol.game.ClientboundForgetLevelChunkPacket;
import net.minecraft.network.protocol.game.ClientboundGameEventPacket;
import net.minecraft.network.protocol.game.ClientboundInitializeBorderPacket;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ClientboundLoginPacket;
import net.minecraft.network.protocol.game.ClientboundMapItemDataPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundRespawnPacket;
import net.minecraft.network.protocol.game.ClientboundRotateHeadPacket;
import net.minecraft.network.protocol.game.ClientboundSetChunkCacheCenterPacket;
import net.minecraft.network.protocol.game.ClientboundSetChunkCacheRadiusPacket;
import net.minecraft.network.protocol.game.ClientboundSetDisplayObjectivePacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket;
import net.minecraft.network.protocol.game.ClientboundSetObjectivePacket;
import net.minecraft.network.protocol.game.ClientboundSetPassengersPacket;
import net.minecraft.network.protocol.game.ClientboundSetPlayerTeamPacket;
import net.minecraft.network.protocol.game.ClientboundSetScorePacket;
import net.minecraft.network.protocol.game.ClientboundSetTimePacket;
import net.minecraft.network.protocol.game.ClientboundTabListPacket;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.network.protocol.game.ClientboundUpdateAttributesPacket;
import net.minecraft.network.protocol.game.CommonPlayerSpawnInfo;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.clock.ClockNetworkState;
import net.minecraft.world.clock.WorldClock;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PositionMoveRotation;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.decoration.HangingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.saveddata.maps.MapDecoration;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.DisplaySlot;
import net.minecraft.world.scores.PlayerScoreEntry;

/**
 * Drives packet recording: captures the live connection into a recording, a replay buffer, or both.
 */
public final class Recorder {
	private static volatile Recorder capture; // live capture, decoupled from recording/buffering
	private static volatile ClientboundLoginPacket lastLogin; // last login seen, reused for snapshots
	private static volatile int lastChunkRadius;

	// System property override of the checkpoint cadence, in ticks.
	private static final Integer CHECKPOINT_OVERRIDE = Integer.getInteger("justreplay.checkpointTicks");
	private static final EquipmentSlot[] SLOTS = EquipmentSlot.values();

	/** A recording in progress. */
	public static final class Recording {
		private final Path dir;
		private final ReplayWriter writer;
		private final ReplayMeta meta;
		private volatile int startTick; // attach point in the capture timeline
		/**
		 * Stop the recording on its own after this many ticks; {@code -1} means until
		 * {@link Recorder#stop()}.
		 */
		private volatile int stopAfterTicks = -1;
		private int lastCheckpoint; // relative tick of the last checkpoint written to disk

		private Recording(Path dir, ReplayWriter writer, ReplayMeta meta) {
			this.dir = dir;
			this.writer = writer;
			this.meta = meta;
		}

		public Path dir() {
			return dir;
		}

		public int startTick() {
			return startTick;
		}

		/**
		 * Creates the folder, writes the metadata and registries, and opens the stream. Deletes the
		 * folder on failure, so a broken attempt leaves no unreadable recording behind.
		 *
		 * @throws IOException when the folder or stream cannot be created
		 */
		private static Recording create(Connection connection, UUID actor) throws IOException {
			String stamp = timestamp();
			Path dir = uniqueDir(stamp);
			try {
				ReplayMeta meta = newMeta(connection, actor, stamp);
				ReplayStorage.writeMeta(dir, meta);
				RegistryIds.save(dir);
				if (connection.getPacketListener() instanceof ClientPacketListener listener) {
					SyncedRegistries.write(dir, SyncedRegistries.encode(listener.registryAccess()));
				}
				// The stream is opened last. A failure in any earlier step deletes the folder.
				return new Recording(dir, new ReplayWriter(dir.resolve("stream.bin.gz")), meta);
			} catch (Throwable t) {
				// Rethrowing the caught Throwable still throws only IOException or unchecked
				// exceptions, as the signature states.
				deleteQuietly(dir);
				throw t;
			}
		}
	}

	private final Connection connection;
	private final UUID actorUuid; // substituted for the recorder in every player packet
	private final UUID localUuid; // the recorder's own profile id, rewritten to actorUuid
	/**
	 * A concurrent set, because both the network thread and the client thread add to it.
	 */
	private final Set<Object> failedTypes = Collections.newSetFromMap(new ConcurrentHashMap<>());
	/**
	 * One method reference, reused as the consumer for every record.
	 */
	private final Consumer<byte[]> sink = this::accept;
	private volatile boolean stopped;
	/**
	 * Capture timeline position, advanced once per client tick. {@link #floorTick} keeps records
	 * written after a checkpoint request at or after the checkpoint's tick.
	 */
	private volatile int tick;
	private volatile PacketCodec codec; // rebuilt when the listener changes
	private int floorTick;
	private volatile boolean checkpointPending;
	private final ChunkCapture chunks = new ChunkCapture();
	/** Incremented whenever the captured world changes. */
	private volatile int levelEpoch;
	private volatile Recording recording; // active recording, or null
	private volatile ReplayBuffer buffer; // active replay buffer, or null
	private volatile byte[] registryIds; // registry id mapping, captured once for buffer saves
	private ClientLevel lastLevel; // last level the player was diffed against
	private LocalPlayer lastPlayer; // last player and level, for respawn detection
	private int lastEntityId = Integer.MIN_VALUE;
	private Vec3 lastPos;
	private float lastYRot;
	private float lastXRot;
	private float lastHeadRot;
	private Object[] lastDataValues; // last-seen SynchedEntityData values, for change detection
	private List<AttributeInstance> actorAttributes; // cached to avoid one list per tick
	private long lastAttributeHash;
	private int attributeRefresh;
	private final ItemStack[] lastEquipment = new ItemStack[SLOTS.length];
	private boolean lastSwinging;
	private int lastSwingTime;

	private final EmotecraftCompat.LocalEmotes localEmotes = new EmotecraftCompat.LocalEmotes();
	// Profiling, accumulated since the last stat line. The network thread side uses LongAdders.
	private final LongAdder txNanos = new LongAdder();
	private final LongAdder txNetPackets = new LongAdder();
	private final Map<Identifier, LongAdder> discardedCustomPayloads = new ConcurrentHashMap<>();
	private long clientNanos;
	private long txChunkNanos;
	private long clientMaxNanos;
	private int costTicks;
	private int costSeconds;
	private double costAvgSum; // per-second averages summed over the minute, debug-logged then reset
	private double costAvgMax;
	private long costWorstClientMax;
	private double costNetSum;
	private volatile String lastCost = "";

	private Recorder(Connection connection) {
		this.connection = connection;
		GameProfile profile = Minecraft.getInstance().getGameProfile();
		this.localUuid = profile.id();
		// A name-based UUID built from a fixed prefix and the profile id. The same account always
		// gets the same actor id across recordings.
		this.actorUuid = UUID.nameUUIDFromBytes(("justreplay:actor:" + profile.id()).getBytes(StandardCharsets.UTF_8));
	}

	/** The recorder with an active recording. */
	public static Recorder active() {
		Recorder c = capture;
		return c != null && c.recording != null ? c : null;
	}

	/** The capture instance alive on this connection, whether recording or only buffering. */
	public static Recorder capturing() {
		return capture;
	}

	/** True while a recording is in progress. */
	public static boolean isRecording() {
		return active() != null;
	}

	/** True when a replay buffer is filling for the current connection. */
	public static boolean isBuffering() {
		Recorder c = capture;
		return c != null && c.buffer != null;
	}

	/**
	 * Records a packet that the client handled locally without it passing through the connection.
	 * It is written as if it had been received, so the replay reproduces the local effect.
	 *
	 * @param packet the packet that was just processed
	 */
	public static void recordLocalEffect(Packet<?> packet) {
		Recorder c = capture;
		// Skipped when there is no output or a replay is running. Only packets on the captured
		// connection's listener are recorded.
		if (c == null || c.recording == null && c.buffer == null || ReplaySession.isRunning())
			return;
		ClientPacketListener listener = Minecraft.getInstance().getConnection();
		if (listener != null && c.connection.getPacketListener() == listener) {
			c.write(listener, packet);
		}
	}

	/** Records a packet that arrived outside the main receive path, as if it had been received. */
	public static void recordSideChannel(Packet<?> packet) {
		Recorder c = capture;
		if (c == null || c.recording == null && c.buffer == null || ReplaySession.current() != null)
			return;
		c.capture(packet);
	}

	/** Ticks elapsed since the recording started, 0 when not recording. */
	public int tick() {
		Recording r = recording;
		// startTick can exceed tick when it was taken from a raised floorTick, so the result is
		// clamped at 0.
		return r == null ? 0 : Math.max(0, tick - r.startTick);
	}

	/** The capture timeline position, which does not reset per recording, unlike {@link #tick()}. */
	public int captureTick() {
		return tick;
	}

	/** The active recording directory, or null when not recording. */
	public Path dir() {
		Recording r = recording;
		return r == null ? null : r.dir;
	}

	public Recording recording() {
		return recording;
	}

	public ReplayBuffer buffer() {
		return buffer;
	}

	/** UUID substituted for the recorder in its own packets. */
	public UUID actorUuid() {
		return actorUuid;
	}

	/** Last one-second capture cost summary. */
	public String lastCost() {
		return lastCost;
	}

	/** Whether a timed recording has run for its requested length. */
	public boolean timedRecordingFinished() {
		Recording r = recording;
		// A stopAfterTicks of -1 or 0 never finishes.
		return r != null && r.stopAfterTicks > 0 && tick - r.startTick >= r.stopAfterTicks;
	}

	/** Called for every packet received on a connection; starts automatic capture on login. */
	public static void onPacketReceived(Connection connection, Packet<?> packet) {
		if (packet instanceof ClientboundLoginPacket login) {
			lastLogin = login;
			lastChunkRadius = login.chunkRadius();
			// Automatic capture starts only on a live connection, with no capture already running
			// and no replay playing.
			if (capture == null && !ReplaySession.isReplayConnection(connection) && ReplaySession.current() == null) {
				boolean record = connection.isMemoryConnection() ? JRConfig.AUTO_RECORD_SINGLEPLAYER.get()
						: JRConfig.AUTO_RECORD_MULTIPLAYER.get();
				boolean buffer = JRConfig.REPLAY_BUFFER.get();
				if (record || buffer)
					startFromLogin(connection, record, buffer);
			}
		}
		if (packet instanceof ClientboundSetChunkCacheRadiusPacket radius) {
			lastChunkRadius = radius.getRadius();
		}
		if (!ReplaySession.isReplayConnection(connection)) {
			trackSpawns(connection, packet);
		}
		Recorder c = capture;
		if (c != null && c.connection == connection) {
			c.capture(packet);
		}
	}

	// Spawn packets of the live entities, by entity id, reused when a snapshot writes them.
	private static final Map<Integer, List<Packet<?>>> SPAWNS = new ConcurrentHashMap<>();
	private static volatile Connection spawnConnection;
	private static final Set<String> FAILED_GLOBAL = ConcurrentHashMap.newKeySet();
	private static volatile boolean lastStopIncomplete;

	private static void trackSpawns(Connection connection, Packet<?> packet) {
		// SPAWNS belongs to one connection. A packet from another connection first wipes it.
		boolean newConnection = connection != spawnConnection;
		if (newConnection) {
			SPAWNS.clear();
			spawnConnection = connection;
		}
		ReplayCompat.onLivePacket(packet, newConnection);
		if (packet instanceof ClientboundLoginPacket || packet instanceof ClientboundRespawnPacket) {
			// Login and respawn reset the client's entities, so spawns recorded before them are
			// dropped.
			SPAWNS.clear();
		} else if (packet instanceof ClientboundBundlePacket bundle) {
			List<Packet<?>> subs = new ArrayList<>();
			bundle.subPackets().forEach(subs::add);
			for (Packet<?> sub : subs) {
				if (sub instanceof ClientboundAddEntityPacket add) {
					// Each entity added in a bundle maps to the whole sub-packet list, so a
					// snapshot writes everything that arrived with its spawn.
					SPAWNS.put(add.getId(), subs);
				} else if (sub instanceof ClientboundRemoveEntitiesPacket remove) {
					remove.getEntityIds().forEach(SPAWNS::remove);
				}
			}
		} else if (packet instanceof ClientboundAddEntityPacket add) {
			SPAWNS.put(add.getId(), List.of(packet));
		} else if (packet instanceof ClientboundRemoveEntitiesPacket remove) {
			remove.getEntityIds().forEach(SPAWNS::remove);
		}
	}

	private void capture(Packet<?> packet) {
		if (!(connection.getPacketListener() instanceof ClientPacketListener listener))
			return;
		long start = System.nanoTime();
		PacketCodec c = codec;
		if (c == null || !c.matches(listener))
			c = codec = newCodec(listener);
		if (packet instanceof ClientboundLoginPacket || packet instanceof ClientboundRespawnPacket) {
			synchronized (this) {
				// Bumped under the lock that acceptIfEpoch holds, so a queued chunk record is
				// either written before the change or dropped after it.
				levelEpoch++;
			}
		}
		chunks.onPacket(packet);
		countDiscardedCustomPayload(packet);
		// The client is about to drop this column; build it first, on the client thread.
		if (packet instanceof ClientboundForgetLevelChunkPacket forget) {
			Minecraft mc = Minecraft.getInstance();
			mc.execute(() -> {
				try {
					if (mc.level != null)
						chunks.beforeForget(mc.level, forget.pos(), (built, out) -> write(listener, built, out));
				} catch (Throwable t) {
					// Logged once, under the same ChunkCapture key as extra-chunk errors.
					if (failedTypes.add(ChunkCapture.class)) {
						JustReplay.LOGGER.warn("Cannot build a chunk the server forgets: {}", t.toString());
					}
				}
			});
		}
		try {
			if (!ReplayCompat.skipRecording(packet))
				c.encode(ReplayCompat.rewriteRecorded(packet, localUuid, actorUuid), sink);
		} catch (Throwable t) {
			logUnrecordable(packet, t);
		}
		txNanos.add(System.nanoTime() - start);
		txNetPackets.increment();
	}

	private void countDiscardedCustomPayload(Packet<?> packet) {
		if (packet instanceof ClientboundCustomPayloadPacket custom && custom.payload() instanceof DiscardedPayload) {
			var id = custom.payload().type().id();
			// The counter is zero only the first time an id is seen. The warning therefore appears
			// once per payload id until logDiscardedCustomPayloads clears the map.
			if (discardedCustomPayloads.computeIfAbsent(id, k -> new LongAdder()).sum() == 0L) {
				JustReplay.LOGGER.warn("Payload {} has no codec on this client, its content is not recorded", id);
			}
			discardedCustomPayloads.get(id).increment();
		}
	}

	private void logDiscardedCustomPayloads() {
		discardedCustomPayloads.forEach((id, count) -> JustReplay.LOGGER
				.info("Payload {}: {} packets without a codec were not recorded", id, count.sum()));
		discardedCustomPayloads.clear();
	}

	/** Builds a codec that reports sub-packets it could not encode. */
	private PacketCodec newCodec(ClientPacketListener listener) {
		PacketCodec c = PacketCodec.of(listener);
		c.onSubPacketFailure(this::logUnrecordable);
		return c;
	}

	/**
	 * Logs a packet that cannot be recorded once per type and keeps going, so everything else
	 * still lands on disk.
	 */
	private void logUnrecordable(Packet<?> packet, Throwable t) {
		// Custom payloads share one packet class, so they are keyed by payload id. This gives one
		// warning per payload instead of one for all of them.
		Object type = packet instanceof ClientboundCustomPayloadPacket custom
				? custom.payload().type().id()
				: packet.getClass();
		if (failedTypes.add(type)) {
			JustReplay.LOGGER.warn("Cannot record {}, it will be skipped: {}", type, t.toString(),
					t.getCause() != null ? t.getCause() : t);
		}
	}

	/**
	 * Stamps an encoded record with the current capture tick and writes it to the recording and the
	 * buffer. Called from both the network and the client thread.
	 */
	private synchronized void accept(byte[] data) {
		if (stopped)
			return;
		// Records never land before floorTick, so anything encoded after a checkpoint was
		// requested sorts after that checkpoint even when the client tick has not moved yet. The
		// recording gets ticks relative to its own start, and the buffer gets the absolute capture
		// tick.
		int at = Math.max(tick, floorTick);
		Recording r = recording;
		if (r != null)
			r.writer.write(at - r.startTick, data);
		ReplayBuffer b = buffer;
		if (b != null)
			b.write(at, data);
	}

	/** Drops an encode callback queued across a level reset. */
	private synchronized void acceptIfEpoch(int epoch, byte[] data) {
		if (levelEpoch == epoch)
			accept(data);
	}

	private static String timestamp() {
		return new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
	}

	/** Creates a capture folder without ever reusing an existing one. */
	private static Path uniqueDir(String name) throws IOException {
		Path dir = ReplayStorage.root().resolve(name);
		int n = 1;
		// Tries name, then name_1, name_2 and so on until a free one is found.
		while (Files.exists(dir))
			dir = ReplayStorage.root().resolve(name + "_" + n++);
		Files.createDirectories(dir);
		return dir;
	}

	private static void deleteQuietly(Path dir) {
		try {
			ReplayStorage.deleteRecursively(dir);
		} catch (IOException e) {
			JustReplay.LOGGER.warn("Cannot remove the folder of a failed recording {}: {}", dir, e.toString());
		}
	}

	private static ReplayMeta newMeta(Connection connection, UUID actor, String name) {
		Minecraft mc = Minecraft.getInstance();
		ReplayMeta meta = new ReplayMeta();
		meta.name = name;
		meta.startedAt = System.currentTimeMillis();
		meta.singleplayer = connection.isMemoryConnection();
		if (mc.getCurrentServer() != null) {
			meta.server = mc.getCurrentServer().name;
		} else if (mc.getSingleplayerServer() != null) {
			meta.server = mc.getSingleplayerServer().getWorldData().getLevelName();
		}
		meta.minecraftVersion = SharedConstants.getCurrentVersion().name();
		meta.loader = Platform.get().loaderName();
		meta.mc = meta.minecraftVersion;
		meta.modVersion = Platform.get().modVersion();
		meta.mods.addAll(Platform.get().modList());
		GameProfile profile = mc.getGameProfile();
		meta.recorderName = profile.name();
		meta.recorderUuid = profile.id().toString();
		meta.actorUuid = actor.toString();
		ReplayCompat.describeLevel(meta, mc.level, true);
		return meta;
	}

	private static int bufferWindowTicks() {
		Integer override = Integer.getInteger("justreplay.bufferWindowTicks");
		return override != null
				? Math.max(20, override)
				: JRConfig.BUFFER_MINUTES.get() * 1200;
	}

	/** Checkpoint cadence of the buffer; the tick override replaces it when set. */
	private static int bufferCheckpointInterval(int windowTicks) {
		// With the override set, the buffer and the recording checkpoint on the same cadence.
		return CHECKPOINT_OVERRIDE != null ? recordingCheckpointInterval()
				: ReplayBuffer.checkpointInterval(windowTicks);
	}

	/**
	 * Cadence, in ticks, at which a recording stores a mid-play snapshot of the visible world. The
	 * tick override replaces the configured minutes when set.
	 */
	private static int recordingCheckpointInterval() {
		// There are 1200 ticks per minute. An override below 20 ticks is raised to 20.
		return CHECKPOINT_OVERRIDE != null ? Math.max(20, CHECKPOINT_OVERRIDE)
				: JRConfig.CHECKPOINT_MINUTES.get() * 1200;
	}

	/** Radius, in chunks, of the extra chunk capture: the configured radius clamped to the render distance. */
	private static int extraChunkRadius(Minecraft mc) {
		return Math.min(mc.options.renderDistance().get(), JRConfig.EXTRA_CHUNK_RADIUS.get());
	}

	private static void startFromLogin(Connection connection, boolean record, boolean buffer) {
		Recorder c = null;
		try {
			c = new Recorder(connection);
			if (record) {
				c.recording = Recording.create(connection, c.actorUuid);
				JustReplay.LOGGER.info("Recording started automatically into {}", c.recording.dir);
			}
			if (buffer) {
				c.registryIds = RegistryIds.encode();
				// Starts at capture tick 0, where a new Recorder's timeline begins.
				c.buffer = new ReplayBuffer(0, bufferWindowTicks());
				JustReplay.LOGGER.info("Replay buffer started ({} s)", c.buffer.windowTicks() / 20);
			}
			// Published only when every requested output started. On failure, the partial outputs
			// are closed and nothing is published.
			capture = c;
		} catch (Throwable t) {
			JustReplay.LOGGER.error("Cannot start recording", t);
			if (c != null) {
				if (c.recording != null) {
					c.recording.writer.close();
					deleteQuietly(c.recording.dir);
					c.recording = null;
				}
				if (c.buffer != null) {
					c.buffer.close();
					c.buffer = null;
				}
			}
		}
	}

	/**
	 * Reuses the live capture of this connection, or ends a stale one and creates a new capture.
	 */
	private static Recorder captureFor(ClientPacketListener listener) {
		Recorder c = capture;
		// A capture on the same connection that has not stopped is reused, so a recording and the
		// buffer share one timeline.
		if (c != null && !c.stopped && c.connection == listener.getConnection())
			return c;
		if (c != null) {
			// Stale or stopped capture: end it first.
			endCapture();
		}
		return new Recorder(listener.getConnection());
	}

	/** Whether a live connection exists, no replay is running, and the world can be snapshotted. */
	private static boolean canAttach(Minecraft mc) {
		ClientPacketListener listener = mc.getConnection();
		if (listener == null || mc.level == null || mc.player == null
				|| ReplaySession.current() != null
				|| ReplaySession.isReplayConnection(listener.getConnection()))
			return false;
		if (lastLogin == null) {
			// The snapshot is built from the login packet, so without one it cannot be written.
			JustReplay.LOGGER.warn("No login packet seen on this connection, cannot snapshot the world");
			return false;
		}
		return true;
	}

	/**
	 * Starts a recording mid-session by snapshotting the world and entities that already exist.
	 */
	public static boolean startManual() {
		Minecraft mc = Minecraft.getInstance();
		if (isRecording() || !canAttach(mc))
			return false;
		ClientPacketListener listener = mc.getConnection();
		Recorder c = captureFor(listener);
		Recording r;
		try {
			r = Recording.create(listener.getConnection(), c.actorUuid);
		} catch (Throwable t) {
			JustReplay.LOGGER.error("Cannot start recording", t);
			return false;
		}
		try {
			c.attach(mc, listener, at -> {
				r.startTick = at;
				r.meta.startGameTime = gameTime(mc);
				// The snapshot goes straight to relative tick 0, before the recording is published
				// to accept().
				return data -> r.writer.write(0, data);
			}, () -> {
				c.recording = r;
				if (c.buffer == null)
					c.lastCheckpointTick = c.tick;
			});
		} catch (Throwable t) {
			JustReplay.LOGGER.error("Cannot start recording", t);
			r.writer.close();
			deleteQuietly(r.dir);
			c.endIfIdle();
			return false;
		}
		return true;
	}

	/**
	 * Game time of the integrated server's overworld, else of the client level, or -1 without a level.
	 */
	public static long gameTime(Minecraft mc) {
		var server = mc.getSingleplayerServer();
		if (server != null && server.overworld() != null)
			return server.overworld().getGameTime();
		return mc.level == null ? -1L : mc.level.getGameTime();
	}

	/**
	 * Stores the tick, relative to the recording start, at which scene commands ran, and rewrites
	 * the metadata.
	 */
	public static void noteSceneCommands(long gameTime) {
		Recorder c = capture;
		Recording r = c == null ? null : c.recording;
		if (r == null || gameTime < 0 || r.meta.startGameTime < 0)
			return;
		// For example, a start game time of 1000 and commands at 1300 store tick 300.
		r.meta.sceneCommandsTick = (int) (gameTime - r.meta.startGameTime);
		ReplayStorage.writeMeta(r.dir, r.meta);
	}

	/**
	 * Starts a recording that stops itself after {@code ticks}. Returns false when the recording
	 * could not start.
	 */
	public static boolean startTimed(int ticks) {
		if (!startManual())
			return false;
		Recorder c = capture;
		if (c != null && c.recording != null)
			c.recording.stopAfterTicks = Math.max(1, ticks);
		return true;
	}

	/** Starts the replay buffer mid-session by snapshotting the live world. */
	private static boolean startBuffer(Minecraft mc) {
		if (!canAttach(mc))
			return false;
		ClientPacketListener listener = mc.getConnection();
		Recorder c = captureFor(listener);
		// A one-element array lets the lambda hand the new buffer to the publish step and to the
		// error path.
		ReplayBuffer[] created = new ReplayBuffer[1];
		try {
			byte[] ids = RegistryIds.encode();
			int window = bufferWindowTicks();
			c.attach(mc, listener, at -> {
				created[0] = new ReplayBuffer(at, window);
				// Snapshot records are stamped at the buffer's start tick.
				return data -> created[0].write(at, data);
			}, () -> {
				c.registryIds = ids;
				c.buffer = created[0];
			});
			JustReplay.LOGGER.info("Replay buffer started ({} s)", window / 20);
			return true;
		} catch (Throwable t) {
			JustReplay.LOGGER.error("Cannot start the replay buffer", t);
			// A buffer that reached the capture stays with it. Only one that was never published
			// is closed here.
			if (created[0] != null && c.buffer != created[0])
				created[0].close();
			c.endIfIdle();
			return false;
		}
	}

	/**
	 * Shared tail of a mid-session start: opens the output at the current capture tick, writes a
	 * snapshot of the live world into it, then publishes the output. A capture that is already
	 * running keeps its codec and rescans its extra chunks, and also writes the actor's state when
	 * it has already been tracking the same player and level.
	 */
	private void attach(Minecraft mc, ClientPacketListener listener, IntFunction<Consumer<byte[]>> open, Runnable publish) {
		// Held for the whole attach. accept() takes the same lock, so live packets wait until the
		// snapshot is written and the output is published, and the new output always begins with a
		// complete snapshot.
		synchronized (this) {
			boolean fresh = capture != this;
			if (fresh) {
				codec = newCodec(listener);
				// Published before the snapshot so packets arriving meanwhile reach capture().
				// They block in accept() until publish has run, so none fall between the snapshot
				// and the live stream.
				capture = this;
			}
			// The output opens at the tick the next live record would get. This can be ahead of
			// tick while a checkpoint floor is raised.
			Consumer<byte[]> out = open.apply(Math.max(tick, floorTick));
			// A fresh capture starts its chunk scan from this player and level; a running one rescans
			// the extra chunks it already tracks.
			if (fresh) {
				chunkScanPlayer = mc.player;
				chunkScanEpoch = levelEpoch;
			} else {
				chunks.rescanExtraChunks();
			}
			// Only a capture that already tracked this exact player and level would skip the actor
			// in recordLocalPlayer, so the actor is written here. A fresh capture sees a respawn
			// on its next tick and writes the actor then.
			boolean actorKnown = !fresh && lastPlayer == mc.player && lastLevel == mc.level;
			writeSnapshot(mc, listener, out);
			if (actorKnown)
				writeActorState(listener, mc.player, out);
			publish.run();
		}
	}

	/** True when the last {@link #stop()} could not close the stream cleanly, so the clip lost data. */
	public static boolean lastStopIncomplete() {
		return lastStopIncomplete;
	}

	/** True when the active recording's writer has failed. */
	public static boolean recordingFailed() {
		Recorder c = capture;
		Recording r = c == null ? null : c.recording;
		return r != null && r.writer.failed();
	}

	/**
	 * Stops recording and finalizes the metadata, returning the clip directory, or null when not
	 * recording. The capture ends too unless a replay buffer is still running.
	 */
	public static Path stop() {
		Recorder c = capture;
		Recording r = c == null ? null : c.recording;
		if (r == null)
			return null;
		// Voice capture is notified while the recording is still published.
		VoiceRecorder.onRecordingStopped(Minecraft.getInstance(), c, r);
		// Unpublished under the same lock as accept(), so nothing writes into the closing stream.
		synchronized (c) {
			c.recording = null;
		}
		r.writer.close();
		r.meta.durationTicks = Math.max(0, c.tick - r.startTick);
		boolean complete = r.writer.closedCleanly();
		lastStopIncomplete = !complete;
		if (!complete) {
			// An incomplete stream holds records only up to the writer's last tick, so the
			// duration is cut there. For example, 2400 elapsed ticks with a last written tick of
			// 1800 store 1800.
			r.meta.durationTicks = Math.min(r.meta.durationTicks, Math.max(0, r.writer.lastTick()));
		}
		ReplayStorage.writeMeta(r.dir, r.meta);
		c.logDiscardedCustomPayloads();
		if (complete) {
			JustReplay.LOGGER.info("Recording saved to {} ({} ticks)", r.dir, r.meta.durationTicks);
		} else {
			JustReplay.LOGGER.error("Recording in {} is incomplete, it holds {} ticks", r.dir,
					r.meta.durationTicks);
		}
		c.endIfIdle();
		return r.dir;
	}

	/** Saves the replay buffer to a new folder, or returns null when no buffer is running. */
	public static CompletableFuture<ReplayBuffer.Saved> saveBuffer() {
		Recorder c = capture;
		ReplayBuffer b = c == null ? null : c.buffer;
		if (b == null)
			return null;
		try {
			String stamp = timestamp();
			Path dir = uniqueDir(stamp + "_buffer");
			ReplayMeta meta = newMeta(c.connection, c.actorUuid, stamp);
			meta.startedAt = System.currentTimeMillis();
			String synced = c.connection.getPacketListener() instanceof ClientPacketListener listener
					? SyncedRegistries.encode(listener.registryAccess()) : null;
			// Synced registries are encoded now on the calling thread and written only after the
			// save has completed.
			return b.save(dir, meta, c.registryIds).thenApply(saved -> {
				SyncedRegistries.write(dir, synced);
				return saved;
			});
		} catch (Throwable t) {
			return CompletableFuture.failedFuture(t);
		}
	}

	/** Stops the recording, if any, and ends the whole capture including the buffer. */
	public static Path endCapture() {
		Recorder c = capture;
		if (c == null)
			return null;
		// stop() may already have ended the capture when no buffer runs. end() then returns early
		// because the capture is stopped.
		Path saved = stop();
		c.end();
		return saved;
	}

	private void detachBuffer() {
		// Unpublished first, under the same lock as accept(): nothing may write a closed buffer.
		ReplayBuffer b;
		synchronized (this) {
			b = buffer;
			buffer = null;
		}
		if (b != null) {
			b.close();
			JustReplay.LOGGER.info("Replay buffer stopped");
		}
		endIfIdle();
	}

	private void endIfIdle() {
		if (recording == null && buffer == null)
			end();
	}

	private void end() {
		// Unpublished first, under the same lock as accept(): nothing may write a closed buffer.
		ReplayBuffer b;
		synchronized (this) {
			// A second call does nothing.
			if (stopped)
				return;
			stopped = true;
			b = buffer;
			buffer = null;
			if (capture == this)
				capture = null;
		}
		if (b != null)
			b.close();
		try {
			chunks.cancel();
		} catch (Throwable t) {
			JustReplay.LOGGER.debug("Cannot cancel the pending checkpoint", t);
		}
		VoiceRecorder.onCaptureEnded(this);
	}

	private static int bufferCheck;
	private static int bufferRetry;

	/**
	 * Ticks the capture, and every 10 ticks keeps the replay buffer in line with the config:
	 * toggling it on starts one from the live state, toggling it off stops and frees it, and the
	 * window follows the configured length.
	 */
	public static void clientTickAll(Minecraft mc) {
		// Counted even with no capture, so a buffer can start on a connection that was never
		// captured automatically.
		if (++bufferCheck >= 10) {
			bufferCheck = 0;
			updateBuffer(mc);
		}
		Recorder c = capture;
		if (c != null)
			c.clientTick(mc);
	}

	private static void updateBuffer(Minecraft mc) {
		Recorder c = capture;
		// No buffer while a replay is playing.
		boolean wanted = JRConfig.REPLAY_BUFFER.get()
				&& ReplaySession.current() == null;
		if (!wanted) {
			if (c != null && c.buffer != null)
				c.detachBuffer();
			bufferRetry = 0;
			return;
		}
		ReplayBuffer b = c == null ? null : c.buffer;
		if (b != null) {
			b.setWindowTicks(bufferWindowTicks());
			return;
		}
		if (mc.level == null || mc.player == null || mc.getConnection() == null)
			return;
		// A rejected start backs off, so a broken world is not re-snapshotted every half second.
		if (bufferRetry > 0) {
			bufferRetry--;
			return;
		}
		if (!startBuffer(mc))
			bufferRetry = 20;
	}

	/**
	 * Captures one tick of client-side state: the local player, level description, mod state and
	 * extra chunks, then advances the timeline, flushes periodically and schedules checkpoints.
	 */
	private void clientTick(Minecraft mc) {
		if (stopped)
			return;
		// A paused integrated server produces nothing, so the timeline holds still.
		if ((connection.isMemoryConnection() && mc.isPaused()))
			return;
		long start = System.nanoTime();
		LocalPlayer player = mc.player;
		ClientPacketListener listener = mc.getConnection();
		if (player != null && mc.level != null && listener != null && listener.getConnection() == connection) {
			try {
				recordLocalPlayer(mc, listener, player);
			} catch (Throwable t) {
				if (failedTypes.add(LocalPlayer.class)) {
					JustReplay.LOGGER.warn("Cannot record the local player", t);
				}
			}
			Recording described = recording;
			if (described != null)
				ReplayCompat.describeLevel(described.meta, mc.level, false);
			// Per-tick state of mods, after the player.
			var sample = ReplayCompat.recordTick(tick);
			if (sample != null)
				write(listener, sample);
			try {
				long chunkStart = System.nanoTime();
				tickChunks(mc, listener, player);
				txChunkNanos += System.nanoTime() - chunkStart;
			} catch (Throwable t) {
				if (failedTypes.add(ChunkCapture.class)) {
					JustReplay.LOGGER.warn("Cannot record extra chunks: {}", t.toString());
				}
			}
		}
		VoiceRecorder.clientTick(mc, this);
		tick++;
		Recording r = recording;
		if (r != null) {
			// Flush and persist the growing metadata periodically, so an abrupt exit loses little
			int relative = tick - r.startTick;
			// At 20 ticks per second the stream is flushed every 600 ticks (30 s). Every 1200
			// ticks (60 s) the metadata is also rewritten with the duration so far. relative > 0
			// excludes the start tick.
			if (relative > 0 && relative % (30 * 20) == 0) {
				r.writer.flush();
				if (relative % (60 * 20) == 0) {
					r.meta.durationTicks = relative;
					// Written on the writer's executor, off the client thread.
					r.writer.execute(() -> ReplayStorage.writeMeta(r.dir, r.meta));
				}
			}
		}
		int interval = checkpointInterval();
		if (interval > 0 && tick - lastCheckpointTick >= interval) {
			lastCheckpointTick = tick;
			requestCheckpoint(mc);
		}
		addCost(System.nanoTime() - start, true);
	}

	private int lastCheckpointTick;

	/**
	 * Accumulates client-thread cost. Every 20 ticks it builds the {@link #lastCost} summary, and
	 * every 60 of those it debug-logs a one-minute summary.
	 */
	private void addCost(long nanos, boolean endOfTick) {
		clientNanos += nanos;
		clientMaxNanos = Math.max(clientMaxNanos, nanos);
		// Summaries are built only at the end of a client tick. Checkpoint costs join the totals
		// but do not count as a tick. At 20 ticks per second, 20 ticks make the one-second line
		// and 60 of those lines make the minute log.
		if (!endOfTick || ++costTicks < 20)
			return;
		long tx = txNanos.sumThenReset();
		long txPkts = txNetPackets.sumThenReset();
		double avg = clientNanos / 1e6 / costTicks;
		lastCost = String.format(Locale.ROOT,
				"client thread %.3f ms/tick avg (chunks %.3f), %.3f ms max; network thread %.3f ms/s for %d packets",
				avg, txChunkNanos / 1e6 / costTicks, clientMaxNanos / 1e6, tx / 1e6, txPkts);
		txChunkNanos = 0;
		costAvgSum += avg;
		costAvgMax = Math.max(costAvgMax, avg);
		costWorstClientMax = Math.max(costWorstClientMax, clientMaxNanos);
		costNetSum += tx / 1e6;
		if (++costSeconds >= 60) {
			JustReplay.LOGGER.debug(String.format(Locale.ROOT,
					"Recording cost over the last minute: client thread %.3f ms/tick avg (worst second %.3f), %.3f ms max tick; network thread %.3f ms/s",
					costAvgSum / costSeconds, costAvgMax, costWorstClientMax / 1e6, costNetSum / costSeconds));
			costSeconds = 0;
			costAvgSum = 0;
			costAvgMax = 0;
			costWorstClientMax = 0;
			costNetSum = 0;
		}
		clientNanos = 0;
		clientMaxNanos = 0;
		costTicks = 0;
	}

	/** The tightest checkpoint cadence among the running outputs, 0 when none needs one. */
	private int checkpointInterval() {
		int interval = 0;
		if (recording != null)
			interval = recordingCheckpointInterval();
		ReplayBuffer b = buffer;
		if (b != null) {
			int forBuffer = bufferCheckpointInterval(b.windowTicks());
			// Zero means no output needs one. Otherwise the shorter cadence wins, so 6000 and 1200
			// give 1200.
			interval = interval == 0 ? forBuffer : Math.min(interval, forBuffer);
		}
		return interval;
	}

	/**
	 * Picks the checkpoint tick on the network thread, so it is ordered with the incoming packets,
	 * then takes the checkpoint on the client thread.
	 */
	private void requestCheckpoint(Minecraft mc) {
		// Only one checkpoint is in flight at a time. The flag is cleared when the scheduled task
		// finds the capture stopped, when writeCheckpoint cannot start one, or in
		// deliverCheckpoint.
		if (checkpointPending)
			return;
		checkpointPending = true;
		try {
			((ConnectionAccessor) connection).justreplay$getChannel().eventLoop().execute(() -> {
				int at;
				synchronized (this) {
					if (stopped) {
						checkpointPending = false;
						return;
					}
					// Read under the lock that accept() holds, so no record can be stamped between
					// choosing this tick and raising the floor.
					at = Math.max(tick, floorTick);
					// Records written from now on land after the checkpoint's tick.
					floorTick = at + 1;
				}
				mc.execute(() -> writeCheckpoint(mc, at));
			});
		} catch (Throwable t) {
			checkpointPending = false;
			if (failedTypes.add(Checkpoints.class)) {
				JustReplay.LOGGER.warn("Cannot schedule a replay checkpoint: {}", t.toString());
			}
		}
	}

	/** Test hook: slows chunk building so a checkpoint's duration in ticks can be measured. */
	public void startSlowCheckpointTest() {
		// Forces 100 ms per frame of chunk building. Reading slowCheckpointTicks resets it to 0.
		ChunkCapture.forcedFrameNanos = 100_000_000L;
		slowCheckpointStart = tick;
		slowCheckpointTicks = -1;
		requestCheckpoint(Minecraft.getInstance());
	}

	public int slowCheckpointTicks() {
		ChunkCapture.forcedFrameNanos = 0;
		return slowCheckpointTicks;
	}

	/**
	 * Takes a mid-play snapshot of the visible world at {@code at}: the state packets are encoded
	 * now, and the chunks are built by {@link ChunkCapture}, which hands the records to
	 * {@link #deliverCheckpoint} when done.
	 */
	private void writeCheckpoint(Minecraft mc, int at) {
		boolean started = false;
		long start = System.nanoTime();
		try {
			ClientPacketListener listener = mc.getConnection();
			if (stopped || lastLogin == null || listener == null || listener.getConnection() != connection
					|| mc.level == null || mc.player == null)
				return;
			List<byte[]> head = new ArrayList<>();
			writeSnapshotHead(mc, listener, head::add);
			List<byte[]> tail = new ArrayList<>();
			writeSnapshotTail(mc, listener, tail::add);
			// The actor goes into the tail, so it follows the entities of the snapshot.
			writeActorState(listener, mc.player, tail::add);
			// One chunk past the view radius, or the extra chunk radius when that is larger.
			int radius = lastChunkRadius + 1;
			if (JRConfig.CAPTURE_EXTRA_CHUNKS.get())
				radius = Math.max(radius, extraChunkRadius(mc));
			chunks.startCheckpoint(at, levelEpoch, mc.level, mc.player.chunkPosition().x(),
					mc.player.chunkPosition().z(), radius, head, tail, records -> deliverCheckpoint(at, records));
			started = true;
		} catch (Throwable t) {
			JustReplay.LOGGER.warn("Cannot take a replay checkpoint at tick {}: {}", at, t.toString());
		} finally {
			// Once started, ChunkCapture owns the checkpoint and deliverCheckpoint clears the
			// flag. Every early return or failure must clear it here, or no further checkpoint
			// would ever be requested.
			if (!started)
				checkpointPending = false;
			addCost(System.nanoTime() - start, false);
		}
	}

	private int slowCheckpointStart;
	private int slowCheckpointTicks = -1;

	private void deliverCheckpoint(int at, List<byte[]> records) {
		checkpointPending = false;
		if (records != null && ChunkCapture.forcedFrameNanos > 0 && slowCheckpointTicks < 0) {
			// Measured once, from the first delivered checkpoint while slowing is on.
			slowCheckpointTicks = tick - slowCheckpointStart;
		}
		if (records == null || stopped) {
			JustReplay.LOGGER.debug("Checkpoint at tick {} dropped (level changed or capture stopped)", at);
			return;
		}
		Recording r = recording;
		int interval = recordingCheckpointInterval();
		// Checkpoints taken for the buffer land on disk only when the recording's own cadence is due.
		if (r != null && at - r.startTick - r.lastCheckpoint >= interval - interval / 10) {
			int relative = at - r.startTick;
			r.lastCheckpoint = relative;
			Util.ioPool().execute(() -> {
				try {
					Checkpoints.write(r.dir, relative, records);
				} catch (Throwable t) {
					JustReplay.LOGGER.warn("Cannot write the replay checkpoint at tick {}: {}", relative,
							t.toString());
				}
			});
		}
		ReplayBuffer b = buffer;
		if (b != null)
			b.addCheckpoint(at, records, bufferCheckpointInterval(b.windowTicks()));
	}

	// Level epoch the chunk scan last ran in. After a level change the scan waits until the
	// player instance changes too.
	private int chunkScanEpoch = Integer.MIN_VALUE;

	private void tickChunks(Minecraft mc, ClientPacketListener listener, LocalPlayer player) {
		int epoch = levelEpoch;
		// A new epoch is adopted only once mc.player is a different instance from the last one
		// scanned. Until then this tick does no chunk work.
		if (epoch != chunkScanEpoch) {
			if (player == chunkScanPlayer)
				return;
			chunkScanEpoch = epoch;
		}
		chunkScanPlayer = player;
		ClientLevel level = mc.level;
		if (level == null)
			return;
		int scanRadius = JRConfig.CAPTURE_EXTRA_CHUNKS.get() ? extraChunkRadius(mc) : -1;
		// Records from this scan pass through acceptIfEpoch. Any that finish after a later login
		// or respawn are dropped instead of being written into the new level.
		chunks.tick(level, player.chunkPosition().x(), player.chunkPosition().z(), scanRadius, epoch, mc.getFrameTimeNs(),
				(packet, out) -> write(listener, packet, out), data -> acceptIfEpoch(epoch, data));
	}

	/** Last player a scan was taken for. */
	private LocalPlayer chunkScanPlayer;

	private void writeActorState(ClientPacketListener listener, LocalPlayer player, Consumer<byte[]> sink) {
		writeActorSpawn(listener, player, sink);
		write(listener, ClientboundTeleportEntityPacket.teleport(player.getId(),
				PositionMoveRotation.of(player), Set.of(), player.onGround()), sink);
		write(listener, new ClientboundRotateHeadPacket(player,
				(byte) Mth.floor(player.getYHeadRot() * 256F / 360F)), sink);
		List<SynchedEntityData.DataValue<?>> data = player.getEntityData().getNonDefaultValues();
		if (data != null)
			write(listener, new ClientboundSetEntityDataPacket(player.getId(), data), sink);
		List<Pair<EquipmentSlot, ItemStack>> equipment = new ArrayList<>();
		// Copies, so the written stacks are not the player's live ones.
		for (EquipmentSlot slot : SLOTS)
			equipment.add(Pair.of(slot, player.getItemBySlot(slot).copy()));
		write(listener, new ClientboundSetEquipmentPacket(player.getId(), equipment), sink);
		writeAttributes(listener, player, sink);
		ReplayCompat.writePlayerState(player, actorUuid, packet -> write(listener, packet, sink));
	}

	/** Encodes a synthetic packet through the capture codec into the live stream. */
	private void write(ClientPacketListener listener, Packet<?> packet) {
		write(listener, packet, sink);
	}

	/** Encodes a synthetic state packet through the capture codec, reporting failures per type. */
	private void write(ClientPacketListener listener, Packet<?> packet, Consumer<byte[]> out) {
		PacketCodec c = codec;
		if (c == null || !c.matches(listener))
			c = codec = newCodec(listener);
		try {
			c.encode(packet, out);
		} catch (Throwable t) {
			if (failedTypes.add(packet.getClass())) {
				JustReplay.LOGGER.warn("Cannot record synthetic packet {}: {}", packet.getClass().getName(),
						t.toString());
			}
		}
	}

	/**
	 * Polls SynchedEntityData for changes by reading the raw value array by index.
	 * Returns whether any value changed since the last call, or true when the array cannot be read.
	 */
	private boolean entityDataChanged(SynchedEntityData data) {
		SynchedEntityData.DataItem<?>[] items;
		try {
			items = ((SynchedEntityDataAccessor) data).justreplay$getItemsById();
		} catch (Throwable t) {
			// An unreadable array counts as changed, so the data is written every tick rather than
			// never.
			return true;
		}
		Object[] last = lastDataValues;
		// On the first call, or when the item count differs, the cache is reseeded and a change is
		// reported so the full data is written.
		if (last == null || last.length != items.length) {
			last = lastDataValues = new Object[items.length];
			for (int i = 0; i < items.length; i++)
				last[i] = items[i] == null ? null : items[i].getValue();
			return true;
		}
		boolean changed = false;
		for (int i = 0; i < items.length; i++) {
			Object value = items[i] == null ? null : items[i].getValue();
			if (value != last[i]) { // identity shortcut before the equals comparison
				if (!Objects.equals(value, last[i]))
					changed = true;
				last[i] = value;
			}
		}
		return changed;
	}

	private void recordLocalPlayer(Minecraft mc, ClientPacketListener listener, LocalPlayer player) {
		// A new level, entity id or player instance counts as a respawn. Every change cache is
		// reset and the actor is spawned again.
		boolean respawned = mc.level != (lastLevel) || player.getId() != lastEntityId || player != lastPlayer;
		if (respawned) {
			lastPlayer = player;
			lastLevel = mc.level;
			lastEntityId = player.getId();
			lastDataValues = null;
			Arrays.fill(lastEquipment, null);
			actorAttributes = null; // re-read from the new player
			writeActorSpawn(listener, player, sink);
			ReplayCompat.writeActorForm(player, actorUuid, packet -> write(listener, packet));
		}
		// Position and rotation are written only when they change.
		Vec3 pos = player.position();
		if (respawned || !pos.equals(lastPos) || player.getYRot() != lastYRot || player.getXRot() != lastXRot) {
			write(listener, ClientboundTeleportEntityPacket.teleport(player.getId(),
					PositionMoveRotation.of(player), Set.of(), player.onGround()));
			lastPos = pos;
			lastYRot = player.getYRot();
			lastXRot = player.getXRot();
		}
		if (respawned || player.getYHeadRot() != (lastHeadRot)) {
			// Converts degrees to a byte angle with 256 steps per turn. For example, 90° gives 64
			// and -90° gives -64.
			write(listener, new ClientboundRotateHeadPacket(player,
					(byte) Mth.floor(player.getYHeadRot() * 256F / 360F)));
			lastHeadRot = player.getYHeadRot();
		}
		if (entityDataChanged(player.getEntityData())) {
			List<SynchedEntityData.DataValue<?>> data = player.getEntityData().getNonDefaultValues();
			if (data != null)
				write(listener, new ClientboundSetEntityDataPacket(player.getId(), data));
		}
		boolean differs = false;
		for (int i = 0; i < SLOTS.length; i++) {
			ItemStack stack = player.getItemBySlot(SLOTS[i]);
			ItemStack previous = lastEquipment[i];
			// A null slot after a respawn makes every slot count as changed, so the full equipment
			// is written. Stored copies keep later changes to the live stack from hiding a
			// difference.
			if (previous == null || !ItemStack.matches(previous, stack)) {
				differs = true;
				lastEquipment[i] = stack.copy();
			}
		}
		if (differs) {
			List<Pair<EquipmentSlot, ItemStack>> equipment = new ArrayList<>(SLOTS.length);
			for (int i = 0; i < SLOTS.length; i++)
				equipment.add(Pair.of(SLOTS[i], lastEquipment[i]));
			write(listener, new ClientboundSetEquipmentPacket(player.getId(), equipment));
		}
		pollAttributes(listener, player, respawned);
		// A swing starts when swinging turns on, or when swingTime drops while still swinging,
		// which means a new swing restarted the animation.
		boolean swingStarted = player.swinging && (!lastSwinging || player.swingTime < (lastSwingTime));
		if (swingStarted) {
			// Only at the start of a swing.
			write(listener, new ClientboundAnimatePacket(player,
					player.swingingArm == InteractionHand.MAIN_HAND ? 0 : 3));
		}
		lastSwinging = player.swinging;
		lastSwingTime = player.swingTime;
		localEmotes.poll(player, actorUuid, respawned, packet -> write(listener, packet));
	}

	/** Writes an entity's syncable attributes when it has any. */
	private void writeAttributes(ClientPacketListener listener, LivingEntity living, Consumer<byte[]> out) {
		var attributes = living.getAttributes().getSyncableAttributes();
		if (!attributes.isEmpty())
			write(listener, new ClientboundUpdateAttributesPacket(living.getId(), attributes), out);
	}

	/**
	 * Writes the actor's attributes when their hash changes. The attribute list is re-read every
	 * 100 ticks and on respawn.
	 */
	private void pollAttributes(ClientPacketListener listener, LocalPlayer player, boolean respawned) {
		// The list is cached for 100 ticks, but the hash reads each instance's current value every
		// tick, so value changes show up at once. Added or removed attributes wait for the refresh
		// or a respawn.
		if (actorAttributes == null || --attributeRefresh <= 0) {
			actorAttributes = new ArrayList<>(player.getAttributes().getSyncableAttributes());
			attributeRefresh = 100;
		}
		List<AttributeInstance> attributes = actorAttributes;
		long hash = attributes.size();
		for (int i = 0; i < attributes.size(); i++) {
			AttributeInstance instance = attributes.get(i);
			hash = hash * 31 + instance.getAttribute().hashCode();
			// The exact bits of each value feed the hash, so any change in a value changes the
			// hash.
			hash = hash * 31 + Double.doubleToLongBits(instance.getValue());
		}
		if (respawned || hash != lastAttributeHash) {
			lastAttributeHash = hash;
			if (!attributes.isEmpty())
				write(listener, new ClientboundUpdateAttributesPacket(player.getId(), attributes));
		}
	}

	private void writeActorSpawn(ClientPacketListener listener, LocalPlayer player, Consumer<byte[]> out) {
		GameProfile source = player.getGameProfile();
		PlayerInfo info = listener.getPlayerInfo(source.id());
		GameProfile actorProfile = new GameProfile(actorUuid, source.name(),
				(info != null ? info.getProfile() : source).properties());
		write(listener, PlayerInfoPackets.build(listener, List.of(new PlayerInfoPackets.Info(
				actorUuid, actorProfile, GameType.SURVIVAL, false, 0, null))), out);
		write(listener, new ClientboundAddEntityPacket(player.getId(), actorUuid, player.getX(), player.getY(),
				player.getZ(), player.getXRot(), player.getYRot(), player.getType(), 0, Vec3.ZERO,
				player.getYHeadRot()), out);
		// Mounting state is sent once at spawn.
		if (player.getVehicle() != null)
			write(listener, new ClientboundSetPassengersPacket(player.getVehicle()), out);
	}

	/**
	 * The data field of a synthesized add-entity packet: a hanging entity's direction, a falling
	 * block's block state id, or a projectile's owner id; 0 otherwise.
	 */
	private static int spawnData(Entity entity) {
		if (entity instanceof HangingEntity hanging) {
			return hanging.getDirection().get3DDataValue();
		}
		if (entity instanceof FallingBlockEntity falling) {
			return Block.getId(falling.getBlockState());
		}
		if (entity instanceof Projectile projectile
				&& projectile.getOwner() != null) {
			return projectile.getOwner().getId();
		}
		return 0;
	}

	private void writeSnapshot(Minecraft mc, ClientPacketListener listener, Consumer<byte[]> sink) {
		writeSnapshotHead(mc, listener, sink);
		ClientLevel level = mc.level;
		LocalPlayer player = mc.player;
		// Chunks within the view radius plus one
		int radius = lastChunkRadius + 1;
		int cx = player.chunkPosition().x(), cz = player.chunkPosition().z();
		for (int x = cx - radius; x <= cx + radius; x++) {
			for (int z = cz - radius; z <= cz + radius; z++) {
				// For example, a radius of 11 scans 23×23 = 529 columns around the player. Only
				// loaded, non-empty columns are written.
				LevelChunk chunk = level.getChunkSource().getChunk(x, z, ChunkStatus.FULL, false);
				if (chunk == null || chunk.isEmpty())
					continue;
				try {
					write(listener, new ClientboundLevelChunkWithLightPacket(chunk, level.getLightEngine(), null,
							null), sink);
					// Marked so the chunk capture does not send these columns again.
					chunks.markWritten(x, z);
				} catch (Throwable t) {
					// One bad chunk must not cost the whole snapshot.
					JustReplay.LOGGER.warn("Skipping chunk {} in the snapshot: {}", chunk.getPos(), t.toString());
				}
			}
		}
		writeSnapshotTail(mc, listener, sink);
	}

	/** Writes the state that comes before the chunks: login, players, scoreboard, time, weather, view. */
	private void writeSnapshotHead(Minecraft mc, ClientPacketListener listener, Consumer<byte[]> sink) {
		ClientLevel level = mc.level;
		LocalPlayer player = mc.player;
		var login = lastLogin;
		var spawn = login.commonPlayerSpawnInfo();
		// The current game mode, falling back to the one from the login packet.
		GameType mode = mc.gameMode != null ? mc.gameMode.getPlayerMode() : spawn.gameType();
		// Rebuilt around the current player id, dimension, game mode and view radius, because the
		// stored login describes the state at join.
		write(listener, new ClientboundLoginPacket(player.getId(), login.hardcore(),
				listener.levels(), login.maxPlayers(), lastChunkRadius, login.simulationDistance(),
				login.reducedDebugInfo(), login.showDeathScreen(), login.doLimitedCrafting(),
				new CommonPlayerSpawnInfo(level.dimensionTypeRegistration(), level.dimension(),
						spawn.seed(), mode, spawn.previousGameType(), spawn.isDebug(),
						spawn.isFlat(), spawn.lastDeathLocation(), 0, spawn.seaLevel()),
				login.enforcesSecureChat()), sink);
		// Tab list, with listing status.
		List<PlayerInfoPackets.Info> infos = new ArrayList<>();
		Collection<PlayerInfo> listed = listener.getListedOnlinePlayers();
		for (PlayerInfo info : listener.getOnlinePlayers())
			infos.add(new PlayerInfoPackets.Info(info.getProfile().id(), info.getProfile(), info.getGameMode(),
					listed.contains(info), info.getLatency(), info.getTabListDisplayName(),
					info.getTabListOrder(), info.showHat()));
		if (!infos.isEmpty())
			write(listener, PlayerInfoPackets.build(listener, infos), sink);
		try {
			writeTabListText(mc, listener, sink);
		} catch (Throwable t) {
			JustReplay.LOGGER.warn("Skipping the tab list header and footer in the snapshot: {}", t.toString());
		}
		// Teams and objectives before the entities.
		try {
			writeTeams(listener, sink);
		} catch (Throwable t) {
			JustReplay.LOGGER.warn("Skipping teams in the snapshot: {}", t.toString());
		}
		try {
			writeObjectives(listener, sink);
		} catch (Throwable t) {
			JustReplay.LOGGER.warn("Skipping scoreboard objectives in the snapshot: {}", t.toString());
		}
		try {
			writeBossBars(mc, listener, sink);
		} catch (Throwable t) {
			JustReplay.LOGGER.warn("Skipping boss bars in the snapshot: {}", t.toString());
		}
		// World time and clocks, border and weather
		Map<Holder<WorldClock>, ClockNetworkState> clocks = new HashMap<>();
		ClientClockManager clockManager = level.clockManager();
		level.registryAccess().lookupOrThrow(Registries.WORLD_CLOCK).listElements().forEach(clock -> {
			clocks.put(clock, new ClockNetworkState(clockManager.getTotalTicks(clock),
					((ClockRates) clockManager).justreplay$partialTick(clock), ((ClockRates) clockManager).justreplay$rate(clock)));
		});
		write(listener, new ClientboundSetTimePacket(level.getGameTime(), clocks), sink);
		write(listener, new ClientboundInitializeBorderPacket(level.getWorldBorder()), sink);
		if (level.isRaining()) {
			// START_RAINING carries no strength. The next two events set the rain and thunder
			// levels.
			write(listener, new ClientboundGameEventPacket(ClientboundGameEventPacket.START_RAINING,
					0.0F), sink);
			write(listener, new ClientboundGameEventPacket(ClientboundGameEventPacket.RAIN_LEVEL_CHANGE,
					level.getRainLevel(1.0F)), sink);
			write(listener, new ClientboundGameEventPacket(ClientboundGameEventPacket.THUNDER_LEVEL_CHANGE,
					level.getThunderLevel(1.0F)), sink);
		}
		// View radius and chunk cache centre at the player's chunk.
		write(listener, new ClientboundSetChunkCacheRadiusPacket(lastChunkRadius), sink);
		write(listener, new ClientboundSetChunkCacheCenterPacket(player.chunkPosition().x(),
				player.chunkPosition().z()), sink);
	}

	/** Writes the state that comes after the chunks: mod state, maps, entities and passengers. */
	private void writeSnapshotTail(Minecraft mc, ClientPacketListener listener, Consumer<byte[]> sink) {
		ClientLevel level = mc.level;
		LocalPlayer player = mc.player;
		ReplayCompat.writeSnapshot(packet -> write(listener, packet, sink));
		writeMaps(level, listener, sink);
		// Sent after the chunks and before the entities.
		write(listener, new ClientboundGameEventPacket(ClientboundGameEventPacket.LEVEL_CHUNKS_LOAD_START,
				0.0F), sink);
		// Entities first; passengers are set afterwards, once every vehicle and rider exists.
		List<Entity> withPassengers = new ArrayList<>();
		// The local player is skipped here. It appears as the actor, which is written separately.
		for (Entity entity : level.entitiesForRendering()) {
			if (entity == player)
				continue;
			try {
				writeEntitySnapshot(listener, entity, withPassengers, sink);
				if (!(entity instanceof Player)) {
					ReplayCompat.writeEntityState(entity, packet -> write(listener, packet, sink));
				}
			} catch (Throwable t) {
				JustReplay.LOGGER.warn("Skipping entity {} in the snapshot: {}", entity, t.toString());
			}
		}
		for (Entity vehicle : withPassengers)
			write(listener, new ClientboundSetPassengersPacket(vehicle), sink);
		// Mod state of every other visible player, under their own UUID.
		for (var other : level.players()) {
			if (other != player)
				ReplayCompat.writePlayerState(other, other.getUUID(), packet -> write(listener, packet, sink));
		}
		ReplayCompat.writeEntityState(level.entitiesForRendering(), packet -> write(listener, packet, sink));
		ReplayCompat.writeEntityStates(level, packet -> write(listener, packet, sink));
	}

	/** Writes the client's data of every known map, with its decorations. */
	private void writeMaps(ClientLevel level, ClientPacketListener listener, Consumer<byte[]> sink) {
		// Iterates a copy, so changes to the client's map data during the loop do not disturb it.
		for (var entry : Map.copyOf(((ClientLevelAccessor) level).justreplay$getMapData()).entrySet()) {
			try {
				MapItemSavedData map = entry.getValue();
				List<MapDecoration> decorations = new ArrayList<>();
				map.getDecorations().forEach(decorations::add);
				write(listener, new ClientboundMapItemDataPacket(entry.getKey(), map.scale, map.locked,
						decorations, new MapItemSavedData.MapPatch(0, 0, 128, 128, map.colors)), sink);
			} catch (Throwable t) {
				JustReplay.LOGGER.warn("Skipping map {} in the snapshot: {}", entry.getKey(), t.toString());
			}
		}
	}

	/** Writes the tab-list header and footer when either is set. */
	private void writeTabListText(Minecraft mc, ClientPacketListener listener, Consumer<byte[]> sink) {
		var tab = (PlayerTabOverlayAccessor) mc.gui.getTabList();
		var header = tab.justreplay$getHeader();
		var footer = tab.justreplay$getFooter();
		if (header != null || footer != null)
			write(listener, new ClientboundTabListPacket(
					header != null ? header : Component.empty(),
					footer != null ? footer : Component.empty()), sink);
	}

	/** Writes the scoreboard teams. */
	private void writeTeams(ClientPacketListener listener, Consumer<byte[]> sink) {
		for (var team : List.copyOf(listener.scoreboard().getPlayerTeams())) {
			write(listener, ClientboundSetPlayerTeamPacket.createAddOrModifyPacket(team, true), sink);
		}
	}

	/** Writes objectives, current scores and display slots. */
	private void writeObjectives(ClientPacketListener listener, Consumer<byte[]> sink) {
		var scoreboard = listener.scoreboard();
		for (var objective : List.copyOf(scoreboard.getObjectives())) {
			write(listener, new ClientboundSetObjectivePacket(objective, 0), sink);
			for (PlayerScoreEntry score : scoreboard.listPlayerScores(objective)) {
				write(listener, new ClientboundSetScorePacket(score.owner(), objective.getName(),
						score.value(), Optional.ofNullable(score.display()),
						Optional.ofNullable(score.numberFormatOverride())), sink);
			}
		}
		for (DisplaySlot slot : DisplaySlot.values()) {
			var objective = scoreboard.getDisplayObjective(slot);
			if (objective != null)
				write(listener, new ClientboundSetDisplayObjectivePacket(slot, objective), sink);
		}
	}

	/** Writes the live boss bars. */
	private void writeBossBars(Minecraft mc, ClientPacketListener listener, Consumer<byte[]> sink) {
		for (var event : List.copyOf(((BossHealthOverlayAccessor) mc.gui.getBossOverlay()).justreplay$getEvents().values())) {
			write(listener, ClientboundBossEventPacket.createAddPacket(event), sink);
		}
	}

	/**
	 * Writes the complete spawn packet the platform builds for the entity. Returns false when the
	 * platform cannot produce one.
	 */
	private boolean writeWholeSpawn(ClientPacketListener listener, Entity entity, Consumer<byte[]> sink) {
		try {
			Packet<?> whole = ClientPlatform.get().wholeSpawnPacket(entity);
			if (whole == null)
				return false;
			write(listener, whole, sink);
			return true;
		} catch (Throwable t) {
			JustReplay.LOGGER.debug("No spawn data for {}", entity, t);
			return false;
		}
	}

	/**
	 * Writes an entity's spawn packet(s) plus its data, equipment and attributes, reusing the
	 * recorded spawn packets when the entity was seen spawning, or else building a spawn.
	 */
	private void writeEntitySnapshot(ClientPacketListener listener, Entity entity, List<Entity> withPassengers,
			Consumer<byte[]> sink) {
		List<Packet<?>> original = SPAWNS.get(entity.getId());
		if (original != null) {
			for (Packet<?> spawnPacket : original) {
				write(listener, spawnPacket, sink);
				if (spawnPacket instanceof ClientboundSetPassengersPacket riders) {
					Entity vehicle = entity.level().getEntity(riders.getVehicle());
					// Collected so passengers are set again at the end, once every entity exists.
					if (vehicle != null && !withPassengers.contains(vehicle))
						withPassengers.add(vehicle);
				}
			}
			// The recorded spawn holds the position at spawn time; move the entity to where it is now.
			write(listener, ClientboundTeleportEntityPacket.teleport(entity.getId(),
					PositionMoveRotation.of(entity), Set.of(), entity.onGround()), sink);
		} else if (!writeWholeSpawn(listener, entity, sink)) {
			write(listener, new ClientboundAddEntityPacket(entity.getId(), entity.getUUID(), entity.getX(), entity.getY(),
					entity.getZ(), entity.getXRot(), entity.getYRot(), entity.getType(), spawnData(entity),
					entity.getDeltaMovement(), entity.getYHeadRot()), sink);
			// Extra spawn data some platforms send alongside the spawn.
			try {
				var spawnData = ClientPlatform.get().extraSpawnPacket(entity);
				if (spawnData != null)
					write(listener, spawnData, sink);
			} catch (Throwable t) {
				JustReplay.LOGGER.debug("No spawn data for {}", entity, t);
			}
		}
		// Every tracked value for a recorded spawn, the non-default values otherwise.
		List<SynchedEntityData.DataValue<?>> data = original != null
				? allDataValues(entity.getEntityData()) : entity.getEntityData().getNonDefaultValues();
		if (data != null)
			write(listener, new ClientboundSetEntityDataPacket(entity.getId(), data), sink);
		if (entity instanceof LivingEntity living) {
			List<Pair<EquipmentSlot, ItemStack>> equipment = new ArrayList<>();
			for (EquipmentSlot slot : EquipmentSlot.values()) {
				ItemStack stack = living.getItemBySlot(slot);
				// A recorded spawn gets every slot, including empty ones; a built spawn only the filled ones.
				if (original != null || !stack.isEmpty())
					equipment.add(Pair.of(slot, stack.copy()));
			}
			if (!equipment.isEmpty())
				write(listener, new ClientboundSetEquipmentPacket(entity.getId(), equipment), sink);
			writeAttributes(listener, living, sink);
		}
		if (!entity.getPassengers().isEmpty() && !withPassengers.contains(entity)) {
			withPassengers.add(entity);
		}
	}

	/**
	 * Every tracked value of an entity, read from the raw item array, or null when there are none.
	 * Falls back to the non-default values when the array cannot be read.
	 */
	private static List<SynchedEntityData.DataValue<?>> allDataValues(SynchedEntityData data) {
		try {
			List<SynchedEntityData.DataValue<?>> values = new ArrayList<>();
			for (SynchedEntityData.DataItem<?> item : ((SynchedEntityDataAccessor) data).justreplay$getItemsById())
				if (item != null)
					values.add(item.value());
			// Null when empty, so callers skip the packet.
			return values.isEmpty() ? null : values;
		} catch (Throwable t) {
			return data.getNonDefaultValues();
		}
	}
}

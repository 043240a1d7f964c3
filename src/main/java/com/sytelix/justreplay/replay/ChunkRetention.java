/*
 * Keeps replayed chunks loaded beyond the recording's own view and unloads them on its own
 * schedule. filter sees incoming packets: it returns null for forget-chunk packets, raises radius
 * packets to storageRadius, follows the chunk cache center and stores each chunk it passes in
 * loaded. tick first calls afterHandle, which resets that tracking whenever the client's level
 * object changes, and then every 20 ticks forgets tracked chunks outside both the camera's square
 * and the recorded view.
 */
package com.sytelix.justreplay.replay;

import com.sytelix.justreplay.compat.ReplayCompat;
import com.sytelix.justreplay.config.JRConfig;

import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.SectionPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundForgetLevelChunkPacket;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ClientboundLoginPacket;
import net.minecraft.network.protocol.game.ClientboundSetChunkCacheCenterPacket;
import net.minecraft.network.protocol.game.ClientboundSetChunkCacheRadiusPacket;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.status.ChunkStatus;

final class ChunkRetention {
	private static final int EVICT_INTERVAL_TICKS = 20;
	/**
	 * Caps forgets per pass; only chunks the client still holds count, so a pass may remove more
	 * keys than this.
	 */
	private static final int MAX_EVICTIONS = 256;
	private final LongOpenHashSet loaded = new LongOpenHashSet();
	private ClientLevel level;
	private int recordedRadius = 2;
	private int centerX;
	private int centerZ;
	private int evictTimer;

	int storageRadius() {
		// Larger of the recorded radius and the configured playback distance, e.g. recorded 8 and
		// config 12 gives 12.
		return Math.max(recordedRadius, JRConfig.PLAYBACK_VIEW_DISTANCE.get());
	}

	int onLogin(ClientboundLoginPacket login) {
		recordedRadius = login.chunkRadius();
		return storageRadius();
	}

	Packet<? super ClientGamePacketListener> filter(Packet<? super ClientGamePacketListener> packet) {
		if (packet instanceof ClientboundForgetLevelChunkPacket)
			return null;
		if (packet instanceof ClientboundSetChunkCacheRadiusPacket radius) {
			recordedRadius = radius.getRadius();
			return new ClientboundSetChunkCacheRadiusPacket(storageRadius());
		}
		if (packet instanceof ClientboundSetChunkCacheCenterPacket center) {
			centerX = center.getX();
			centerZ = center.getZ();
		} else if (packet instanceof ClientboundLevelChunkWithLightPacket chunk) {
			if (ReplayCompat.isDetachedChunk(chunk.getX(), chunk.getZ()))
				return packet; // detached chunks pass through untracked
			// Window in chunks on each axis around the last center: storage 12 gives 15, so a
			// chunk 16 away on either axis returns null.
			int range = Math.max(2, storageRadius()) + 3;
			if (Math.abs(chunk.getX() - centerX) > range || Math.abs(chunk.getZ() - centerZ) > range)
				return null; // far outside the recorded view
			loaded.add(ChunkPos.pack(chunk.getX(), chunk.getZ()));
		}
		return packet;
	}

	void afterHandle(Minecraft mc) {
		// Compared by reference; recordedRadius keeps its last value across the reset.
		if (mc.level != level) { // re-login / dimension change: caches reset
			level = mc.level;
			loaded.clear();
			centerX = 0;
			centerZ = 0;
		}
	}

	void tick(Minecraft mc) {
		afterHandle(mc);
		if (++evictTimer < EVICT_INTERVAL_TICKS)
			return;
		evictTimer = 0;
		ClientPacketListener listener = mc.getConnection();
		Entity camera = mc.getCameraEntity();
		if (listener == null || level == null || camera == null || loaded.isEmpty())
			return;
		int camX = SectionPos.blockToSectionCoord(camera.getX());
		int camZ = SectionPos.blockToSectionCoord(camera.getZ());
		int keep = storageRadius();
		int live = recordedRadius + 1;
		int evicted = 0;
		LongIterator iterator = loaded.iterator();
		// evict chunks outside both the camera's view and the recorded view around the chunk cache center
		while (iterator.hasNext() && evicted < MAX_EVICTIONS) {
			long key = iterator.nextLong();
			int x = ChunkPos.getX(key);
			int z = ChunkPos.getZ(key);
			// Example: camera chunk 0,0, keep 12, center 40,0, recorded 8 so live 9: chunk 30,0 is
			// 30 from the camera and 10 from the center, so it is evicted.
			if (Math.max(Math.abs(x - camX), Math.abs(z - camZ)) <= keep
					|| (Math.abs(x - centerX) <= live && Math.abs(z - centerZ) <= live))
				continue;
			iterator.remove();
			if (level.getChunkSource().getChunk(x, z, ChunkStatus.FULL, false) != null) {
				// Handled directly on the listener rather than through filter, which returns null
				// for every forget packet.
				new ClientboundForgetLevelChunkPacket(new ChunkPos(x, z)).handle(listener);
				evicted++;
			}
		}
	}
}

/*
 * Checks the playback rules. VersionCheck compares Minecraft versions exactly but loaders loosely,
 * and reads the recorded version from meta. PacketFilter drops packets tied to the live session
 * and marks effects as transient. ChunkRetention keeps chunks and widens the view radius to the
 * configured distance. The retention test points the loaders at a temporary game folder so
 * JRConfig can be read, and restores the changed setting in finally.
 */
package com.sytelix.justreplay.replay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sytelix.justreplay.config.JRConfig;
import com.sytelix.justreplay.format.ReplayMeta;
import com.sytelix.justreplay.replay.VersionCheck.Result;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.Set;

import net.minecraft.network.protocol.common.ClientboundKeepAlivePacket;
import net.minecraft.network.protocol.game.ClientboundForgetLevelChunkPacket;
import net.minecraft.network.protocol.game.ClientboundGameEventPacket;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ClientboundLoginPacket;
import net.minecraft.network.protocol.game.ClientboundSetChunkCacheCenterPacket;
import net.minecraft.network.protocol.game.ClientboundSetChunkCacheRadiusPacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.ChunkPos;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlaybackRulesTest {

    @Test
    void versionCheckComparesVersionExactlyAndLoaderLoosely() {
        // 1.21.1 and 1.21.10 differ, so the version does not pass as a prefix.
        assertEquals(Result.WRONG_VERSION, VersionCheck.check("1.21.1", "fabric", "1.21.10", "fabric"));
        assertEquals(Result.OK, VersionCheck.check(" ", "FABRIC", "1.21.10", "fabric"), "blank version, loader case ignored");
        // Only a 1.21.1 replay without a loader is taken as NeoForge.
        assertEquals(Result.WRONG_LOADER, VersionCheck.check("1.21.1", null, "1.21.1", "fabric"));
        // With version 1.21.10, an empty loader is not taken as NeoForge, so it passes on Fabric.
        assertEquals(Result.OK, VersionCheck.check("1.21.10", "", "1.21.10", "fabric"));

        ReplayMeta meta = new ReplayMeta();
        meta.minecraftVersion = "1.20.1";
        // With only minecraftVersion set, its value is returned. Once mc is set, mc wins.
        assertEquals("1.20.1", VersionCheck.recordedVersion(meta), "the old key is the fallback");
        meta.mc = "1.21.10";
        assertEquals("1.21.10", VersionCheck.recordedVersion(meta));
    }

    @Test
    void filterDropsLiveSessionPacketsAndMarksEffects() {
        assertTrue(PacketFilter.shouldDrop(new ClientboundKeepAlivePacket(1)));
        // A game-mode change belongs to the live session and is dropped. Rain, at the next line,
        // is kept.
        assertTrue(PacketFilter.shouldDrop(new ClientboundGameEventPacket(ClientboundGameEventPacket.CHANGE_GAME_MODE, 1)));
        assertFalse(PacketFilter.shouldDrop(new ClientboundGameEventPacket(ClientboundGameEventPacket.START_RAINING, 0)));
        ClientboundSoundPacket bell = new ClientboundSoundPacket(SoundEvents.NOTE_BLOCK_BELL, SoundSource.PLAYERS, 0, 0, 0, 1, 1, 0);
        assertFalse(PacketFilter.shouldDrop(bell));
        // A sound is played back but marked transient; a keep-alive is not.
        assertTrue(PacketFilter.isTransient(bell));
        assertFalse(PacketFilter.isTransient(new ClientboundKeepAlivePacket(1)));
    }

    @Test
    void retentionKeepsChunksAndWidensTheRadius(@TempDir Path game) {
        ClassLoader noMods = new URLClassLoader(new URL[0], null);
        net.neoforged.fml.loading.FMLPaths.setup(game);
        net.neoforged.fml.loading.LoadingModList.setup(noMods);
        net.fabricmc.loader.api.FabricLoader.setup(game, noMods);
        // The setting is saved here so the finally block can put it back for other tests.
        int setting = JRConfig.PLAYBACK_VIEW_DISTANCE.get();
        JRConfig.PLAYBACK_VIEW_DISTANCE.set(16);
        try {
            ChunkRetention retention = new ChunkRetention();
            // The recorded login radius of 40 is above the setting of 16, and onLogin returns 40.
            assertEquals(40, retention.onLogin(new ClientboundLoginPacket(1, false, Set.of(), 1, 40, 10, false, true, false, null, false)),
                    "a recorded radius above the setting is kept");
            // A radius packet of 4 is raised to the setting of 16.
            assertEquals(16, ((ClientboundSetChunkCacheRadiusPacket) retention.filter(new ClientboundSetChunkCacheRadiusPacket(4))).getRadius());
            // A chunk forget is dropped, so it comes back as null.
            assertNull(retention.filter(new ClientboundForgetLevelChunkPacket(new ChunkPos(1, 1))), "forgets are dropped");

            var center = new ClientboundSetChunkCacheCenterPacket(10, -10);
            assertSame(center, retention.filter(center));
            // Accepted up to three chunks beyond the storage radius from the recorded center.
            var edge = new ClientboundLevelChunkWithLightPacket(10 + 19, -10 - 19);
            assertSame(edge, retention.filter(edge));
            // An offset of 20 on one axis is one past the reach, so the chunk is dropped.
            assertNull(retention.filter(new ClientboundLevelChunkWithLightPacket(10, -10 + 20)));
        } finally {
            JRConfig.PLAYBACK_VIEW_DISTANCE.set(setting);
        }
    }
}

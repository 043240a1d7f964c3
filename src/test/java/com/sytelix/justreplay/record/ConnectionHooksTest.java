/*
 * Runs inside a started client, over in-memory connection pairs. The first test sends a login and
 * a chunk radius from the server end and checks that both come back, decoded, from the saved
 * auto-recording. The second records a login, then opens a ReplaySession on it through reflection.
 * It counts what reaches each end before and after the replay takes the connection, and before and
 * after the host is silenced. start, settle and count are shared: start enables recording, settle
 * drains the network thread, and count taps a channel.
 */
package com.sytelix.justreplay.record;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.sytelix.justreplay.HostRun;
import com.sytelix.justreplay.config.JRConfig;
import com.sytelix.justreplay.editor.ReplayProject;
import com.sytelix.justreplay.format.PacketStream;
import com.sytelix.justreplay.format.ReplayMeta;
import com.sytelix.justreplay.format.ReplayStorage;
import com.sytelix.justreplay.mixin.ConnectionAccessor;
import com.sytelix.justreplay.replay.ReplaySession;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.Holder;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ClientboundLoginPacket;
import net.minecraft.network.protocol.game.ClientboundSetChunkCacheRadiusPacket;
import net.minecraft.network.protocol.game.CommonPlayerSpawnInfo;
import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

/** The connection hooks of {@code ConnectionHooksMixin}, on a client and server joined in memory. */
class ConnectionHooksTest {

    @Test
    void clientboundPacketsLandInTheAutoRecording() throws Throwable {
        HostRun.run(ConnectionHooksTest.class, "autoRecord");
    }

    @Test
    void replaySilencesClientAndHost() throws Throwable {
        HostRun.run(ConnectionHooksTest.class, "replayBlocks");
    }

    static void autoRecord() throws Exception {
        Connection[] pair = start();
        pair[1].send(login());
        pair[1].send(new ClientboundSetChunkCacheRadiusPacket(5));
        settle(pair[0]);
        // stop returns the folder of the recording, or null when none had started.
        Path saved = Recorder.stop();
        assertNotNull(saved, "the login started no recording");
        PacketStream stream = PacketStream.open(saved);
        // The codec is taken from the client's listener so that the recorded bytes decode with the
        // same registries.
        PacketCodec codec = PacketCodec.of((ClientPacketListener) pair[0].getPacketListener());
        assertInstanceOf(ClientboundLoginPacket.class, codec.decode(stream.peek().data()));
        stream.advance();
        // This compares packet values, not instances, since decoding builds a new object.
        assertEquals(new ClientboundSetChunkCacheRadiusPacket(5), codec.decode(stream.peek().data()));
    }

    static void replayBlocks() throws Exception {
        Connection[] live = start();
        live[1].send(login());
        settle(live[0]);
        Path replay = Recorder.stop();
        // The live connection is closed before the replay connection pair is made.
        live[0].disconnect(null);

        // A session opened on the recording waits for its connection to log in.
        Constructor<ReplaySession> session = ReplaySession.class.getDeclaredConstructor(Path.class, ReplayMeta.class,
                ReplayProject.class, PacketStream.class);
        session.setAccessible(true);
        // Setting the static field current is what makes ReplaySession.current() return this
        // session; the finally block clears it again.
        Field current = ReplaySession.class.getDeclaredField("current");
        current.setAccessible(true);
        current.set(null, session.newInstance(replay, ReplayStorage.readMeta(replay), ReplayStorage.readProject(replay),
                PacketStream.open(replay)));
        try {
            Connection[] pair = Connection.localPair();
            new ClientPacketListener(Minecraft.getInstance(), pair[0]);
            AtomicInteger toServer = count(pair[1]);
            AtomicInteger toClient = count(pair[0]);
            // Sent before the login is handled, so this command still reaches the server: it is
            // the one counted at the server end.
            pair[0].send(new ServerboundChatCommandPacket("time set day"));
            pair[1].send(login());
            settle(pair[0]);
            pair[0].tick(); // the login is handled: the replay takes this connection
            // Sent after the replay has taken the connection, so it never reaches the server.
            pair[0].send(new ServerboundChatCommandPacket("time set day"));
            Field silent = ReplaySession.class.getDeclaredField("hostSilent");
            silent.setAccessible(true);
            // With hostSilent on, the radius packet below does not reach the client end.
            silent.set(ReplaySession.current(), true);
            pair[1].send(new ClientboundSetChunkCacheRadiusPacket(5));
            settle(pair[0]);
            assertEquals(1, toServer.get(), "only the packet sent before the login");
            assertEquals(1, toClient.get(), "only the login, sent before the host fell silent");
            // The login on a replay connection started no recording.
            assertNull(Recorder.capturing(), "a replay connection starts no recording");
        } finally {
            current.set(null, null);
        }
    }

    /** The started client, recording singleplayer, and a connection pair {client, server}. */
    private static Connection[] start() throws Exception {
        Minecraft mc = HostRun.client();
        // With the setting on, a login on a singleplayer connection starts recording, which
        // autoRecord relies on.
        JRConfig.AUTO_RECORD_SINGLEPLAYER.set(true);
        Connection[] pair = Connection.localPair();
        new ClientPacketListener(mc, pair[0]);
        return pair;
    }

    private static ClientboundLoginPacket login() {
        // A dimension type holder with no owner, keyed to the overworld; it is enough for the
        // login packet to be built and encoded.
        Holder<?> overworld = new Holder.Reference<>(ResourceKey.create(ResourceKey.createRegistryKey(
                Identifier.withDefaultNamespace("dimension_type")), Identifier.withDefaultNamespace("overworld")), null);
        return new ClientboundLoginPacket(1, false, Set.of(Level.OVERWORLD), 1, 8, 8, false, true, false,
                new CommonPlayerSpawnInfo(overworld, Level.OVERWORLD, 0L, GameType.CREATIVE, null, false, true,
                        Optional.empty(), 0, 63), false);
    }

    /** Counts the packets that reach this end, before its connection sees them. */
    private static AtomicInteger count(Connection end) {
        AtomicInteger count = new AtomicInteger();
        ((ConnectionAccessor) end).justreplay$getChannel().pipeline().addFirst(new ChannelInboundHandlerAdapter() {
            @Override
            public void channelRead(ChannelHandlerContext context, Object message) {
                count.incrementAndGet();
                context.fireChannelRead(message);
            }
        });
        return count;
    }

    /** Waits until the network thread has delivered what was sent before. */
    private static void settle(Connection end) throws InterruptedException {
        Channel channel = ((ConnectionAccessor) end).justreplay$getChannel();
        // Each empty task runs only after the tasks queued before it. Repeating the wait three
        // times also lets work queued by those tasks finish.
        for (int i = 0; i < 3; i++) channel.eventLoop().submit(() -> { }).sync();
    }
}

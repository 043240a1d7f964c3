// Stand-in for the host's Connection: a packet pipe over a netty channel that hands received packets to its listener.
package net.minecraft.network;

import io.netty.bootstrap.Bootstrap;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.DefaultEventLoopGroup;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.local.LocalAddress;
import io.netty.channel.local.LocalChannel;
import io.netty.channel.local.LocalServerChannel;

import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;

/**
 * Packets arrive in {@link #channelRead0} on the network thread and are handed to the listener
 * by {@link #tick()}, on the thread that owns the listener.
 */
public class Connection extends SimpleChannelInboundHandler<Packet<?>> {
    private static final EventLoopGroup NETWORK = new DefaultEventLoopGroup(1, r -> {
        Thread thread = new Thread(r, "Netty Local Client IO");
        thread.setDaemon(true);
        return thread;
    });
    private static final AtomicInteger ADDRESSES = new AtomicInteger();

    private final PacketFlow receiving;
    private final Queue<Packet<?>> received = new ConcurrentLinkedQueue<>();
    private final CompletableFuture<Channel> active = new CompletableFuture<>();
    private Channel channel;
    private Object packetListener;
    private Component disconnectedReason;

    public Connection(PacketFlow receiving) {
        this.receiving = receiving;
    }

    /** A client connection joined in memory to a new server-side one: {client, server}. */
    public static Connection[] localPair() {
        Connection client = new Connection(PacketFlow.CLIENTBOUND);
        Connection server = new Connection(PacketFlow.SERVERBOUND);
        LocalAddress address = new LocalAddress("local-" + ADDRESSES.incrementAndGet());
        Channel acceptor = new ServerBootstrap().group(NETWORK).channel(LocalServerChannel.class)
                .childHandler(server).bind(address).syncUninterruptibly().channel();
        new Bootstrap().group(NETWORK).channel(LocalChannel.class).handler(client).connect(address).syncUninterruptibly();
        client.active.join();
        server.active.join();
        acceptor.close();
        return new Connection[] {client, server};
    }

    @Override
    public void channelActive(ChannelHandlerContext context) throws Exception {
        super.channelActive(context);
        channel = context.channel();
        active.complete(channel);
    }

    @Override
    public void channelInactive(ChannelHandlerContext context) {
        if (disconnectedReason == null) {
            // The reason is literal text here, where the host gives a translatable end-of-stream
            // reason.
            disconnectedReason = Component.literal("End of stream");
        }
    }

    public PacketFlow getReceiving() {
        return receiving;
    }

    public boolean isMemoryConnection() {
        return channel instanceof LocalChannel;
    }

    public boolean isConnected() {
        return channel != null && channel.isOpen();
    }

    public Component getDisconnectedReason() {
        return disconnectedReason;
    }

    public Object getPacketListener() {
        return packetListener;
    }

    public void setListener(Object listener) {
        this.packetListener = listener;
    }

    /** Receives a packet on the network thread; the listener gets it on the next tick. */
    @Override
    protected void channelRead0(ChannelHandlerContext context, Packet<?> packet) {
        // The packet is queued for tick() here, where the host's Connection passes it to the
        // listener at once, on the network thread.
        if (channel.isOpen()) {
            received.add(packet);
        }
    }

    /** Sends a packet to the other end. */
    public void send(Packet<?> packet) {
        // A packet sent while not connected is dropped here, where the host's Connection holds it
        // in a queue of pending sends.
        if (isConnected()) {
            channel.writeAndFlush(packet);
        }
    }

    /** Hands the packets received since the last tick to the listener, in order. */
    public void tick() {
        Packet<?> packet;
        while (packetListener != null && (packet = received.poll()) != null) {
            genericsFtw(packet, packetListener);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> void genericsFtw(Packet<T> packet, Object listener) {
        packet.handle((T) listener);
    }

    public void disconnect(Component reason) {
        disconnectedReason = reason;
        if (channel != null) {
            channel.close();
        }
    }
}

package com.sytelix.justreplay.compat;

import com.sytelix.justreplay.config.JRConfig;
import com.sytelix.justreplay.gui.EditorScreen;
import com.sytelix.justreplay.replay.ReplaySession;

import java.lang.reflect.Field;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;

/**
 * Jade support for replays: Jade's data requests are blocked, its recorded packets are dropped
 * from playback, and its tooltip can be hidden and cleared through its tick handler.
 */
public final class JadeCompat {

    /**
     * Prefix of Jade's network packet class names.
     */
    private static final String PACKAGE = "snownee.jade.network.";

    /** Recorded Jade packets that are dropped from playback. */
    private static final Set<String> RECORDED_DROPPED = Set.of(
            PACKAGE + "ShowOverlayPacket",
            PACKAGE + "ReceiveDataPacket",
            PACKAGE + "ServerHandshakePacket");
    /** Jade's client requests, blocked during a replay. */
    private static final Set<String> REQUESTS = Set.of(
            PACKAGE + "RequestBlockPacket",
            PACKAGE + "RequestEntityPacket");

    /**
     * Resolved from the first handler passed in, then reused for later calls.
     */
    private static Field rootElement;
    private static boolean fieldFailed;

    private JadeCompat() {}

    /**
     * True while a replay runs and either the clean HUD option is on or the editor screen is open.
     */
    public static boolean tooltipHidden() {
        // Hidden only during a replay, and then only if the option is on or the editor is open.
        return ReplaySession.isRunning()
                && (JRConfig.CLEAN_HUD.get() || Minecraft.getInstance().screen instanceof EditorScreen);
    }

    /**
     * Clears the tooltip element held by Jade's tick handler. Gives up for good after the first
     * failure.
     */
    public static void clearTooltip(Object tickHandler) {
        // After one failure, clearing is skipped for the rest of the run.
        if (fieldFailed) {
            return;
        }
        try {
            if (rootElement == null) {
                // getField only finds public fields.
                rootElement = tickHandler.getClass().getField("rootElement");
            }
            rootElement.set(tickHandler, null);
        } catch (Throwable t) {
            fieldFailed = true;
            ReplayCompat.warnOnce("jade.root", "Cannot clear the Jade tooltip, its classes changed", t);
        }
    }

    /** The tooltip element Jade's tick handler currently holds, or null. */
    public static Object currentTooltip() {
        // Looks the handler up on every call without caching. Any failure, including Jade being
        // absent, gives null.
        try {
            Class<?> client = Class.forName("snownee.jade.JadeClient", false,
                    JadeCompat.class.getClassLoader());
            Object handler = client.getMethod("tickHandler").invoke(null);
            return handler.getClass().getField("rootElement").get(handler);
        } catch (Throwable t) {
            return null;
        }
    }

    /** Drops recorded Jade packets during playback. */
    static Packet<?> filterPlayback(Packet<?> packet) {
        // Only clientbound payloads with one of the listed class names are dropped.
        if (packet instanceof ClientboundCustomPayloadPacket custom
                && RECORDED_DROPPED.contains(custom.payload().getClass().getName())) {
            return null;
        }
        return packet;
    }

    /** True for Jade's data requests. */
    static boolean blockServerbound(Packet<?> packet) {
        return packet instanceof ServerboundCustomPayloadPacket custom
                && REQUESTS.contains(custom.payload().getClass().getName());
    }
}

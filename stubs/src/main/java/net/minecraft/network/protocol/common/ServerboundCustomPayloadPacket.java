// Stand-in for the host's ServerboundCustomPayloadPacket: a payload sent to the server, written from the mod's calls.
package net.minecraft.network.protocol.common;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record ServerboundCustomPayloadPacket(CustomPacketPayload payload) implements Packet<Object> {
    /**
     * No-op here; the game calls handleCustomPayload.
     */
    @Override
    public void handle(Object listener) {
    }
}

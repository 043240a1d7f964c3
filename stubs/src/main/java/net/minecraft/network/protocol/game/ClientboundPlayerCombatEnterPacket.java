// Stand-in for the host's ClientboundPlayerCombatEnterPacket: its fields, a codec and its handler call, written from the mod's calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;

public record ClientboundPlayerCombatEnterPacket() implements Packet<ClientGamePacketListener> {
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundPlayerCombatEnterPacket> STREAM_CODEC = StreamCodec.unit(new ClientboundPlayerCombatEnterPacket());

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handlePlayerCombatEnter(this);
    }
}

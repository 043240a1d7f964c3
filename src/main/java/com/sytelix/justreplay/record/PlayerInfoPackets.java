/*
 * Builds a player info update packet by writing a fixed set of actions and then each player's
 * fields in wire format into a registry-decorated buffer. The packet's own stream codec then
 * decodes that buffer, so the result is what the connection would have received.
 */
package com.sytelix.justreplay.record;

import com.mojang.authlib.GameProfile;
import com.sytelix.justreplay.platform.ClientPlatform;

import io.netty.buffer.Unpooled;

import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket.Action;
import net.minecraft.world.level.GameType;

/** Builds player info update packets from plain player data. */
public final class PlayerInfoPackets {

    /**
     * The short constructor is for callers that have no list order or hat setting.
     */
    public record Info(UUID uuid, GameProfile profile, GameType gameMode, boolean listed, int latency,
                       @Nullable Component displayName, int listOrder, boolean showHat) {

        /** List order 0 and hat shown. */
        public Info(UUID uuid, GameProfile profile, GameType gameMode, boolean listed, int latency,
                    @Nullable Component displayName) {
            this(uuid, profile, gameMode, listed, latency, displayName, 0, true);
        }
    }

    private PlayerInfoPackets() {
    }

    public static ClientboundPlayerInfoUpdatePacket build(ClientPacketListener listener, List<Info> infos) {
        // The packet is written in protocol format and decoded again, so the buffer needs the
        // connection's registry decoration for the display name codec.
        RegistryFriendlyByteBuf buf =
                (RegistryFriendlyByteBuf) ClientPlatform.get().bufDecorator(listener).apply(Unpooled.buffer());
        try {
            // Every entry is written with all seven actions, so the per-entry field order below
            // must follow the order the codec reads these actions in.
            EnumSet<Action> actions = EnumSet.of(Action.ADD_PLAYER, Action.UPDATE_GAME_MODE,
                    Action.UPDATE_LISTED, Action.UPDATE_LATENCY, Action.UPDATE_DISPLAY_NAME,
                    Action.UPDATE_LIST_ORDER, Action.UPDATE_HAT);
            buf.writeEnumSet(actions, Action.class);
            buf.writeVarInt(infos.size());
            for (Info info : infos) {
                buf.writeUUID(info.uuid());
                String name = info.profile().name();
                // Longer names are cut, because writeUtf rejects a string over the 16-character
                // maximum passed to it.
                if (name.length() > 16) {
                    name = name.substring(0, 16); // protocol limit.
                }
                buf.writeUtf(name, 16);
                ByteBufCodecs.GAME_PROFILE_PROPERTIES.encode(buf, info.profile().properties());
                buf.writeVarInt(info.gameMode().getId());
                buf.writeBoolean(info.listed());
                buf.writeVarInt(info.latency());
                // writeNullable writes a presence flag before the component, so a null display
                // name costs only that flag.
                FriendlyByteBuf.writeNullable(buf, info.displayName(), ComponentSerialization.TRUSTED_STREAM_CODEC);
                buf.writeVarInt(info.listOrder());
                buf.writeBoolean(info.showHat());
            }
            return ClientboundPlayerInfoUpdatePacket.STREAM_CODEC.decode(buf);
        } finally {
            // Released even when encoding or decoding throws.
            buf.release();
        }
    }
}

// Stand-in for the host's ClientboundPlayerInfoUpdatePacket: tab-list entries and which of their fields are set, written from the mod's calls.
package net.minecraft.network.protocol.game;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.GameType;

/**
 * Layout: the action set, the entry count, then per entry its profile id and, for each action in
 * order, that action's field.
 */
public record ClientboundPlayerInfoUpdatePacket(EnumSet<Action> actions, List<Entry> entries) implements Packet<ClientGamePacketListener> {
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundPlayerInfoUpdatePacket> STREAM_CODEC = StreamCodec.of((buf, p) -> {
        buf.writeEnumSet(p.actions(), Action.class);
        buf.writeVarInt(p.entries().size());
        for (Entry e : p.entries()) {
            buf.writeUUID(e.profileId());
            for (Action action : p.actions()) {
                action.write(buf, e);
            }
        }
    }, buf -> {
        EnumSet<Action> actions = buf.readEnumSet(Action.class);
        int count = buf.readVarInt();
        List<Entry> entries = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // Entries here have no chat session field, which the game's entries carry and fill
            // from an INITIALIZE_CHAT action.
            Entry e = new Entry(buf.readUUID(), null, false, 0, GameType.SURVIVAL, null, true, 0);
            for (Action action : actions) {
                e = action.read(buf, e);
            }
            entries.add(e);
        }
        return new ClientboundPlayerInfoUpdatePacket(actions, entries);
    });

    public List<Entry> newEntries() {
        return actions.contains(Action.ADD_PLAYER) ? entries : List.of();
    }

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handlePlayerInfoUpdate(this);
    }

    /** One player's entry; fields not covered by the actions keep their defaults. */
    public record Entry(UUID profileId, GameProfile profile, boolean listed, int latency, GameType gameMode,
            Component displayName, boolean showHat, int listOrder) {
    }

    /** The fields an update sets, in the order they are written. */
    public enum Action {
        /**
         * The game's enum has INITIALIZE_CHAT right after ADD_PLAYER, so from UPDATE_GAME_MODE on,
         * the bits that writeEnumSet sets here sit one place lower than the game's.
         */
        ADD_PLAYER {
            @Override
            void write(RegistryFriendlyByteBuf buf, Entry e) {
                buf.writeUtf(e.profile().name(), 16);
                ByteBufCodecs.GAME_PROFILE_PROPERTIES.encode(buf, e.profile().properties());
            }

            @Override
            Entry read(RegistryFriendlyByteBuf buf, Entry e) {
                GameProfile profile = new GameProfile(e.profileId(), buf.readUtf(16), ByteBufCodecs.GAME_PROFILE_PROPERTIES.decode(buf));
                return new Entry(e.profileId(), profile, e.listed(), e.latency(), e.gameMode(), e.displayName(), e.showHat(), e.listOrder());
            }
        },
        UPDATE_GAME_MODE {
            @Override
            void write(RegistryFriendlyByteBuf buf, Entry e) {
                buf.writeVarInt(e.gameMode().getId());
            }

            @Override
            Entry read(RegistryFriendlyByteBuf buf, Entry e) {
                return new Entry(e.profileId(), e.profile(), e.listed(), e.latency(), GameType.byId(buf.readVarInt()), e.displayName(), e.showHat(), e.listOrder());
            }
        },
        UPDATE_LISTED {
            @Override
            void write(RegistryFriendlyByteBuf buf, Entry e) {
                buf.writeBoolean(e.listed());
            }

            @Override
            Entry read(RegistryFriendlyByteBuf buf, Entry e) {
                return new Entry(e.profileId(), e.profile(), buf.readBoolean(), e.latency(), e.gameMode(), e.displayName(), e.showHat(), e.listOrder());
            }
        },
        UPDATE_LATENCY {
            @Override
            void write(RegistryFriendlyByteBuf buf, Entry e) {
                buf.writeVarInt(e.latency());
            }

            @Override
            Entry read(RegistryFriendlyByteBuf buf, Entry e) {
                return new Entry(e.profileId(), e.profile(), e.listed(), buf.readVarInt(), e.gameMode(), e.displayName(), e.showHat(), e.listOrder());
            }
        },
        UPDATE_DISPLAY_NAME {
            @Override
            void write(RegistryFriendlyByteBuf buf, Entry e) {
                FriendlyByteBuf.writeNullable(buf, e.displayName(), ComponentSerialization.TRUSTED_STREAM_CODEC);
            }

            @Override
            Entry read(RegistryFriendlyByteBuf buf, Entry e) {
                Component name = FriendlyByteBuf.readNullable(buf, ComponentSerialization.TRUSTED_STREAM_CODEC);
                return new Entry(e.profileId(), e.profile(), e.listed(), e.latency(), e.gameMode(), name, e.showHat(), e.listOrder());
            }
        },
        UPDATE_LIST_ORDER {
            @Override
            void write(RegistryFriendlyByteBuf buf, Entry e) {
                buf.writeVarInt(e.listOrder());
            }

            @Override
            Entry read(RegistryFriendlyByteBuf buf, Entry e) {
                return new Entry(e.profileId(), e.profile(), e.listed(), e.latency(), e.gameMode(), e.displayName(), e.showHat(), buf.readVarInt());
            }
        },
        UPDATE_HAT {
            @Override
            void write(RegistryFriendlyByteBuf buf, Entry e) {
                buf.writeBoolean(e.showHat());
            }

            @Override
            Entry read(RegistryFriendlyByteBuf buf, Entry e) {
                return new Entry(e.profileId(), e.profile(), e.listed(), e.latency(), e.gameMode(), e.displayName(), buf.readBoolean(), e.listOrder());
            }
        };

        abstract void write(RegistryFriendlyByteBuf buf, Entry e);

        abstract Entry read(RegistryFriendlyByteBuf buf, Entry e);
    }
}

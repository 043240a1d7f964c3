// Stand-in for the host's GameProtocols: the clientbound game protocol, each packet numbered by its place in a fixed list.
package net.minecraft.network.protocol.game;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundClearDialogPacket;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ClientboundCustomReportDetailsPacket;
import net.minecraft.network.protocol.common.ClientboundDisconnectPacket;
import net.minecraft.network.protocol.common.ClientboundKeepAlivePacket;
import net.minecraft.network.protocol.common.ClientboundPingPacket;
import net.minecraft.network.protocol.common.ClientboundResourcePackPopPacket;
import net.minecraft.network.protocol.common.ClientboundResourcePackPushPacket;
import net.minecraft.network.protocol.common.ClientboundServerLinksPacket;
import net.minecraft.network.protocol.common.ClientboundShowDialogPacket;
import net.minecraft.network.protocol.common.ClientboundStoreCookiePacket;
import net.minecraft.network.protocol.common.ClientboundTransferPacket;
import net.minecraft.network.protocol.cookie.ClientboundCookieRequestPacket;

public final class GameProtocols {
    /**
     * Packet ids are the places in this list, so the first entry is 0; this order does not match
     * the real game's numbering, and a packet absent from the list fails to encode, while the real
     * protocol covers every game packet.
     */
    public static final Template CLIENTBOUND_TEMPLATE = new Template(List.of(
            entry(ClientboundAddEntityPacket.class, ClientboundAddEntityPacket.STREAM_CODEC),
            entry(ClientboundAnimatePacket.class, ClientboundAnimatePacket.STREAM_CODEC),
            entry(ClientboundBlockChangedAckPacket.class, ClientboundBlockChangedAckPacket.STREAM_CODEC),
            entry(ClientboundBlockDestructionPacket.class, ClientboundBlockDestructionPacket.STREAM_CODEC),
            entry(ClientboundBlockEventPacket.class, ClientboundBlockEventPacket.STREAM_CODEC),
            entry(ClientboundBlockUpdatePacket.class, ClientboundBlockUpdatePacket.STREAM_CODEC),
            entry(ClientboundBossEventPacket.class, ClientboundBossEventPacket.STREAM_CODEC),
            entry(ClientboundChunkBatchFinishedPacket.class, ClientboundChunkBatchFinishedPacket.STREAM_CODEC),
            entry(ClientboundChunkBatchStartPacket.class, ClientboundChunkBatchStartPacket.STREAM_CODEC),
            entry(ClientboundClearDialogPacket.class, ClientboundClearDialogPacket.STREAM_CODEC),
            entry(ClientboundCommandSuggestionsPacket.class, ClientboundCommandSuggestionsPacket.STREAM_CODEC),
            entry(ClientboundCommandsPacket.class, ClientboundCommandsPacket.STREAM_CODEC),
            entry(ClientboundContainerClosePacket.class, ClientboundContainerClosePacket.STREAM_CODEC),
            entry(ClientboundContainerSetContentPacket.class, ClientboundContainerSetContentPacket.STREAM_CODEC),
            entry(ClientboundContainerSetDataPacket.class, ClientboundContainerSetDataPacket.STREAM_CODEC),
            entry(ClientboundContainerSetSlotPacket.class, ClientboundContainerSetSlotPacket.STREAM_CODEC),
            entry(ClientboundCookieRequestPacket.class, ClientboundCookieRequestPacket.STREAM_CODEC),
            entry(ClientboundCooldownPacket.class, ClientboundCooldownPacket.STREAM_CODEC),
            entry(ClientboundCustomChatCompletionsPacket.class, ClientboundCustomChatCompletionsPacket.STREAM_CODEC),
            entry(ClientboundCustomPayloadPacket.class, ClientboundCustomPayloadPacket.STREAM_CODEC),
            entry(ClientboundCustomReportDetailsPacket.class, ClientboundCustomReportDetailsPacket.STREAM_CODEC),
            entry(ClientboundDamageEventPacket.class, ClientboundDamageEventPacket.STREAM_CODEC),
            entry(ClientboundDeleteChatPacket.class, ClientboundDeleteChatPacket.STREAM_CODEC),
            entry(ClientboundDisconnectPacket.class, ClientboundDisconnectPacket.STREAM_CODEC),
            entry(ClientboundDisguisedChatPacket.class, ClientboundDisguisedChatPacket.STREAM_CODEC),
            entry(ClientboundExplodePacket.class, ClientboundExplodePacket.STREAM_CODEC),
            entry(ClientboundForgetLevelChunkPacket.class, ClientboundForgetLevelChunkPacket.STREAM_CODEC),
            entry(ClientboundGameEventPacket.class, ClientboundGameEventPacket.STREAM_CODEC),
            entry(ClientboundGameRuleValuesPacket.class, ClientboundGameRuleValuesPacket.STREAM_CODEC),
            entry(ClientboundHurtAnimationPacket.class, ClientboundHurtAnimationPacket.STREAM_CODEC),
            entry(ClientboundInitializeBorderPacket.class, ClientboundInitializeBorderPacket.STREAM_CODEC),
            entry(ClientboundKeepAlivePacket.class, ClientboundKeepAlivePacket.STREAM_CODEC),
            entry(ClientboundLevelChunkWithLightPacket.class, ClientboundLevelChunkWithLightPacket.STREAM_CODEC),
            entry(ClientboundLevelEventPacket.class, ClientboundLevelEventPacket.STREAM_CODEC),
            entry(ClientboundLevelParticlesPacket.class, ClientboundLevelParticlesPacket.STREAM_CODEC),
            entry(ClientboundLoginPacket.class, ClientboundLoginPacket.STREAM_CODEC),
            entry(ClientboundLowDiskSpaceWarningPacket.class, ClientboundLowDiskSpaceWarningPacket.STREAM_CODEC),
            entry(ClientboundMapItemDataPacket.class, ClientboundMapItemDataPacket.STREAM_CODEC),
            entry(ClientboundMerchantOffersPacket.class, ClientboundMerchantOffersPacket.STREAM_CODEC),
            entry(ClientboundMountScreenOpenPacket.class, ClientboundMountScreenOpenPacket.STREAM_CODEC),
            entry(ClientboundMoveVehiclePacket.class, ClientboundMoveVehiclePacket.STREAM_CODEC),
            entry(ClientboundOpenBookPacket.class, ClientboundOpenBookPacket.STREAM_CODEC),
            entry(ClientboundOpenScreenPacket.class, ClientboundOpenScreenPacket.STREAM_CODEC),
            entry(ClientboundOpenSignEditorPacket.class, ClientboundOpenSignEditorPacket.STREAM_CODEC),
            entry(ClientboundPingPacket.class, ClientboundPingPacket.STREAM_CODEC),
            entry(ClientboundPlaceGhostRecipePacket.class, ClientboundPlaceGhostRecipePacket.STREAM_CODEC),
            entry(ClientboundPlayerAbilitiesPacket.class, ClientboundPlayerAbilitiesPacket.STREAM_CODEC),
            entry(ClientboundPlayerChatPacket.class, ClientboundPlayerChatPacket.STREAM_CODEC),
            entry(ClientboundPlayerCombatEndPacket.class, ClientboundPlayerCombatEndPacket.STREAM_CODEC),
            entry(ClientboundPlayerCombatEnterPacket.class, ClientboundPlayerCombatEnterPacket.STREAM_CODEC),
            entry(ClientboundPlayerCombatKillPacket.class, ClientboundPlayerCombatKillPacket.STREAM_CODEC),
            entry(ClientboundPlayerInfoRemovePacket.class, ClientboundPlayerInfoRemovePacket.STREAM_CODEC),
            entry(ClientboundPlayerInfoUpdatePacket.class, ClientboundPlayerInfoUpdatePacket.STREAM_CODEC),
            entry(ClientboundPlayerLookAtPacket.class, ClientboundPlayerLookAtPacket.STREAM_CODEC),
            entry(ClientboundPlayerPositionPacket.class, ClientboundPlayerPositionPacket.STREAM_CODEC),
            entry(ClientboundPlayerRotationPacket.class, ClientboundPlayerRotationPacket.STREAM_CODEC),
            entry(ClientboundRecipeBookAddPacket.class, ClientboundRecipeBookAddPacket.STREAM_CODEC),
            entry(ClientboundRecipeBookRemovePacket.class, ClientboundRecipeBookRemovePacket.STREAM_CODEC),
            entry(ClientboundRecipeBookSettingsPacket.class, ClientboundRecipeBookSettingsPacket.STREAM_CODEC),
            entry(ClientboundRemoveEntitiesPacket.class, ClientboundRemoveEntitiesPacket.STREAM_CODEC),
            entry(ClientboundResourcePackPopPacket.class, ClientboundResourcePackPopPacket.STREAM_CODEC),
            entry(ClientboundResourcePackPushPacket.class, ClientboundResourcePackPushPacket.STREAM_CODEC),
            entry(ClientboundRespawnPacket.class, ClientboundRespawnPacket.STREAM_CODEC),
            entry(ClientboundRotateHeadPacket.class, ClientboundRotateHeadPacket.STREAM_CODEC),
            entry(ClientboundServerLinksPacket.class, ClientboundServerLinksPacket.STREAM_CODEC),
            entry(ClientboundSetActionBarTextPacket.class, ClientboundSetActionBarTextPacket.STREAM_CODEC),
            entry(ClientboundSetCameraPacket.class, ClientboundSetCameraPacket.STREAM_CODEC),
            entry(ClientboundSetChunkCacheCenterPacket.class, ClientboundSetChunkCacheCenterPacket.STREAM_CODEC),
            entry(ClientboundSetChunkCacheRadiusPacket.class, ClientboundSetChunkCacheRadiusPacket.STREAM_CODEC),
            entry(ClientboundSetCursorItemPacket.class, ClientboundSetCursorItemPacket.STREAM_CODEC),
            entry(ClientboundSetDisplayObjectivePacket.class, ClientboundSetDisplayObjectivePacket.STREAM_CODEC),
            entry(ClientboundSetEntityDataPacket.class, ClientboundSetEntityDataPacket.STREAM_CODEC),
            entry(ClientboundSetEquipmentPacket.class, ClientboundSetEquipmentPacket.STREAM_CODEC),
            entry(ClientboundSetExperiencePacket.class, ClientboundSetExperiencePacket.STREAM_CODEC),
            entry(ClientboundSetHealthPacket.class, ClientboundSetHealthPacket.STREAM_CODEC),
            entry(ClientboundSetHeldSlotPacket.class, ClientboundSetHeldSlotPacket.STREAM_CODEC),
            entry(ClientboundSetObjectivePacket.class, ClientboundSetObjectivePacket.STREAM_CODEC),
            entry(ClientboundSetPassengersPacket.class, ClientboundSetPassengersPacket.STREAM_CODEC),
            entry(ClientboundSetPlayerInventoryPacket.class, ClientboundSetPlayerInventoryPacket.STREAM_CODEC),
            entry(ClientboundSetPlayerTeamPacket.class, ClientboundSetPlayerTeamPacket.STREAM_CODEC),
            entry(ClientboundSetScorePacket.class, ClientboundSetScorePacket.STREAM_CODEC),
            entry(ClientboundSetSubtitleTextPacket.class, ClientboundSetSubtitleTextPacket.STREAM_CODEC),
            entry(ClientboundSetTimePacket.class, ClientboundSetTimePacket.STREAM_CODEC),
            entry(ClientboundSetTitleTextPacket.class, ClientboundSetTitleTextPacket.STREAM_CODEC),
            entry(ClientboundShowDialogPacket.class, ClientboundShowDialogPacket.STREAM_CODEC),
            entry(ClientboundSoundEntityPacket.class, ClientboundSoundEntityPacket.STREAM_CODEC),
            entry(ClientboundSoundPacket.class, ClientboundSoundPacket.STREAM_CODEC),
            entry(ClientboundStartConfigurationPacket.class, ClientboundStartConfigurationPacket.STREAM_CODEC),
            entry(ClientboundStopSoundPacket.class, ClientboundStopSoundPacket.STREAM_CODEC),
            entry(ClientboundStoreCookiePacket.class, ClientboundStoreCookiePacket.STREAM_CODEC),
            entry(ClientboundSystemChatPacket.class, ClientboundSystemChatPacket.STREAM_CODEC),
            entry(ClientboundTabListPacket.class, ClientboundTabListPacket.STREAM_CODEC),
            entry(ClientboundTeleportEntityPacket.class, ClientboundTeleportEntityPacket.STREAM_CODEC),
            entry(ClientboundTestInstanceBlockStatus.class, ClientboundTestInstanceBlockStatus.STREAM_CODEC),
            entry(ClientboundTickingStatePacket.class, ClientboundTickingStatePacket.STREAM_CODEC),
            entry(ClientboundTickingStepPacket.class, ClientboundTickingStepPacket.STREAM_CODEC),
            entry(ClientboundTransferPacket.class, ClientboundTransferPacket.STREAM_CODEC),
            entry(ClientboundUpdateAttributesPacket.class, ClientboundUpdateAttributesPacket.STREAM_CODEC),
            entry(ClientboundUpdateRecipesPacket.class, ClientboundUpdateRecipesPacket.STREAM_CODEC)));

    private GameProtocols() {
    }

    private static <P extends Packet<? super ClientGamePacketListener>> Entry<P> entry(Class<P> type, StreamCodec<? super RegistryFriendlyByteBuf, P> codec) {
        return new Entry<>(type, codec);
    }

    /** A packet class and its codec. */
    private record Entry<P extends Packet<? super ClientGamePacketListener>>(Class<P> type, StreamCodec<? super RegistryFriendlyByteBuf, P> codec) {
        void encode(RegistryFriendlyByteBuf buf, Packet<?> packet) {
            codec.encode(buf, type.cast(packet));
        }
    }

    /** The protocol before it is bound to a connection's buffer decorator. */
    public static final class Template {
        private final List<Entry<?>> entries;

        private Template(List<Entry<?>> entries) {
            this.entries = entries;
        }

        /**
         * Returns a bare codec holder, unlike the real bind, which returns the protocol info for
         * the connection.
         */
        public Bound bind(Function<ByteBuf, RegistryFriendlyByteBuf> decorator) {
            return new Bound(new PacketCodec(entries, decorator));
        }
    }

    /** The protocol bound to one connection. */
    public record Bound(StreamCodec<ByteBuf, Packet<? super ClientGamePacketListener>> codec) {
    }

    /**
     * Writes the packet id as a VarInt, then the packet's fields; a bundle is written after the
     * last id as its count and its packets.
     */
    private record PacketCodec(List<Entry<?>> entries, Function<ByteBuf, RegistryFriendlyByteBuf> decorator)
            implements StreamCodec<ByteBuf, Packet<? super ClientGamePacketListener>> {
        @Override
        public void encode(ByteBuf raw, Packet<? super ClientGamePacketListener> packet) {
            write(decorator.apply(raw), packet);
        }

        @Override
        public Packet<? super ClientGamePacketListener> decode(ByteBuf raw) {
            RegistryFriendlyByteBuf buf = decorator.apply(raw);
            Packet<? super ClientGamePacketListener> packet = read(buf);
            if (buf.isReadable()) {
                throw new IllegalStateException("Packet " + packet.getClass().getSimpleName() + " left " + buf.readableBytes() + " bytes unread");
            }
            return packet;
        }

        private void write(RegistryFriendlyByteBuf buf, Packet<? super ClientGamePacketListener> packet) {
            if (packet instanceof ClientboundBundlePacket bundle) {
                // A bundle is marked by the id one past the last entry, followed by a count,
                // unlike the real protocol, which wraps the sub-packets between delimiter packets;
                // with 99 entries a bundle's id is 99.
                buf.writeVarInt(entries.size());
                List<Packet<? super ClientGamePacketListener>> subs = new ArrayList<>();
                bundle.subPackets().forEach(subs::add);
                buf.writeVarInt(subs.size());
                subs.forEach(sub -> write(buf, sub));
                return;
            }
            for (int id = 0; id < entries.size(); id++) {
                if (entries.get(id).type() == packet.getClass()) {
                    buf.writeVarInt(id);
                    entries.get(id).encode(buf, packet);
                    return;
                }
            }
            throw new IllegalArgumentException("Packet " + packet.getClass().getName() + " is not in the game protocol");
        }

        private Packet<? super ClientGamePacketListener> read(RegistryFriendlyByteBuf buf) {
            int id = buf.readVarInt();
            if (id == entries.size()) {
                int count = buf.readVarInt();
                List<Packet<? super ClientGamePacketListener>> subs = new ArrayList<>(count);
                for (int i = 0; i < count; i++) {
                    subs.add(read(buf));
                }
                return new ClientboundBundlePacket(subs);
            }
            if (id < 0 || id > entries.size()) {
                throw new IllegalStateException("Unknown packet id " + id);
            }
            return entries.get(id).codec().decode(buf);
        }
    }
}

/*
 * Classifies clientbound packets for replay through two independent static tests over constant
 * class sets. shouldDrop marks packets bound to the live connection or the recording player,
 * combining an exact-class lookup with checks on custom payloads and game-event kinds; isTransient
 * marks short-lived effects by exact class alone. Neither test keeps mutable state, so they can be
 * called in any order. The two class sets share no member and isTransient never matches a custom
 * payload or game event, so no packet is true for both.
 */
package com.sytelix.justreplay.replay;

import com.sytelix.justreplay.platform.ClientPlatform;

import java.util.Set;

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
import net.minecraft.network.protocol.game.ClientboundAnimatePacket;
import net.minecraft.network.protocol.game.ClientboundBlockChangedAckPacket;
import net.minecraft.network.protocol.game.ClientboundBlockDestructionPacket;
import net.minecraft.network.protocol.game.ClientboundBlockEventPacket;
import net.minecraft.network.protocol.game.ClientboundChunkBatchFinishedPacket;
import net.minecraft.network.protocol.game.ClientboundChunkBatchStartPacket;
import net.minecraft.network.protocol.game.ClientboundCommandSuggestionsPacket;
import net.minecraft.network.protocol.game.ClientboundCommandsPacket;
import net.minecraft.network.protocol.game.ClientboundContainerClosePacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetDataPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.network.protocol.game.ClientboundCooldownPacket;
import net.minecraft.network.protocol.game.ClientboundCustomChatCompletionsPacket;
import net.minecraft.network.protocol.game.ClientboundDamageEventPacket;
import net.minecraft.network.protocol.game.ClientboundDeleteChatPacket;
import net.minecraft.network.protocol.game.ClientboundExplodePacket;
import net.minecraft.network.protocol.game.ClientboundGameEventPacket;
import net.minecraft.network.protocol.game.ClientboundGameRuleValuesPacket;
import net.minecraft.network.protocol.game.ClientboundHurtAnimationPacket;
import net.minecraft.network.protocol.game.ClientboundLevelEventPacket;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.network.protocol.game.ClientboundLowDiskSpaceWarningPacket;
import net.minecraft.network.protocol.game.ClientboundMerchantOffersPacket;
import net.minecraft.network.protocol.game.ClientboundMountScreenOpenPacket;
import net.minecraft.network.protocol.game.ClientboundMoveVehiclePacket;
import net.minecraft.network.protocol.game.ClientboundOpenBookPacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ClientboundOpenSignEditorPacket;
import net.minecraft.network.protocol.game.ClientboundPlaceGhostRecipePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerAbilitiesPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerCombatEndPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerCombatEnterPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerCombatKillPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerLookAtPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerRotationPacket;
import net.minecraft.network.protocol.game.ClientboundRecipeBookAddPacket;
import net.minecraft.network.protocol.game.ClientboundRecipeBookRemovePacket;
import net.minecraft.network.protocol.game.ClientboundRecipeBookSettingsPacket;
import net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetCameraPacket;
import net.minecraft.network.protocol.game.ClientboundSetCursorItemPacket;
import net.minecraft.network.protocol.game.ClientboundSetExperiencePacket;
import net.minecraft.network.protocol.game.ClientboundSetHealthPacket;
import net.minecraft.network.protocol.game.ClientboundSetHeldSlotPacket;
import net.minecraft.network.protocol.game.ClientboundSetPlayerInventoryPacket;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSoundEntityPacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.network.protocol.game.ClientboundStartConfigurationPacket;
import net.minecraft.network.protocol.game.ClientboundStopSoundPacket;
import net.minecraft.network.protocol.game.ClientboundTestInstanceBlockStatus;
import net.minecraft.network.protocol.game.ClientboundTickingStatePacket;
import net.minecraft.network.protocol.game.ClientboundTickingStepPacket;
import net.minecraft.network.protocol.game.ClientboundUpdateRecipesPacket;

/**
 * Classifies clientbound packets: ones to drop entirely, and transient effects
 * (sounds, particles, animations, titles).
 */
public final class PacketFilter {
	/**
	 * Only static members exist; the private constructor prevents instances.
	 */
	private PacketFilter() {
	}

	/** Packets tied to the live session or the local player. */
	private static final java.util.Set<Class<?>> DROPPED = Set.of(
			/* keep-alive/ping round trips */
			ClientboundKeepAlivePacket.class, ClientboundPingPacket.class,
			/* disconnection / server-to-server transfer management */
			ClientboundDisconnectPacket.class, ClientboundTransferPacket.class,
			ClientboundStoreCookiePacket.class, ClientboundCookieRequestPacket.class,
			ClientboundResourcePackPushPacket.class, ClientboundResourcePackPopPacket.class,
			ClientboundServerLinksPacket.class, ClientboundCustomReportDetailsPacket.class,
			ClientboundStartConfigurationPacket.class,
			/* local player state */
			ClientboundPlayerPositionPacket.class, ClientboundPlayerLookAtPacket.class,
			ClientboundMoveVehiclePacket.class, ClientboundSetCameraPacket.class,
			ClientboundSetHealthPacket.class, ClientboundSetExperiencePacket.class,
			ClientboundPlayerAbilitiesPacket.class, ClientboundSetHeldSlotPacket.class,
			ClientboundPlayerCombatEnterPacket.class, ClientboundPlayerCombatEndPacket.class,
			ClientboundPlayerCombatKillPacket.class,
			/* inventories, recipes, merchants, command autocomplete */
			ClientboundOpenScreenPacket.class, ClientboundMountScreenOpenPacket.class,
			ClientboundOpenBookPacket.class, ClientboundOpenSignEditorPacket.class,
			ClientboundMerchantOffersPacket.class, ClientboundContainerClosePacket.class,
			ClientboundContainerSetContentPacket.class, ClientboundContainerSetDataPacket.class,
			ClientboundContainerSetSlotPacket.class, ClientboundCooldownPacket.class,
			ClientboundPlaceGhostRecipePacket.class, ClientboundRecipeBookAddPacket.class,
			ClientboundRecipeBookRemovePacket.class, ClientboundRecipeBookSettingsPacket.class,
			ClientboundUpdateRecipesPacket.class, ClientboundCommandsPacket.class,
			ClientboundCommandSuggestionsPacket.class, ClientboundCustomChatCompletionsPacket.class,
			/* chunk pacing, tick state, chat deletion */
			ClientboundBlockChangedAckPacket.class, ClientboundChunkBatchStartPacket.class,
			ClientboundChunkBatchFinishedPacket.class, ClientboundTickingStatePacket.class,
			ClientboundTickingStepPacket.class, ClientboundDeleteChatPacket.class,
			ClientboundPlayerRotationPacket.class,
			/* local player's carried cursor / inventory contents */
			ClientboundSetCursorItemPacket.class, ClientboundSetPlayerInventoryPacket.class,
			/* game-rule values and disk-space warnings */
			ClientboundGameRuleValuesPacket.class, ClientboundLowDiskSpaceWarningPacket.class,
			/* test-instance status and dialogs */
			ClientboundTestInstanceBlockStatus.class, ClientboundShowDialogPacket.class,
			ClientboundClearDialogPacket.class);

	/**
	 * Runs four checks in order and returns at the first match: the exact-class set, player-only
	 * payloads, payloads in the voicechat namespace, then game-event kinds. A keep-alive packet is
	 * true at the first check, a custom payload whose type id is voicechat:anything is true at the
	 * third, a game event of kind CHANGE_GAME_MODE is true at the fourth, and a chunk packet
	 * reaches the final false. The packet must not be null, since getClass is called on it first.
	 */
	public static boolean shouldDrop(Packet<?> packet) {
		// Matching uses the runtime class exactly, so a subclass of a listed packet is not found.
		// Set.of rejects duplicates when the set is built, so listing a class twice makes class
		// initialization fail with IllegalArgumentException. The custom-payload and game-event
		// packet classes are absent from the set, so they always fall through to the content
		// checks below.
		if (DROPPED.contains(packet.getClass()))
			return true;
		// True whenever ClientPlatform.get().isPlayerOnlyPayload accepts the payload; this is
		// asked for every custom payload the set did not catch. The next check compares only the
		// namespace of the payload type id, case-sensitively through String.equals, and ignores
		// its path.
		if (packet instanceof ClientboundCustomPayloadPacket custom
				&& ClientPlatform.get().isPlayerOnlyPayload(custom.payload()))
			return true;
		/* Simple Voice Chat payloads */
		if (packet instanceof ClientboundCustomPayloadPacket custom
				&& "voicechat".equals(custom.payload().type().id().getNamespace()))
			return true;
		/* Game-event kinds tied to the live client: mode switches, win screen, demo messages,
		   immediate respawn, limited crafting */
		if (packet instanceof ClientboundGameEventPacket game) {
			// The event kind is compared by reference with the constants on the packet class.
			ClientboundGameEventPacket.Type event = game.getEvent();
			// Every game-event packet returns at this point: the five listed kinds give true and
			// any other kind gives false, so none reaches the final return.
			return event == ClientboundGameEventPacket.CHANGE_GAME_MODE
					|| event == ClientboundGameEventPacket.WIN_GAME
					|| event == ClientboundGameEventPacket.DEMO_EVENT
					|| event == ClientboundGameEventPacket.IMMEDIATE_RESPAWN
					|| event == ClientboundGameEventPacket.LIMITED_CRAFTING;
		}
		// Reached only by packets outside the class set that are neither a caught custom payload
		// nor a game event.
		return false;
	}

	/** Transient effects: sounds, particles, animations, titles. */
	private static final java.util.Set<Class<?>> TRANSIENT = Set.of(
			ClientboundSoundPacket.class, ClientboundSoundEntityPacket.class, ClientboundStopSoundPacket.class,
			ClientboundLevelParticlesPacket.class, ClientboundLevelEventPacket.class, ClientboundExplodePacket.class,
			ClientboundAnimatePacket.class, ClientboundHurtAnimationPacket.class, ClientboundDamageEventPacket.class,
			ClientboundBlockEventPacket.class, ClientboundBlockDestructionPacket.class,
			ClientboundSetTitleTextPacket.class, ClientboundSetSubtitleTextPacket.class,
			ClientboundSetActionBarTextPacket.class);

	/**
	 * A single exact-class lookup with the same rules as shouldDrop's set: subclasses are missed
	 * and duplicates would fail at class initialization. A sound packet returns true, while a
	 * custom payload or game event always returns false here.
	 */
	public static boolean isTransient(Packet<?> packet) {
		return TRANSIENT.contains(packet.getClass());
	}
}

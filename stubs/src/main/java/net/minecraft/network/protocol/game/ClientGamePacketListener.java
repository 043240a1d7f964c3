// Stand-in for the host's ClientGamePacketListener: one handler per clientbound packet, doing nothing unless a listener overrides it.
package net.minecraft.network.protocol.game;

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

/**
 * Every handler is a no-op default here, whereas the game's interface declares them abstract for
 * its client listener to implement. A packet handled through this stub therefore does nothing
 * unless an implementation overrides that method.
 */
public interface ClientGamePacketListener {
    default void handleAddEntity(ClientboundAddEntityPacket packet) {
    }

    default void handleAnimate(ClientboundAnimatePacket packet) {
    }

    default void handleBlockChangedAck(ClientboundBlockChangedAckPacket packet) {
    }

    default void handleBlockDestruction(ClientboundBlockDestructionPacket packet) {
    }

    default void handleBlockEvent(ClientboundBlockEventPacket packet) {
    }

    default void handleBlockUpdate(ClientboundBlockUpdatePacket packet) {
    }

    default void handleBossEvent(ClientboundBossEventPacket packet) {
    }

    default void handleBundlePacket(ClientboundBundlePacket packet) {
    }

    default void handleChunkBatchFinished(ClientboundChunkBatchFinishedPacket packet) {
    }

    default void handleChunkBatchStart(ClientboundChunkBatchStartPacket packet) {
    }

    default void handleClearDialog(ClientboundClearDialogPacket packet) {
    }

    default void handleCommandSuggestions(ClientboundCommandSuggestionsPacket packet) {
    }

    default void handleCommands(ClientboundCommandsPacket packet) {
    }

    default void handleContainerClose(ClientboundContainerClosePacket packet) {
    }

    default void handleContainerSetContent(ClientboundContainerSetContentPacket packet) {
    }

    default void handleContainerSetData(ClientboundContainerSetDataPacket packet) {
    }

    default void handleContainerSetSlot(ClientboundContainerSetSlotPacket packet) {
    }

    default void handleCookieRequest(ClientboundCookieRequestPacket packet) {
    }

    default void handleCooldown(ClientboundCooldownPacket packet) {
    }

    default void handleCustomChatCompletions(ClientboundCustomChatCompletionsPacket packet) {
    }

    default void handleCustomPayload(ClientboundCustomPayloadPacket packet) {
    }

    default void handleCustomReportDetails(ClientboundCustomReportDetailsPacket packet) {
    }

    default void handleDamageEvent(ClientboundDamageEventPacket packet) {
    }

    default void handleDeleteChat(ClientboundDeleteChatPacket packet) {
    }

    default void handleDisconnect(ClientboundDisconnectPacket packet) {
    }

    default void handleDisguisedChat(ClientboundDisguisedChatPacket packet) {
    }

    default void handleExplode(ClientboundExplodePacket packet) {
    }

    default void handleForgetLevelChunk(ClientboundForgetLevelChunkPacket packet) {
    }

    default void handleGameEvent(ClientboundGameEventPacket packet) {
    }

    default void handleGameRuleValues(ClientboundGameRuleValuesPacket packet) {
    }

    default void handleHurtAnimation(ClientboundHurtAnimationPacket packet) {
    }

    default void handleInitializeBorder(ClientboundInitializeBorderPacket packet) {
    }

    default void handleKeepAlive(ClientboundKeepAlivePacket packet) {
    }

    default void handleLevelChunkWithLight(ClientboundLevelChunkWithLightPacket packet) {
    }

    default void handleLevelEvent(ClientboundLevelEventPacket packet) {
    }

    default void handleLevelParticles(ClientboundLevelParticlesPacket packet) {
    }

    default void handleLogin(ClientboundLoginPacket packet) {
    }

    default void handleLowDiskSpaceWarning(ClientboundLowDiskSpaceWarningPacket packet) {
    }

    default void handleMapItemData(ClientboundMapItemDataPacket packet) {
    }

    default void handleMerchantOffers(ClientboundMerchantOffersPacket packet) {
    }

    default void handleMountScreenOpen(ClientboundMountScreenOpenPacket packet) {
    }

    default void handleMoveVehicle(ClientboundMoveVehiclePacket packet) {
    }

    default void handleOpenBook(ClientboundOpenBookPacket packet) {
    }

    default void handleOpenScreen(ClientboundOpenScreenPacket packet) {
    }

    default void handleOpenSignEditor(ClientboundOpenSignEditorPacket packet) {
    }

    default void handlePing(ClientboundPingPacket packet) {
    }

    default void handlePlaceGhostRecipe(ClientboundPlaceGhostRecipePacket packet) {
    }

    default void handlePlayerAbilities(ClientboundPlayerAbilitiesPacket packet) {
    }

    default void handlePlayerChat(ClientboundPlayerChatPacket packet) {
    }

    default void handlePlayerCombatEnd(ClientboundPlayerCombatEndPacket packet) {
    }

    default void handlePlayerCombatEnter(ClientboundPlayerCombatEnterPacket packet) {
    }

    default void handlePlayerCombatKill(ClientboundPlayerCombatKillPacket packet) {
    }

    default void handlePlayerInfoRemove(ClientboundPlayerInfoRemovePacket packet) {
    }

    default void handlePlayerInfoUpdate(ClientboundPlayerInfoUpdatePacket packet) {
    }

    default void handlePlayerLookAt(ClientboundPlayerLookAtPacket packet) {
    }

    default void handlePlayerPosition(ClientboundPlayerPositionPacket packet) {
    }

    default void handlePlayerRotation(ClientboundPlayerRotationPacket packet) {
    }

    default void handleRecipeBookAdd(ClientboundRecipeBookAddPacket packet) {
    }

    default void handleRecipeBookRemove(ClientboundRecipeBookRemovePacket packet) {
    }

    default void handleRecipeBookSettings(ClientboundRecipeBookSettingsPacket packet) {
    }

    default void handleRemoveEntities(ClientboundRemoveEntitiesPacket packet) {
    }

    default void handleResourcePackPop(ClientboundResourcePackPopPacket packet) {
    }

    default void handleResourcePackPush(ClientboundResourcePackPushPacket packet) {
    }

    default void handleRespawn(ClientboundRespawnPacket packet) {
    }

    default void handleRotateHead(ClientboundRotateHeadPacket packet) {
    }

    default void handleServerLinks(ClientboundServerLinksPacket packet) {
    }

    default void handleSetActionBarText(ClientboundSetActionBarTextPacket packet) {
    }

    default void handleSetCamera(ClientboundSetCameraPacket packet) {
    }

    default void handleSetChunkCacheCenter(ClientboundSetChunkCacheCenterPacket packet) {
    }

    default void handleSetChunkCacheRadius(ClientboundSetChunkCacheRadiusPacket packet) {
    }

    default void handleSetCursorItem(ClientboundSetCursorItemPacket packet) {
    }

    default void handleSetDisplayObjective(ClientboundSetDisplayObjectivePacket packet) {
    }

    default void handleSetEntityData(ClientboundSetEntityDataPacket packet) {
    }

    default void handleSetEquipment(ClientboundSetEquipmentPacket packet) {
    }

    default void handleSetExperience(ClientboundSetExperiencePacket packet) {
    }

    default void handleSetHealth(ClientboundSetHealthPacket packet) {
    }

    default void handleSetHeldSlot(ClientboundSetHeldSlotPacket packet) {
    }

    default void handleSetObjective(ClientboundSetObjectivePacket packet) {
    }

    default void handleSetPassengers(ClientboundSetPassengersPacket packet) {
    }

    default void handleSetPlayerInventory(ClientboundSetPlayerInventoryPacket packet) {
    }

    default void handleSetPlayerTeam(ClientboundSetPlayerTeamPacket packet) {
    }

    default void handleSetScore(ClientboundSetScorePacket packet) {
    }

    default void handleSetSubtitleText(ClientboundSetSubtitleTextPacket packet) {
    }

    default void handleSetTime(ClientboundSetTimePacket packet) {
    }

    default void handleSetTitleText(ClientboundSetTitleTextPacket packet) {
    }

    default void handleShowDialog(ClientboundShowDialogPacket packet) {
    }

    default void handleSoundEntity(ClientboundSoundEntityPacket packet) {
    }

    default void handleSound(ClientboundSoundPacket packet) {
    }

    default void handleStartConfiguration(ClientboundStartConfigurationPacket packet) {
    }

    default void handleStopSound(ClientboundStopSoundPacket packet) {
    }

    default void handleStoreCookie(ClientboundStoreCookiePacket packet) {
    }

    default void handleSystemChat(ClientboundSystemChatPacket packet) {
    }

    default void handleTabList(ClientboundTabListPacket packet) {
    }

    default void handleTeleportEntity(ClientboundTeleportEntityPacket packet) {
    }

    default void handleTestInstanceBlockStatus(ClientboundTestInstanceBlockStatus packet) {
    }

    default void handleTickingState(ClientboundTickingStatePacket packet) {
    }

    default void handleTickingStep(ClientboundTickingStepPacket packet) {
    }

    default void handleTransfer(ClientboundTransferPacket packet) {
    }

    default void handleUpdateAttributes(ClientboundUpdateAttributesPacket packet) {
    }

    default void handleUpdateRecipes(ClientboundUpdateRecipesPacket packet) {
    }
}

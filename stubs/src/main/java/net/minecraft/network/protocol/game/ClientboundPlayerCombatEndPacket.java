// Stand-in for the host's ClientboundPlayerCombatEndPacket: a plain placeholder written from the mod's calls.
package net.minecraft.network.protocol.game;

public class ClientboundPlayerCombatEndPacket {
}

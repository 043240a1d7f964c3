// Stand-in for the host's CustomPacketPayload: a plain placeholder written from the mod's calls.
package net.minecraft.network.protocol.common.custom;

public class CustomPacketPayload {
}

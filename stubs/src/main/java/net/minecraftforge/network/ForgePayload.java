// Stand-in for Forge's ForgePayload: a payload of a Forge channel, as its id and raw data, written from the mod's calls.
package net.minecraftforge.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.resources.Identifier;

public record ForgePayload(Identifier id, ByteBuf data) {
}

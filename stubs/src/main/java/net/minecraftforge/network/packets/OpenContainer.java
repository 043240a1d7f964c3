// Stand-in for Forge's OpenContainer: opens a menu screen with extra data, written from the mod's calls.
package net.minecraftforge.network.packets;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.MenuType;

public record OpenContainer(MenuType menuType, int windowId, Component name, FriendlyByteBuf additionalData) {
    /** The window id and the extra data; the menu type and title are not sent by the stand-in. */
    public void encode(RegistryFriendlyByteBuf buf) {
        buf.writeVarInt(windowId);
        byte[] data = new byte[additionalData.readableBytes()];
        additionalData.getBytes(additionalData.readerIndex(), data);
        buf.writeByteArray(data);
    }
}

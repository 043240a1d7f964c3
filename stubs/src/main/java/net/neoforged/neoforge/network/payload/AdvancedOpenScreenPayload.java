// Stand-in for NeoForge's AdvancedOpenScreenPayload: opens a menu screen for the player, written from the mod's calls.
package net.neoforged.neoforge.network.payload;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Fieldless; NeoForge's carries container id, menu type, title, data.
 */
public record AdvancedOpenScreenPayload() implements CustomPacketPayload {
    public static final Type<AdvancedOpenScreenPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("neoforge", "advanced_open_screen"));

    @Override
    public Type<AdvancedOpenScreenPayload> type() {
        return TYPE;
    }
}

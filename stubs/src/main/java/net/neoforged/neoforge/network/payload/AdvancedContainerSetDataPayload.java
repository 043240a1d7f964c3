// Stand-in for NeoForge's AdvancedContainerSetDataPayload: a menu's data value for the player, written from the mod's calls.
package net.neoforged.neoforge.network.payload;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Fieldless; NeoForge's record carries container id, data id and value.
 */
public record AdvancedContainerSetDataPayload() implements CustomPacketPayload {
    public static final Type<AdvancedContainerSetDataPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("neoforge", "advanced_container_set_data"));

    @Override
    public Type<AdvancedContainerSetDataPayload> type() {
        return TYPE;
    }
}

// Stand-in for NeoForge's AdvancedAddEntityPayload: the extra spawn data of an entity, written from the mod's calls.
package net.neoforged.neoforge.network.payload;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

public record AdvancedAddEntityPayload(int entityId) implements CustomPacketPayload {
    public static final Type<AdvancedAddEntityPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("neoforge", "advanced_add_entity"));

    /**
     * Keeps only the id; NeoForge's also writes the entity's spawn data.
     */
    public AdvancedAddEntityPayload(Entity entity) {
        this(entity.getId());
    }

    @Override
    public Type<AdvancedAddEntityPayload> type() {
        return TYPE;
    }
}

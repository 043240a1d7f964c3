// Stand-in for Forge's ForgeHooks: the spawn packet of an entity with extra spawn data, written from the mod's calls.
package net.minecraftforge.common;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.world.entity.Entity;

public final class ForgeHooks {
    private ForgeHooks() {
    }

    /** The stand-in sends the plain add-entity packet; the extra data has no channel here. */
    public static Packet<?> getEntitySpawnPacket(Entity entity) {
        return new ClientboundAddEntityPacket(entity.getId(), entity.getUUID(), entity.getX(), entity.getY(),
                entity.getZ(), entity.getXRot(), entity.getYRot(), entity.getType(), 0,
                entity.getDeltaMovement(), entity.getYHeadRot());
    }
}

// Stand-in for the host's PositionMoveRotation: an entity's position, motion and rotation, written from the mod's calls.
package net.minecraft.world.entity;

import net.minecraft.world.phys.Vec3;

public record PositionMoveRotation(Vec3 position, Vec3 deltaMovement, float yRot, float xRot) {
    public static PositionMoveRotation of(Entity entity) {
        return new PositionMoveRotation(entity.position(), entity.getDeltaMovement(), entity.getYRot(), entity.getXRot());
    }
}

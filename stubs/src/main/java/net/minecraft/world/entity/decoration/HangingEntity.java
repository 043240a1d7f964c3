// Stand-in for the host's HangingEntity: an entity hung on a block face, written from the mod's calls.
package net.minecraft.world.entity.decoration;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class HangingEntity extends Entity {
    private Direction direction = Direction.SOUTH;

    protected HangingEntity(EntityType<? extends HangingEntity> type, Level level) {
        super(type, level);
    }

    /**
     * Always south here; Minecraft's changes when the entity is hung.
     */
    public Direction getDirection() {
        return direction;
    }
}

// Stand-in for the host's AbstractSkeleton: a skeleton-like monster, written from the mod's calls.
package net.minecraft.world.entity.monster.skeleton;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public abstract class AbstractSkeleton extends Mob {
    protected AbstractSkeleton(EntityType<? extends AbstractSkeleton> type, Level level) {
        super(type, level);
    }
}

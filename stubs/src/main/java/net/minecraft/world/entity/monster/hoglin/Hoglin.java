// Stand-in for the host's Hoglin: a hoglin with its attack animation counter, written from the mod's calls.
package net.minecraft.world.entity.monster.hoglin;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class Hoglin extends Mob {
    private int attackAnimationRemainingTicks;

    public Hoglin(EntityType<? extends Hoglin> type, Level level) {
        super(type, level);
    }
}

// Stand-in for the host's Zoglin: a zoglin with its attack animation counter, written from the mod's calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class Zoglin extends Mob {
    private int attackAnimationRemainingTicks;

    public Zoglin(EntityType<? extends Zoglin> type, Level level) {
        super(type, level);
    }
}

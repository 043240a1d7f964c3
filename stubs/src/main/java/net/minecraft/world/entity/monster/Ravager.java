// Stand-in for the host's Ravager: a ravager with its attack animation counter, written from the mod's calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class Ravager extends Mob {
    private int attackTick;

    public Ravager(EntityType<? extends Ravager> type, Level level) {
        super(type, level);
    }
}

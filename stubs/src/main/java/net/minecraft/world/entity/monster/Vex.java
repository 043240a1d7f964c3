// Stand-in for the host's Vex: a vex, written from the mod's calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class Vex extends Mob {
    public Vex(EntityType<? extends Vex> type, Level level) {
        super(type, level);
    }
}

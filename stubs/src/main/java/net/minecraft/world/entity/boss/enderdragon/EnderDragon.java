// Stand-in for the host's EnderDragon: the ender dragon with its wing flap and flight history, written from the mod's calls.
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class EnderDragon extends Mob {
    public float oFlapTime;
    public float flapTime;
    public final DragonFlightHistory flightHistory = new DragonFlightHistory();

    public EnderDragon(EntityType<? extends EnderDragon> type, Level level) {
        super(type, level);
    }
}

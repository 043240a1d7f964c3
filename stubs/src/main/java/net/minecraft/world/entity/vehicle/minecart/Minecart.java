// Stand-in for the host's Minecart: a rideable cart with its movement behaviour, written from the mod's calls.
package net.minecraft.world.entity.vehicle.minecart;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Minecart extends Entity {
    /**
     * Always new; Minecraft chooses old without the experimental movement flag.
     */
    private final MinecartBehavior behavior = new NewMinecartBehavior(this);

    public Minecart(EntityType<? extends Minecart> type, Level level) {
        super(type, level);
    }

    public MinecartBehavior getBehavior() {
        return behavior;
    }
}

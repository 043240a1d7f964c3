// Stand-in for the host's MinecartBehavior: how a minecart moves, written from the mod's calls.
package net.minecraft.world.entity.vehicle.minecart;

public abstract class MinecartBehavior {
    protected final Minecart minecart;

    protected MinecartBehavior(Minecart minecart) {
        this.minecart = minecart;
    }
}

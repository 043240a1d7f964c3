// Stand-in for the host's NewMinecartBehavior: a plain placeholder written from the mod's calls.
package net.minecraft.world.entity.vehicle.minecart;

public class NewMinecartBehavior {
}

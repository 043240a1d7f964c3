// Stand-in for the host's NewMinecartBehavior: the stepped minecart movement, written from the mod's calls.
package net.minecraft.world.entity.vehicle.minecart;

public class NewMinecartBehavior extends MinecartBehavior {
    public NewMinecartBehavior(Minecart minecart) {
        super(minecart);
    }

    /** Whether the cart is easing toward a position sent by the server; the stand-in moves carts at once. */
    public boolean cartHasPosRotLerp() {
        return false;
    }
}

// Stand-in for the host's MenuType: a kind of container menu, written from the mod's calls.
package net.minecraft.world.inventory;

public class MenuType {
    public static final MenuType GENERIC_9x1 = new MenuType();

    private MenuType() {
    }
}

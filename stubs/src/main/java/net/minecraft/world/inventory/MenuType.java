// Stand-in for the host's MenuType: a plain placeholder written from the mod's calls.
package net.minecraft.world.inventory;

public class MenuType {
}

// Stand-in for the host's Item: a plain placeholder written from the mod's calls.
package net.minecraft.world.item;

public class Item {
}

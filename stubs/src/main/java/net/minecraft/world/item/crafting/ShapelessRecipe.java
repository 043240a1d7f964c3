// Stand-in for the host's ShapelessRecipe: a plain placeholder written from the mod's calls.
package net.minecraft.world.item.crafting;

public class ShapelessRecipe {
}

// Stand-in for the host's RecipeSerializer: reads and writes one kind of recipe, written from the mod's calls.
package net.minecraft.world.item.crafting;

public interface RecipeSerializer<T> {
}

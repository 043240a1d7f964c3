// Stand-in for the host's ShapelessRecipe: a crafting recipe without a pattern, written from the mod's calls.
package net.minecraft.world.item.crafting;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public class ShapelessRecipe {
    public static final RecipeSerializer<ShapelessRecipe> SERIALIZER = Registry.register(
            BuiltInRegistries.RECIPE_SERIALIZER, Identifier.withDefaultNamespace("crafting_shapeless"),
            new RecipeSerializer<ShapelessRecipe>() { });
}

// Stand-in for Minecraft's net.minecraft.world.item.crafting.TransmuteRecipe: the crafting recipe that turns one item into another, keeping its data.
package net.minecraft.world.item.crafting;

public abstract class TransmuteRecipe implements CraftingRecipe {
    public static final RecipeSerializer<TransmuteRecipe> SERIALIZER = new RecipeSerializer<>(null, null);
}

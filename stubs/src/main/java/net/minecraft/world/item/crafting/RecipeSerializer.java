// Stand-in for the host type net.minecraft.world.item.crafting.RecipeSerializer (skeleton; members come from the callers).
package net.minecraft.world.item.crafting;

public class RecipeSerializer<T> {
}

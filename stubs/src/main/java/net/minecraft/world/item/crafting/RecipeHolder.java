// Stand-in for the host type net.minecraft.world.item.crafting.RecipeHolder (skeleton; members come from the callers).
package net.minecraft.world.item.crafting;

public interface RecipeHolder<T> {
}

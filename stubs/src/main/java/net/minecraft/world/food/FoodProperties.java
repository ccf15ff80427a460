// Stand-in for the host type net.minecraft.world.food.FoodProperties (skeleton; members come from the callers).
package net.minecraft.world.food;

public class FoodProperties {
}

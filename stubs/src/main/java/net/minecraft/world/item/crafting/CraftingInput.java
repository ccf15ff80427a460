// Stand-in for the host type net.minecraft.world.item.crafting.CraftingInput (skeleton; members come from the callers).
package net.minecraft.world.item.crafting;

public class CraftingInput {
}

// Stand-in for Minecraft's net.minecraft.world.item.Rarity: an item's rarity tier.
package net.minecraft.world.item;

public enum Rarity {
    COMMON,
    UNCOMMON,
    RARE,
    EPIC
}

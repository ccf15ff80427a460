// Stand-in for Minecraft's net.minecraft.world.item.enchantment.Enchantment: an enchantment with the effects it carries.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.component.DataComponentMap;

public record Enchantment(DataComponentMap effects) {
}

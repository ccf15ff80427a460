// Stand-in for Minecraft's net.minecraft.world.item.enchantment.EnchantmentHelper: enchantment queries on a stack.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;

public final class EnchantmentHelper {
    /// Whether an enchantment on the stack carries the effect.
    public static boolean has(ItemStack stack, DataComponentType<?> effect) {
        return stack.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY).keySet().stream()
                .anyMatch(enchantment -> enchantment.value().effects().has(effect));
    }
}

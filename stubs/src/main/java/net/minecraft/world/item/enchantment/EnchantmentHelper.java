// Stand-in for Minecraft's net.minecraft.world.item.enchantment.EnchantmentHelper: enchantment queries (stacks carry none here).
package net.minecraft.world.item.enchantment;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.item.ItemStack;

public final class EnchantmentHelper {
    private EnchantmentHelper() {
    }

    /// Whether an enchantment on the stack has the effect; the stand-in keeps no enchantments.
    public static boolean has(ItemStack stack, DataComponentType<?> effect) {
        return false;
    }
}

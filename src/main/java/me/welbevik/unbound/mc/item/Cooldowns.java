/*
 * Static wrappers over item cooldowns, keyed either by an item stack or by an identifier group.
 * group supplies the stack's item registry key, which can then be passed to the identifier-based
 * add and remove.
 */
package me.welbevik.unbound.mc.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;

public final class Cooldowns {
    private Cooldowns() {
    }

    public static boolean isOn(ItemCooldowns cooldowns, ItemStack stack) {
        return cooldowns.isOnCooldown(stack);
    }

    public static float percent(ItemCooldowns cooldowns, ItemStack stack, float partialTicks) {
        return cooldowns.getCooldownPercent(stack, partialTicks);
    }

    public static void add(ItemCooldowns cooldowns, ItemStack stack, int ticks) {
        cooldowns.addCooldown(stack, ticks);
    }

    /**
     * The cooldowns argument is not consulted; the result depends only on the stack's item.
     */
    public static Identifier group(ItemCooldowns cooldowns, ItemStack stack) {
        return BuiltInRegistries.ITEM.getKey(stack.getItem());
    }

    /**
     * Unlike the stack overload, this targets a group identifier directly, so it can set a
     * cooldown without holding a stack.
     */
    public static void add(ItemCooldowns cooldowns, Identifier group, int ticks) {
        cooldowns.addCooldown(group, ticks);
    }

    public static void remove(ItemCooldowns cooldowns, Identifier group) {
        cooldowns.removeCooldown(group);
    }
}

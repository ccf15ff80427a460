// Stand-in for REI's me.shedaniel.rei.api.common.util.EntryStacks: makes entry stacks.
package me.shedaniel.rei.api.common.util;

import me.shedaniel.rei.api.common.entry.EntryStack;

import net.minecraft.world.item.ItemStack;

public final class EntryStacks {
    public static EntryStack<ItemStack> of(ItemStack stack) {
        return new EntryStack<>(stack);
    }
}

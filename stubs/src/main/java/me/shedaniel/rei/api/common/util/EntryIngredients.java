// Stand-in for REI's me.shedaniel.rei.api.common.util.EntryIngredients: makes entry ingredients.
package me.shedaniel.rei.api.common.util;

import java.util.List;

import me.shedaniel.rei.api.common.entry.EntryIngredient;

import net.minecraft.world.item.ItemStack;

public final class EntryIngredients {
    public static EntryIngredient ofItemStacks(List<ItemStack> stacks) {
        return EntryIngredient.of(stacks.stream().map(EntryStacks::of).toList());
    }
}

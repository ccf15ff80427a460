package me.welbevik.unbound.machine.mail;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.world.item.ItemStack;

/**
 * Item movement at a world position.
 */
public interface ItemPort {
    /** Non-empty contents on offer, up to {@code cap}. */
    List<ItemStack> offers(int cap);

    /** A stack of the first kind that matches; empty if none is present. */
    ItemStack find(Predicate<ItemStack> matches);

    /** How much of this kind can be pulled out. */
    int extract(ItemStack kind, int count, boolean simulate);

    /** How much of this stack fits in. */
    int insert(ItemStack stack, boolean simulate);
}

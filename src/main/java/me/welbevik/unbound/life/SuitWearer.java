package me.welbevik.unbound.life;

import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

/**
 * An entity carrying the suit layer: four slots for the suit's pieces, separate from its armor, plus the copies shown
 * on the client.
 */
public interface SuitWearer {
    /** The server-side pieces. */
    NonNullList<ItemStack> unbound$suit();

    /**
     * The index runs 0 to 3, in SuitLayer.index order.
     */
    ItemStack unbound$shown(int index);

    /**
     * This receives all four stacks, in slot order.
     */
    void unbound$show(List<ItemStack> stacks);
}

package me.welbevik.unbound.pack;

import net.minecraft.world.item.ItemStack;

/** Access to the pack an entity is shown wearing. */
public interface PackWearer {

    /** The pack worn, or {@code ItemStack.EMPTY}. */
    ItemStack unbound$pack();

    /**
     * Sets the pack shown, the counterpart of unbound$pack.
     */
    void unbound$showPack(ItemStack stack);
}

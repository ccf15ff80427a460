package me.welbevik.unbound.client.comfort;

import net.minecraft.world.item.ItemStack;

/**
 * Render-state slot that carries the worn pack stack to the layer that draws it.
 */
public interface PackRenderState {
    /**
     * Stack the pack layer draws for the current frame; the setter below fills it.
     */
    ItemStack unbound$pack();

    void unbound$pack(ItemStack pack);
}

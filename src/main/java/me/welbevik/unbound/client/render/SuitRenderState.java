package me.welbevik.unbound.client.render;

import net.minecraft.world.item.ItemStack;

/**
 * The suit pieces a rendered body is wearing, carried in its render state.
 */
public interface SuitRenderState {
    /**
     * A render state implementing this exposes its worn suit pieces through this one accessor.
     */
    ItemStack[] unbound$suit();
}

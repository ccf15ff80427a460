/*
 * Adds a worn-pack slot to AvatarRenderState through the PackRenderState interface, so render code
 * can cast a state and read or write its pack.
 */
package me.welbevik.unbound.mixin.client;

import me.welbevik.unbound.client.comfort.PackRenderState;

import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(AvatarRenderState.class)
public abstract class PackRenderStateMixin implements PackRenderState {

    /**
     * Starts as ItemStack.EMPTY rather than null, so a read before the first write returns an
     * empty stack.
     */
    @Unique private ItemStack unbound$pack = ItemStack.EMPTY;

    @Override public ItemStack unbound$pack() { return unbound$pack; }
    @Override public void unbound$pack(ItemStack pack) { unbound$pack = pack; }
}

/*
 * Adds a four-slot suit array to each avatar render state, so suit stacks can travel from the
 * entity to the renderer.
 */
package me.welbevik.unbound.mixin.client;

import java.util.Arrays;

import me.welbevik.unbound.client.render.SuitRenderState;

import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(AvatarRenderState.class)
public abstract class AvatarRenderStateMixin implements SuitRenderState {

    /**
     * Every slot starts as ItemStack.EMPTY rather than null. The getter returns this same array,
     * so callers fill it in place.
     */
    @Unique
    private final ItemStack[] unbound$suit = unbound$empty();

    @Unique
    private static ItemStack[] unbound$empty() {
        ItemStack[] stacks = new ItemStack[4];
        Arrays.fill(stacks, ItemStack.EMPTY);
        return stacks;
    }

    @Override
    public ItemStack[] unbound$suit() {
        return this.unbound$suit;
    }
}

/*
 * Record holding an item stack as a template, with a persistent codec and a network stream codec.
 * Both encode through create, so they always serialise a copy; the persistent codec also copies on
 * decode, while the stream codec wraps the decoded stack as is.
 */
package me.welbevik.unbound.mc.item;

import com.mojang.serialization.Codec;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;

public record ItemStackTemplate(ItemStack stack) {
    public static final Codec<ItemStackTemplate> CODEC = ItemStack.STRICT_CODEC
            .xmap(stack -> new ItemStackTemplate(stack.copy()), ItemStackTemplate::create);
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStackTemplate> STREAM_CODEC = ItemStack.STREAM_CODEC
            .map(ItemStackTemplate::new, ItemStackTemplate::create);

    /**
     * Returns a fresh copy on each call, so changing the result leaves the template's stack
     * untouched.
     */
    public ItemStack create() {
        return this.stack.copy();
    }
}

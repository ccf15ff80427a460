// Stand-in for Minecraft's net.minecraft.world.item.ItemStackTemplate: an item and count to make stacks from.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public record ItemStackTemplate(Item item, int count) {
    public static final Codec<ItemStackTemplate> CODEC = ItemStack.CODEC.xmap(ItemStackTemplate::of, ItemStackTemplate::create);
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStackTemplate> STREAM_CODEC =
            ItemStack.STREAM_CODEC.map(ItemStackTemplate::of, ItemStackTemplate::create);

    public ItemStackTemplate(Item item) {
        this(item, 1);
    }

    public static ItemStackTemplate of(ItemStack stack) {
        return new ItemStackTemplate(stack.getItem(), stack.getCount());
    }

    public ItemStack create() {
        return new ItemStack(item, count);
    }
}

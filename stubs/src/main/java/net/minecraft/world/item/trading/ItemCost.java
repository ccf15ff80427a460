// Stand-in for Minecraft's net.minecraft.world.item.trading.ItemCost: an item and count a trade asks for.
package net.minecraft.world.item.trading;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public record ItemCost(Holder<Item> item, int count) {
    /**
     * Any count reads here, zero and negatives too; Minecraft's codec accepts only positive
     * counts.
     */
    public static final Codec<ItemCost> CODEC = RecordCodecBuilder.create(i -> i.group(
            ItemStack.CODEC.fieldOf("id").forGetter(ItemCost::itemStack),
            Codec.INT.optionalFieldOf("count", 1).forGetter(ItemCost::count)
    ).apply(i, (stack, count) -> new ItemCost(stack.getItem(), count)));

    public ItemCost(ItemLike item, int count) {
        this(BuiltInRegistries.ITEM.wrapAsHolder(item.asItem()), count);
    }

    public ItemStack itemStack() {
        return new ItemStack(item, count);
    }
}

// Stand-in for Minecraft's net.minecraft.world.ItemStackWithSlot: an item stack paired with its slot, for saving.
package net.minecraft.world;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.world.item.ItemStack;

public record ItemStackWithSlot(int slot, ItemStack stack) {
    /**
     * Nests the stack under "item", whereas Minecraft inlines the stack's fields beside an
     * unsigned-byte "Slot".
     */
    public static final Codec<ItemStackWithSlot> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.fieldOf("Slot").forGetter(ItemStackWithSlot::slot),
            ItemStack.CODEC.fieldOf("item").forGetter(ItemStackWithSlot::stack)
    ).apply(i, ItemStackWithSlot::new));

    public boolean isValidInContainer(int size) {
        return slot >= 0 && slot < size;
    }
}

package me.welbevik.unbound.mc.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.world.item.ItemStack;

/**
 * A missing Slot decodes as 0; slot 200 is stored as byte -56 and decodes back to 200, and slots
 * outside 0 to 255 wrap.
 */
public record SlotStack(int slot, ItemStack stack) {

    /** A stack and its slot index as one entry, the index stored as an unsigned {@code Slot} byte. */
    public static final Codec<SlotStack> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.BYTE.fieldOf("Slot").orElse((byte) 0).forGetter(s -> (byte) s.slot()),
            MapCodec.assumeMapUnsafe(ItemStack.CODEC).forGetter(SlotStack::stack)
    ).apply(i, (b, stack) -> new SlotStack(b.byteValue() & 255, stack)));

    /** Whether {@code slot} names a position in a container of {@code size} slots. */
    public boolean isValidInContainer(int size) {
        // Decoded slots are always 0 to 255, but a record built directly may hold any int, hence
        // both bounds.
        return slot >= 0 && slot < size;
    }
}

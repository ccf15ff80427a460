/*
 * Holds a drawer's contents as a list of item-and-count lines, and builds both its save codec and
 * its network stream codec from one list codec. ItemStack does not override equals, so Entry
 * supplies its own value equality and hash.
 */
package me.welbevik.unbound.machine.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;

/**
 * a drawer's contents as the block item carries them, one stack per line,
 * in arrival order
 */
public record Stored(List<Stored.Entry> entries) {

    /** one kept line, the serialization identity with its amount */
    public record Entry(ItemStack item, int count) {

        /**
         * Decoding rejects any count below 1, so a stored line of zero or negative items fails to
         * load.
         */
        public static final Codec<Entry> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                ItemStack.CODEC.fieldOf("item").forGetter(Entry::item),
                Codec.intRange(1, Integer.MAX_VALUE).fieldOf("count").forGetter(Entry::count)
        ).apply(instance, Entry::new));

        @Override
        public boolean equals(Object other) {
            // ItemStack.matches compares item, components and stack count; the entry's own count
            // is checked separately.
            return other instanceof Entry entry && entry.count == count && ItemStack.matches(entry.item, item);
        }

        @Override
        public int hashCode() {
            // Stays consistent with equals, since equal entries share item, components and count.
            return ItemStack.hashItemAndComponents(item) * 31 + count;
        }
    }

    public static final Stored EMPTY = new Stored(List.of());

    /**
     * The xmap wraps a decoded list in a Stored and unwraps it again for encoding.
     */
    public static final Codec<Stored> CODEC = Entry.CODEC.listOf().xmap(Stored::new, Stored::entries);

    public static final StreamCodec<RegistryFriendlyByteBuf, Stored> STREAM_CODEC = ByteBufCodecs.fromCodecWithRegistries(CODEC);

    /** the total count over all entries */
    public long total() {
        // Summed as a long, so two lines of 2,000,000,000 give 4,000,000,000 without overflow.
        long sum = 0;
        for (Entry entry : entries) sum += entry.count();
        return sum;
    }
}

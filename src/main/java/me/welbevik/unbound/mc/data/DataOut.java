package me.welbevik.unbound.mc.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Writer over an NBT compound. The outgoing counterpart of {@link DataIn}.
 */
public final class DataOut {

    private final CompoundTag tag;
    private final HolderLookup.Provider lookup;
    private @Nullable DynamicOps<Tag> ops;

    private DataOut(CompoundTag tag, HolderLookup.Provider lookup) {
        this.tag = tag;
        this.lookup = lookup;
    }

    public static DataOut of(CompoundTag tag, HolderLookup.Provider lookup) {
        return new DataOut(tag, lookup);
    }

    // Lazy, so primitive-only writers never build the ops.
    private DynamicOps<Tag> ops() {
        // Writers from child and childrenList start without ops and build their own.
        if (ops == null) ops = Nbt.ops(lookup);
        return ops;
    }

    /** Writes {@code value} under {@code key} through {@code codec}; an unencodable value writes nothing. */
    public <T> void store(String key, Codec<T> codec, T value) {
        // A successful encode replaces any value already under the key; a failed one leaves it as
        // it was.
        codec.encodeStart(ops(), value).result().ifPresent(t -> tag.put(key, t));
    }

    /** As {@link #store}, but a {@code null} value writes nothing - for optional state. */
    public <T> void storeNullable(String key, Codec<T> codec, @Nullable T value) {
        if (value != null) store(key, codec, value);
    }

    /** Writes this compound itself from a {@link MapCodec}, flattened rather than nested. */
    public <T> void store(MapCodec<T> codec, T value) {
        codec.codec().encodeStart(ops(), value).result().ifPresent(t -> {
            // A non-compound encoding has no keys to merge and is dropped; merged keys take the
            // encoded values.
            if (t instanceof CompoundTag c) tag.merge(c);
        });
    }

    public void putBoolean(String key, boolean value) {
        tag.putBoolean(key, value);
    }

    public void putByte(String key, byte value) {
        tag.putByte(key, value);
    }

    public void putShort(String key, short value) {
        tag.putShort(key, value);
    }

    public void putInt(String key, int value) {
        tag.putInt(key, value);
    }

    public void putLong(String key, long value) {
        tag.putLong(key, value);
    }

    public void putFloat(String key, float value) {
        tag.putFloat(key, value);
    }

    public void putDouble(String key, double value) {
        tag.putDouble(key, value);
    }

    public void putString(String key, String value) {
        tag.putString(key, value);
    }

    public void putIntArray(String key, int[] value) {
        tag.putIntArray(key, value);
    }

    /** A new nested compound under {@code key}, returned as a writer over it. */
    public DataOut child(String key) {
        CompoundTag c = new CompoundTag();
        // Attached before it is returned, so writes through the new writer land in this tag, and
        // the key exists even if nothing is written.
        tag.put(key, c);
        return new DataOut(c, lookup);
    }

    /** A new - possibly empty - list of compounds under {@code key}. */
    public ChildList childrenList(String key) {
        ListTag l = new ListTag();
        // Attached at once, so the list is saved even if no child is ever added.
        tag.put(key, l);
        return new ChildList(l, lookup);
    }

    /** A new list under {@code key}, each element encoded with {@code codec}. */
    public <T> TypedList<T> list(String key, Codec<T> codec) {
        ListTag l = new ListTag();
        tag.put(key, l);
        // Attached at once, so the list is saved even if nothing is added.
        return new TypedList<>(l, codec, ops());
    }

    /** Drops {@code key}. */
    public void discard(String key) {
        tag.remove(key);
    }

    public boolean isEmpty() {
        return tag.isEmpty();
    }

    /** Writes the vanilla {@code Items} list for {@code items}. */
    public void saveItems(NonNullList<ItemStack> items, boolean alsoWhenEmpty) {
        StackTags.saveAll(tag, items, alsoWhenEmpty, lookup);
    }

    /**
     * Writes a vanilla-format list under {@code key} - a {@code Slot} byte then the stack -
     * for each non-empty slot; the list is written when empty only if {@code alsoWhenEmpty}.
     */
    public void saveItems(String key, NonNullList<ItemStack> items, boolean alsoWhenEmpty) {
        ListTag l = new ListTag();
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isEmpty()) {
                CompoundTag element = new CompoundTag();
                // The index is cast to a byte: 200 is stored as -56 and read back as 200, while
                // 256 wraps to 0 and collides with slot 0.
                element.putByte("Slot", (byte) i);
                l.add(StackTags.save(items.get(i), element, lookup));
            }
        }
        // Without alsoWhenEmpty, an all-empty container writes nothing and any earlier value under
        // the key is left as it was.
        if (alsoWhenEmpty || !l.isEmpty()) tag.put(key, l);
    }

    /** Persists a mob's anger. */
    public void storeAnger(NeutralMob mob) {
        mob.addPersistentAngerSaveData(tag);
    }

    /** A list of nested compounds, each written through its own {@link DataOut}. */
    public static final class ChildList {
        private final ListTag list;
        private final HolderLookup.Provider lookup;

        private ChildList(ListTag list, HolderLookup.Provider lookup) {
            this.list = list;
            this.lookup = lookup;
        }

        /** Appends a new element and returns a writer over it. */
        public DataOut addChild() {
            CompoundTag c = new CompoundTag();
            list.add(c);
            return new DataOut(c, lookup);
        }

        /** Removes the most recently added element. */
        public void discardLast() {
            // Needs at least one element; call only after addChild.
            list.remove(list.size() - 1);
        }

        public boolean isEmpty() {
            return list.isEmpty();
        }
    }

    /** A list of codec-encoded values; an unencodable value appends nothing. */
    public static final class TypedList<T> {
        private final ListTag list;
        private final Codec<T> codec;
        private final DynamicOps<Tag> ops;

        private TypedList(ListTag list, Codec<T> codec, DynamicOps<Tag> ops) {
            this.list = list;
            this.codec = codec;
            this.ops = ops;
        }

        public void add(T value) {
            // A failed encode is skipped, so the list can hold fewer elements than add was called.
            codec.encodeStart(ops, value).result().ifPresent(list::add);
        }

        public boolean isEmpty() {
            return list.isEmpty();
        }
    }
}

package me.welbevik.unbound.mc.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;

import java.util.Iterator;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * Reader over an NBT compound. The read-side counterpart of {@link DataOut}.
 *
 * <p>The getters handle an absent key or a tag of the wrong type without throwing.
 */
@SuppressWarnings("unused")
public final class DataIn {

    private final CompoundTag tag;
    private final HolderLookup.Provider lookup;
    /**
     * Built on first codec use and cached per reader; readers from child and childOrEmpty start
     * without one and build their own.
     */
    private @Nullable DynamicOps<Tag> ops;

    private DataIn(CompoundTag tag, HolderLookup.Provider lookup) {
        this.tag = tag;
        this.lookup = lookup;
    }

    public static DataIn of(CompoundTag tag, HolderLookup.Provider lookup) {
        return new DataIn(tag, lookup);
    }

    private DynamicOps<Tag> ops() {
        if (ops == null) ops = Nbt.ops(lookup);
        return ops;
    }

    /** The value under {@code key} decoded with {@code codec}, if present and valid. */
    public <T> Optional<T> read(String key, Codec<T> codec) {
        Tag t = tag.get(key);
        // An absent key gives empty, and so does a decode error, whose message is dropped.
        return t == null ? Optional.empty() : codec.parse(ops(), t).result();
    }

    /** This compound itself decoded with {@code codec} - for inline sub-structures. */
    public <T> Optional<T> read(MapCodec<T> codec) {
        // The whole compound is the input; any decode error gives empty.
        return codec.codec().parse(ops(), tag).result();
    }

    /** A child compound under {@code key}, or empty if absent or not a compound. */
    public Optional<DataIn> child(String key) {
        return tag.get(key) instanceof CompoundTag c ? Optional.of(new DataIn(c, lookup)) : Optional.empty();
    }

    /** A child compound under {@code key}, or an empty view - for optional sections. */
    public DataIn childOrEmpty(String key) {
        // An absent or non-compound value gives a reader over a new empty compound, so every
        // getter returns its fallback.
        return new DataIn(tag.get(key) instanceof CompoundTag c ? c : new CompoundTag(), lookup);
    }

    /** A list of child compounds under {@code key}, or empty if absent or not a list. */
    public Optional<ChildList> childrenList(String key) {
        return tag.get(key) instanceof ListTag l ? Optional.of(new ChildList(l, lookup)) : Optional.empty();
    }

    public ChildList childrenListOrEmpty(String key) {
        return new ChildList(tag.get(key) instanceof ListTag l ? l : new ListTag(), lookup);
    }

    /** A list whose elements are decoded with {@code codec}. Decoding is lazy and per element. */
    public <T> Optional<TypedList<T>> list(String key, Codec<T> codec) {
        // The ops are resolved here, once, and shared by every later element decode.
        return tag.get(key) instanceof ListTag l ? Optional.of(new TypedList<>(l, codec, ops())) : Optional.empty();
    }

    public <T> TypedList<T> listOrEmpty(String key, Codec<T> codec) {
        return new TypedList<>(tag.get(key) instanceof ListTag l ? l : new ListTag(), codec, ops());
    }

    public boolean getBooleanOr(String key, boolean fallback) {
        // Any numeric tag counts, narrowed to a byte first: an int 256 narrows to 0 and reads as
        // false.
        return tag.get(key) instanceof NumericTag n ? n.getAsByte() != 0 : fallback;
    }

    public byte getByteOr(String key, byte fallback) {
        // Wider numeric tags are narrowed by the tag itself rather than rejected.
        return tag.get(key) instanceof NumericTag n ? n.getAsByte() : fallback;
    }

    public int getShortOr(String key, short fallback) {
        // The value is narrowed to a short first, so the returned int always lies in the short
        // range.
        return tag.get(key) instanceof NumericTag n ? n.getAsShort() : fallback;
    }

    /** The int under {@code key}, or empty if absent or not numeric. */
    public Optional<Integer> getInt(String key) {
        return tag.get(key) instanceof NumericTag n ? Optional.of(n.getAsInt()) : Optional.empty();
    }

    public int getIntOr(String key, int fallback) {
        return tag.get(key) instanceof NumericTag n ? n.getAsInt() : fallback;
    }

    /** The long under {@code key}, or empty if absent or not numeric. */
    public Optional<Long> getLong(String key) {
        return tag.get(key) instanceof NumericTag n ? Optional.of(n.getAsLong()) : Optional.empty();
    }

    public long getLongOr(String key, long fallback) {
        return tag.get(key) instanceof NumericTag n ? n.getAsLong() : fallback;
    }

    public float getFloatOr(String key, float fallback) {
        return tag.get(key) instanceof NumericTag n ? n.getAsFloat() : fallback;
    }

    public double getDoubleOr(String key, double fallback) {
        return tag.get(key) instanceof NumericTag n ? n.getAsDouble() : fallback;
    }

    public Optional<String> getString(String key) {
        // Only a string tag matches; a numeric tag is not turned into text.
        return tag.get(key) instanceof StringTag s ? Optional.of(s.getAsString()) : Optional.empty();
    }

    public String getStringOr(String key, String fallback) {
        return tag.get(key) instanceof StringTag s ? s.getAsString() : fallback;
    }

    public Optional<int[]> getIntArray(String key) {
        // Only an int-array tag matches; a list of ints gives empty.
        return tag.get(key) instanceof IntArrayTag a ? Optional.of(a.getAsIntArray()) : Optional.empty();
    }

    /** The registry lookup, for anything that decodes registry-backed values. */
    public HolderLookup.Provider lookup() {
        return lookup;
    }

    /** Fills {@code items} from the vanilla {@code Items} list. */
    public void loadItems(NonNullList<ItemStack> items) {
        StackTags.loadAll(tag, items, lookup);
    }

    /**
     * Fills {@code items} from a vanilla-format list under {@code key} - a {@code Slot} byte then
     * a stack - at the index named by the slot, so gaps stay empty.
     */
    public void loadItems(String key, NonNullList<ItemStack> items) {
        // An absent or non-list key leaves every slot holding what it held before.
        if (!(tag.get(key) instanceof ListTag l)) return;
        for (int i = 0; i < l.size(); i++) {
            CompoundTag element = l.getCompound(i);
            // Read unsigned, so a stored byte of -56 gives slot 200, matching the signed cast on
            // the write side.
            int slot = element.getByte("Slot") & 255;
            // Slots at or past the container size are dropped; a repeated slot lets the later
            // entry win.
            if (slot < items.size()) items.set(slot, StackTags.parse(element, lookup));
        }
    }

    /** Restores a mob's persistent anger. */
    public void readAnger(NeutralMob mob, Level level) {
        mob.readPersistentAngerSaveData(level, tag);
    }

    /** A list of nested compounds, each exposed as a {@link DataIn} with full access. */
    public static final class ChildList implements Iterable<DataIn> {
        private final ListTag list;
        private final HolderLookup.Provider lookup;

        private ChildList(ListTag list, HolderLookup.Provider lookup) {
            this.list = list;
            this.lookup = lookup;
        }

        public boolean isEmpty() {
            // This counts raw elements, so it can be false while the stream yields nothing.
            return list.isEmpty();
        }

        public Stream<DataIn> stream() {
            // Non-compound elements are skipped without notice.
            return list.stream()
                    .filter(CompoundTag.class::isInstance)
                    .map(t -> new DataIn((CompoundTag) t, lookup));
        }

        @Override
        public Iterator<DataIn> iterator() {
            // Each call builds a fresh stream, so the list can be iterated more than once.
            return stream().iterator();
        }
    }

    /** A list of codec-encoded values, decoded one element at a time. Elements that fail to decode are skipped. */
    public static final class TypedList<T> implements Iterable<T> {
        private final ListTag list;
        private final Codec<T> codec;
        private final DynamicOps<Tag> ops;

        private TypedList(ListTag list, Codec<T> codec, DynamicOps<Tag> ops) {
            this.list = list;
            this.codec = codec;
            this.ops = ops;
        }

        public boolean isEmpty() {
            // As with ChildList, a list of only undecodable elements is not empty yet yields
            // nothing.
            return list.isEmpty();
        }

        public Stream<T> stream() {
            return list.stream().flatMap(t -> codec.parse(ops, t).result().stream());
        }

        @Override
        public Iterator<T> iterator() {
            return stream().iterator();
        }
    }
}

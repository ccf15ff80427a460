// Stand-in for Minecraft's net.minecraft.nbt.CompoundTag: an NBT map from names to tags.
package net.minecraft.nbt;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import org.jspecify.annotations.Nullable;

public final class CompoundTag implements Tag {
    public static final Codec<CompoundTag> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, CompoundTag value) {
            return DataResult.success(NbtOps.INSTANCE.convertTo(ops, value));
        }

        @Override
        public <T> DataResult<CompoundTag> parse(DynamicOps<T> ops, T input) {
            return NbtOps.INSTANCE.convertFrom(ops, input) instanceof CompoundTag tag
                    ? DataResult.success(tag) : DataResult.error(() -> "Not a compound tag: " + input);
        }
    };

    /**
     * Iteration keeps insertion order for keySet, copy and toString here, where the game's
     * compound keeps its tags in a HashMap with no set order.
     */
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public Set<String> keySet() {
        return tags.keySet();
    }

    public boolean isEmpty() {
        return tags.isEmpty();
    }

    public boolean contains(String key) {
        return tags.containsKey(key);
    }

    public @Nullable Tag get(String key) {
        return tags.get(key);
    }

    public @Nullable Tag put(String key, Tag tag) {
        return tags.put(key, tag);
    }

    public void remove(String key) {
        tags.remove(key);
    }

    public void putByte(String key, byte value) {
        tags.put(key, ByteTag.valueOf(value));
    }

    public Optional<Byte> getByte(String key) {
        return tags.get(key) instanceof NumericTag n ? Optional.of(n.getAsByte()) : Optional.empty();
    }

    public byte getByteOr(String key, byte fallback) {
        return tags.get(key) instanceof NumericTag n ? n.getAsByte() : fallback;
    }

    public void putShort(String key, short value) {
        tags.put(key, ShortTag.valueOf(value));
    }

    public short getShortOr(String key, short fallback) {
        return tags.get(key) instanceof NumericTag n ? n.getAsShort() : fallback;
    }

    public void putInt(String key, int value) {
        tags.put(key, IntTag.valueOf(value));
    }

    public int getIntOr(String key, int fallback) {
        return tags.get(key) instanceof NumericTag n ? n.getAsInt() : fallback;
    }

    public void putLong(String key, long value) {
        tags.put(key, LongTag.valueOf(value));
    }

    public Optional<Long> getLong(String key) {
        return tags.get(key) instanceof NumericTag n ? Optional.of(n.getAsLong()) : Optional.empty();
    }

    public long getLongOr(String key, long fallback) {
        return tags.get(key) instanceof NumericTag n ? n.getAsLong() : fallback;
    }

    public void putFloat(String key, float value) {
        tags.put(key, FloatTag.valueOf(value));
    }

    public float getFloatOr(String key, float fallback) {
        return tags.get(key) instanceof NumericTag n ? n.getAsFloat() : fallback;
    }

    public void putDouble(String key, double value) {
        tags.put(key, DoubleTag.valueOf(value));
    }

    public double getDoubleOr(String key, double fallback) {
        return tags.get(key) instanceof NumericTag n ? n.getAsDouble() : fallback;
    }

    public void putBoolean(String key, boolean value) {
        putByte(key, (byte) (value ? 1 : 0));
    }

    public Optional<Boolean> getBoolean(String key) {
        return getByte(key).map(b -> b != 0);
    }

    public boolean getBooleanOr(String key, boolean fallback) {
        return getBoolean(key).orElse(fallback);
    }

    public void putString(String key, String value) {
        tags.put(key, StringTag.valueOf(value));
    }

    public Optional<String> getString(String key) {
        return tags.get(key) instanceof StringTag s ? Optional.of(s.value()) : Optional.empty();
    }

    public String getStringOr(String key, String fallback) {
        return getString(key).orElse(fallback);
    }

    public void putIntArray(String key, int[] value) {
        tags.put(key, new IntArrayTag(value));
    }

    public Optional<int[]> getIntArray(String key) {
        return tags.get(key) instanceof IntArrayTag a ? Optional.of(a.getAsIntArray()) : Optional.empty();
    }

    public Optional<CompoundTag> getCompound(String key) {
        return tags.get(key) instanceof CompoundTag c ? Optional.of(c) : Optional.empty();
    }

    public CompoundTag getCompoundOrEmpty(String key) {
        return getCompound(key).orElseGet(CompoundTag::new);
    }

    public Optional<ListTag> getList(String key) {
        return tags.get(key) instanceof ListTag l ? Optional.of(l) : Optional.empty();
    }

    public ListTag getListOrEmpty(String key) {
        return getList(key).orElseGet(ListTag::new);
    }

    public <T> Optional<T> read(String key, Codec<T> codec) {
        Tag tag = tags.get(key);
        // A parse error just gives empty, with no log and no partial result, where the game logs
        // the error and may return the partial value.
        return tag == null ? Optional.empty() : codec.parse(NbtOps.INSTANCE, tag).result();
    }

    public <T> void store(String key, Codec<T> codec, T value) {
        // An encoding error leaves the key unset without notice, where the game's store throws.
        codec.encodeStart(NbtOps.INSTANCE, value).result().ifPresent(tag -> tags.put(key, tag));
    }

    @Override
    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((key, tag) -> copy.tags.put(key, tag.copy()));
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CompoundTag c && tags.equals(c.tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    @Override
    public String toString() {
        // Prints the map's own form, such as {a=IntTag[value=1]}, where the game prints SNBT.
        return tags.toString();
    }
}

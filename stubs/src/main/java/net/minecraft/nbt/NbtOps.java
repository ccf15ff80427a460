// Stand-in for Minecraft's net.minecraft.nbt.NbtOps: the DynamicOps for NBT tags.
package net.minecraft.nbt;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {
    }

    @Override
    public Tag empty() {
        // Returns a new empty compound, where the game's NbtOps returns the end tag, so an empty
        // value here reads back as a compound.
        return new CompoundTag();
    }

    @Override
    public Tag createNumeric(Number value) {
        return DoubleTag.valueOf(value.doubleValue());
    }

    @Override
    public Tag createByte(byte value) {
        return ByteTag.valueOf(value);
    }

    @Override
    public Tag createInt(int value) {
        return IntTag.valueOf(value);
    }

    @Override
    public Tag createLong(long value) {
        return LongTag.valueOf(value);
    }

    @Override
    public Tag createFloat(float value) {
        return FloatTag.valueOf(value);
    }

    @Override
    public Tag createDouble(double value) {
        return DoubleTag.valueOf(value);
    }

    @Override
    public Tag createIntList(IntStream values) {
        return new IntArrayTag(values.toArray());
    }

    @Override
    public Tag createString(String value) {
        return StringTag.valueOf(value);
    }

    @Override
    public Tag createList(Stream<Tag> elements) {
        ListTag list = new ListTag();
        elements.forEach(list::add);
        return list;
    }

    @Override
    public Tag createMap(Map<String, Tag> entries) {
        CompoundTag tag = new CompoundTag();
        entries.forEach(tag::put);
        return tag;
    }

    @Override
    public DataResult<Number> getNumberValue(Tag input) {
        return input instanceof NumericTag n ? DataResult.success(n.box()) : DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag s ? DataResult.success(s.value()) : DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public DataResult<Stream<Tag>> getStream(Tag input) {
        if (input instanceof ListTag list) return DataResult.success(list.stream());
        if (input instanceof IntArrayTag array) return DataResult.success(IntStream.of(array.getAsIntArray()).mapToObj(IntTag::valueOf));
        if (input instanceof ByteArrayTag array) {
            byte[] bytes = array.getAsByteArray();
            return DataResult.success(IntStream.range(0, bytes.length).mapToObj(i -> ByteTag.valueOf(bytes[i])));
        }
        return DataResult.error(() -> "Not a list: " + input);
    }

    @Override
    public DataResult<Map<String, Tag>> getMap(Tag input) {
        if (!(input instanceof CompoundTag compound)) return DataResult.error(() -> "Not a map: " + input);
        Map<String, Tag> map = new LinkedHashMap<>();
        for (String key : compound.keySet()) map.put(key, compound.get(key));
        return DataResult.success(map);
    }

    @Override
    public DataResult<IntStream> getIntStream(Tag input) {
        if (input instanceof IntArrayTag array) return DataResult.success(IntStream.of(array.getAsIntArray()));
        return DynamicOps.super.getIntStream(input);
    }

    @Override
    public DataResult<LongStream> getLongStream(Tag input) {
        return DynamicOps.super.getLongStream(input);
    }

    public <U> U convertTo(DynamicOps<U> out, Tag tag) {
        if (out == this) {
            @SuppressWarnings("unchecked") U same = (U) tag;
            return same;
        }
        return switch (tag) {
            case CompoundTag c -> {
                Map<String, U> map = new LinkedHashMap<>();
                for (String key : c.keySet()) map.put(key, convertTo(out, c.get(key)));
                yield out.createMap(map);
            }
            case ListTag l -> out.createList(l.stream().map(t -> convertTo(out, t)));
            case IntArrayTag a -> out.createIntList(IntStream.of(a.getAsIntArray()));
            case ByteArrayTag a -> {
                byte[] bytes = a.getAsByteArray();
                yield out.createList(IntStream.range(0, bytes.length).mapToObj(i -> out.createByte(bytes[i])));
            }
            case StringTag s -> out.createString(s.value());
            case ByteTag b -> out.createByte(b.value());
            // A short goes through createNumeric here, where the game calls createShort; with
            // another ops this can give a number type other than a short.
            case ShortTag s -> out.createNumeric(s.value());
            case IntTag i -> out.createInt(i.value());
            case LongTag l -> out.createLong(l.value());
            case FloatTag f -> out.createFloat(f.value());
            case DoubleTag d -> out.createDouble(d.value());
            default -> out.empty();
        };
    }

    public <U> Tag convertFrom(DynamicOps<U> in, U input) {
        if (in == this) return (Tag) input;
        Optional<Map<String, U>> map = in.getMap(input).result();
        if (map.isPresent()) {
            CompoundTag tag = new CompoundTag();
            map.get().forEach((key, value) -> tag.put(key, convertFrom(in, value)));
            return tag;
        }
        Optional<String> text = in.getStringValue(input).result();
        if (text.isPresent()) return StringTag.valueOf(text.get());
        Optional<Number> number = in.getNumberValue(input).result();
        if (number.isPresent()) {
            Number n = number.get();
            if (n instanceof Byte b) return ByteTag.valueOf(b);
            if (n instanceof Short s) return ShortTag.valueOf(s);
            if (n instanceof Integer i) return IntTag.valueOf(i);
            if (n instanceof Long l) return LongTag.valueOf(l);
            if (n instanceof Float f) return FloatTag.valueOf(f);
            double d = n.doubleValue();
            return d == Math.rint(d) && Math.abs(d) <= Integer.MAX_VALUE ? IntTag.valueOf((int) d) : DoubleTag.valueOf(d);
        }
        Optional<Stream<U>> list = in.getStream(input).result();
        if (list.isPresent()) {
            ListTag tag = new ListTag();
            list.get().forEach(value -> tag.add(convertFrom(in, value)));
            return tag;
        }
        return new CompoundTag();
    }
}

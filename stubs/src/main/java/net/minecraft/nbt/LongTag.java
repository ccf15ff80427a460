// Stand-in for Minecraft's net.minecraft.nbt.LongTag: an NBT long.
package net.minecraft.nbt;

public record LongTag(long value) implements NumericTag {
    public static LongTag valueOf(long value) {
        return new LongTag(value);
    }

    public long longValue() {
        return value;
    }

    @Override
    public Number box() {
        return value;
    }

    @Override
    public LongTag copy() {
        return this;
    }
}

// Stand-in for Minecraft's net.minecraft.nbt.NumericTag: an NBT number read as any primitive type.
package net.minecraft.nbt;

public interface NumericTag extends Tag {
    Number box();

    default byte getAsByte() {
        return box().byteValue();
    }

    default short getAsShort() {
        return box().shortValue();
    }

    default int getAsInt() {
        return box().intValue();
    }

    default long getAsLong() {
        return box().longValue();
    }

    default float getAsFloat() {
        return box().floatValue();
    }

    default double getAsDouble() {
        return box().doubleValue();
    }
}

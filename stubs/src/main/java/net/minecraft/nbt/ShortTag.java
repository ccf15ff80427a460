// Stand-in for Minecraft's net.minecraft.nbt.ShortTag: an NBT short.
package net.minecraft.nbt;

public record ShortTag(short value) implements NumericTag {
    /**
     * Always allocates here, while Minecraft hands out cached instances for small values.
     */
    public static ShortTag valueOf(short value) {
        return new ShortTag(value);
    }

    @Override
    public Number box() {
        return value;
    }

    @Override
    public ShortTag copy() {
        return this;
    }
}

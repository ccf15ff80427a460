// Stand-in for Minecraft's net.minecraft.util.ExtraCodecs: range-checked number codecs.
package net.minecraft.util;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

public final class ExtraCodecs {
    public static final Codec<Integer> NON_NEGATIVE_INT = intRange(0, Integer.MAX_VALUE);
    public static final Codec<Integer> POSITIVE_INT = intRange(1, Integer.MAX_VALUE);
    public static final Codec<Float> POSITIVE_FLOAT = Codec.FLOAT.validate(value -> value > 0.0F
            ? DataResult.success(value) : DataResult.error(() -> "Value must be positive: " + value));
    /**
     * Reads only an int; Minecraft's codec also accepts an [r, g, b] float list.
     */
    public static final Codec<Integer> RGB_COLOR_CODEC = Codec.INT.xmap(rgb -> rgb & 0xFFFFFF, rgb -> rgb & 0xFFFFFF);

    public static Codec<Integer> intRange(int min, int max) {
        return Codec.INT.validate(value -> value >= min && value <= max
                ? DataResult.success(value) : DataResult.error(() -> "Value " + value + " outside of range [" + min + ":" + max + "]"));
    }
}

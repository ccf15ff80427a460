// Stand-in for Minecraft's net.minecraft.util.valueproviders.IntProvider: yields an int, fixed or random.
package net.minecraft.util.valueproviders;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.util.RandomSource;

public abstract class IntProvider {
    private static final Codec<IntProvider> UNIFORM = RecordCodecBuilder.create(instance -> instance.group(
            Codec.INT.fieldOf("min_inclusive").forGetter(IntProvider::getMinValue),
            Codec.INT.fieldOf("max_inclusive").forGetter(IntProvider::getMaxValue)
    ).apply(instance, UniformInt::of));
    public static final Codec<IntProvider> CODEC = Codec.either(Codec.INT, UNIFORM).xmap(
            either -> either.map(UniformInt::constant, provider -> provider),
            provider -> provider.getMinValue() == provider.getMaxValue()
                    ? com.mojang.datafixers.util.Either.left(provider.getMinValue())
                    : com.mojang.datafixers.util.Either.right(provider));

    public static Codec<IntProvider> codec(int min, int max) {
        return CODEC.validate(provider -> provider.getMinValue() >= min && provider.getMaxValue() <= max
                ? DataResult.success(provider)
                : DataResult.error(() -> "Value provider too low or high: [" + min + "-" + max + "]"));
    }

    public abstract int sample(RandomSource random);

    public abstract int getMinValue();

    public abstract int getMaxValue();
}

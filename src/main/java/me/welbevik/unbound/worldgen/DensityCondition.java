/*
 * A material-rule condition that holds where a density function's sample, at the position being
 * evaluated, lies in the closed range [min, max].
 */
package me.welbevik.unbound.worldgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.material.MaterialRuleContext;
import net.minecraft.world.level.levelgen.material.MaterialRules;
import net.minecraft.world.level.levelgen.material.condition.ConditionEvaluator;
import net.minecraft.world.level.levelgen.material.condition.MaterialCondition;

public record DensityCondition(DensityFunction function, float min, float max) implements MaterialCondition {
    public static final MapCodec<DensityCondition> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            DensityFunction.CODEC.fieldOf("function").forGetter(DensityCondition::function),
            Codec.FLOAT.fieldOf("min").forGetter(DensityCondition::min),
            Codec.FLOAT.fieldOf("max").forGetter(DensityCondition::max)
    ).apply(instance, DensityCondition::new));

    @Override
    public ConditionEvaluator compile(MaterialRuleContext context) {
        // The getter is fetched once per compile; each evaluator call only reads the current
        // sample from it.
        MaterialRules.DensityGetter densitiesInChunk = context.getDensitiesInChunk(function, false);
        return () -> {
            float sample = densitiesInChunk.get();
            // Both bounds are inclusive, so min == max matches only that exact value; min > max
            // never matches, and a NaN sample fails both tests.
            return sample >= min && sample <= max;
        };
    }

    @Override
    public MapCodec<DensityCondition> codec() {
        return CODEC;
    }
}

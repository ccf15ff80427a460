package me.welbevik.unbound.worldgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import me.welbevik.unbound.space.belt.AsteroidField;

import net.minecraft.util.Interval;
import net.minecraft.world.level.levelgen.densityfunction.DensityBuffer;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;
import net.minecraft.world.level.levelgen.densityfunction.DfRewriteRule;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;

/**
 * The space belt as components of a parseable density function: anything
 * that needs a number per block can treat the belt like any other shape.
 */
public record AsteroidsFunction(String output) implements DensityFunction {
    /**
     * Output defaults to "density"; any unrecognised string also compiles to the density sampler.
     */
    public static final MapCodec<AsteroidsFunction> CODEC =
            RecordCodecBuilder.mapCodec(instance -> instance.group(
                    Codec.STRING.optionalFieldOf( "output", "density")
                            .forGetter(AsteroidsFunction::output)
            ).apply(instance, AsteroidsFunction::new));

    @Override
    public DensitySampler compileSampler(CompileContext context) {
        // One seed per world.
        long seed = context.createEndIslandRandom().nextLong();
        AsteroidField field = AsteroidField.forSeed(seed);
        // Cases must stay in step with range(): each sampler's values must lie in its interval.
        return switch (output) {
            case "zone" -> new Zone(field);
            case "core" -> new Material(field, true);
            case "skin" -> new Material(field, false);
            default -> new Density(field);
        };
    }

    @Override
    public Interval range() {
        return switch (output) {
            // Bounds for what each sampler returns; change them together with the samplers.
            case "zone" -> Interval.of(-1.6f, 1.6f);
            case "core" -> Interval.of(0, 8);
            case "skin" -> Interval.of(0, 3);
            default -> Interval.of(-1, 1);
        };
    }

    @Override
    public @Axes int domainAxes() {
        // The zone depends on x and z only.
        return output.equals("zone") ? 5 : 7;
    }

    @Override
    public MapCodec<AsteroidsFunction> codec() {
        return CODEC;
    }

    @Override
    public DensityFunction rewriteChildren(DfRewriteRule rule) {
        // No child functions, so nothing to rewrite.
        return this;
    }

    /**
     * Solid or not right here: the density contract, exactly.
     */
    private record Density(AsteroidField field) implements DensitySampler {
        @Override
        public void sampleVolume(SamplerContext context, DensityBuffer buffer, DensityVolume volume) {
            // Bulk filling is left to the field.
            field.fill(buffer, volume);
        }

        @Override
        public float sampleValue(SamplerContext context, int x, int y, int z) {
            return field.densityAt(x, y, z);
        }
    }

    /**
     * Material as a number: the field's core or skin code at the block.
     */
    private record Material(AsteroidField field, boolean core) implements DensitySampler {
        @Override
        public void sampleVolume(SamplerContext context, DensityBuffer buffer, DensityVolume volume) {
            // No bulk path: every block goes through sampleValue.
            DensitySampler.sampleVolumeNaive(context, buffer, volume, this);
        }

        @Override
        public float sampleValue(SamplerContext context, int x, int y, int z) {
            return core ? (float) field.core(x, y, z) : field.skin(x, y, z);
        }
    }

    /**
     * The per-column zone code: the band boundaries exist in two axes only.
     */
    private record Zone(AsteroidField field) implements DensitySampler {
        @Override
        public void sampleVolume(SamplerContext context, DensityBuffer buffer, DensityVolume volume) {
            // Decode once per column (y = 0), replicate up the column.
            for (int z = 0; z < volume.sizeZ(); z++) {
                final int blockZ = volume.blockZ(z);
                for (int x = 0; x < volume.sizeX(); x++) {
                    // One sample at y = 0 is written to sizeY consecutive buffer cells, which
                    // assumes a column's y cells are contiguous.
                    buffer.setRange(volume.indexUnchecked(x, 0, z), volume.sizeY(), sampleValue(context, volume.blockX(x), 0, blockZ));
                }
            }
        }

        @Override
        public float sampleValue(SamplerContext context, int x, int y, int z) {
            // Sampled at the column center, in x and z only.
            return AsteroidField.zoneCode(field.zone(x + 0.5, z + 0.5));
        }
    }
}

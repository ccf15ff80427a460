package me.welbevik.unbound.worldgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import me.welbevik.unbound.ModCommon;

import net.minecraft.util.ExtraCodecs;
import net.minecraft.util.Interval;
import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.densityfunction.DensityBuffer;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;
import net.minecraft.world.level.levelgen.densityfunction.DfRewriteRule;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;

/**
 * Scattered bowl craters on a cell grid: at most one crater per cell, centred at a random point
 * inside it. Besides the bowl ({@code depth}), a crater can carry a raised rim ring and, when large
 * enough, a center peak. The value only depends on x and z.
 */
public record CratersFunction(int cellSize, float minRadius, float maxRadius, float frequency,
                              float depth, float rim, float peak, String salt) implements DensityFunction {
    /** How far a crater reaches, in multiples of its radius. */
    private static final float REACH = 2.2F;
    /**
     * Craters with at least this radius get a flat floor and may carry a center peak
     * (see {@link Sampler#profile}).
     */
    private static final float FLAT_FLOOR_RADIUS = 12.0F;

    /**
     * Fields decode with these bounds, then validate checks the rules that span fields. Rim, peak
     * and salt may be omitted.
     */
    public static final MapCodec<CratersFunction> CODEC = RecordCodecBuilder.<CratersFunction>mapCodec(instance -> instance.group(
            ExtraCodecs.POSITIVE_INT.fieldOf("cell_size").forGetter(CratersFunction::cellSize),
            ExtraCodecs.POSITIVE_FLOAT.fieldOf("min_radius").forGetter(CratersFunction::minRadius),
            ExtraCodecs.POSITIVE_FLOAT.fieldOf("max_radius").forGetter(CratersFunction::maxRadius),
            Codec.floatRange(0.0F, 1.0F).fieldOf("frequency").forGetter(CratersFunction::frequency),
            Codec.floatRange(-4.0F, 4.0F).fieldOf("depth").forGetter(CratersFunction::depth),
            Codec.floatRange(0.0F, 4.0F).optionalFieldOf("rim", 0.0F).forGetter(CratersFunction::rim),
            Codec.floatRange(0.0F, 4.0F).optionalFieldOf("peak", 0.0F).forGetter(CratersFunction::peak),
            Codec.STRING.optionalFieldOf("salt", "craters").forGetter(CratersFunction::salt)
    ).apply(instance, CratersFunction::new)).validate(CratersFunction::validate);

    /**
     * Rejects layouts the sampler cannot cover. A crater wider than REACH * radius could spill
     * past the neighbor cells that sampleValue scans.
     */
    private static DataResult<CratersFunction> validate(CratersFunction craters) {
        if (craters.minRadius > craters.maxRadius) {
            return DataResult.error(() -> "min_radius cannot be greater than max_radius");
        }
        // Keeps every crater's reach within one cell, so the 3x3 neighbor scan sees all of them.
        if (craters.maxRadius * REACH > craters.cellSize) {
            // The 2.2 in this message is REACH.
            return DataResult.error(() -> "max_radius must not exceed cell_size / 2.2");
        }
        return DataResult.success(craters);
    }

    @Override
    public DensitySampler compileSampler(CompileContext context) {
        // Functions with the same salt share one crater layout, and a different salt reseeds it.
        long seed = context.createRandom(ModCommon.id("craters/" + salt.hashCode())).nextLong();
        return new Sampler(this, seed);
    }

    @Override
    public Interval range() {
        // For one crater, the bowl sinks at most radius * depth, and rim, peak and a negative
        // depth raise it at most radius times their sum. At most four bowls overlap at a point and
        // at most nine craters reach it, so the loss is taken four times and the gain nine times.
        // Example: max_radius 10 and depth 1 give a loss of -40.
        float loss = -maxRadius * Math.max(depth, 0.0F) * 4.0F;
        float gain = maxRadius * (rim + peak + Math.max(-depth, 0.0F)) * 9.0F;
        return Interval.of(Math.min(loss, 0.0F), Math.max(gain, 0.0F));
    }

    @Override
    public @Axes int domainAxes() {
        // This is the same axes value as the other samplers here that ignore y.
        return 5;
    }

    @Override
    public MapCodec<CratersFunction> codec() {
        return CODEC;
    }

    @Override
    public DensityFunction rewriteChildren(DfRewriteRule rule) {
        // There are no child functions, so there is nothing to rewrite.
        return this;
    }

    private record Sampler(CratersFunction craters, long seed) implements DensitySampler {
        @Override
        public void sampleVolume(SamplerContext context, DensityBuffer mutable, DensityVolume volume) {
            // The value ignores y, so each column is sampled once at y 0 and copied down its whole
            // height.
            for (int zIndex = 0; zIndex < volume.sizeZ(); zIndex++) {
                int z = volume.blockZ(zIndex);
                for (int xIndex = 0; xIndex < volume.sizeX(); xIndex++) {
                    float value = sampleValue(context, volume.blockX(xIndex), 0, z);
                    mutable.setRange(volume.indexUnchecked(xIndex, 0, zIndex), volume.sizeY(), value);
                }
            }
        }

        @Override
        public float sampleValue(SamplerContext context, int x, int y, int z) {
            int cellSize = craters.cellSize;
            // floorDiv keeps negative coordinates in the right cell. With cell size 16, x -1 falls
            // in cell -1, not cell 0.
            int cellX = Math.floorDiv(x, cellSize);
            int cellZ = Math.floorDiv(z, cellSize);

            float sum = 0.0F;
            // This 3x3 scan is enough only because validate keeps every reach within one cell.
            // Overlapping craters add together.
            for (int dz = -1; dz <= 1; dz++) {
                for (int dx = -1; dx <= 1; dx++) {
                    sum += craterAt(cellX + dx, cellZ + dz, x, z);
                }
            }
            return sum;
        }

        private float craterAt(int cellX, int cellZ, int x, int z) {
            // Hash draws: spawn, center x, center z, radius.
            long hash = Hashing.mix(this.seed, cellX, cellZ);
            // Since unit is below 1, a frequency of 1 spawns a crater in every cell and 0 spawns
            // none.
            if (unit(hash) >= craters.frequency) {
                return 0.0F;
            }

            hash = Hashing.mix(hash, 1, 0);
            // The center lies anywhere in [cellX, cellX + 1) * cellSize.
            float centerX = (cellX + unit(hash)) * craters.cellSize;
            hash = Hashing.mix(hash, 2, 0);
            float centerZ = (cellZ + unit(hash)) * craters.cellSize;
            hash = Hashing.mix(hash, 3, 0);
            // Squared: small craters dominate.
            float radius = Mth.lerp(Mth.square(unit(hash)), craters.minRadius, craters.maxRadius);

            // This is measured from the block center in radii: 1 is the bowl edge and REACH is the
            // outer limit.
            float distance = Mth.length(x + 0.5F - centerX, z + 0.5F - centerZ) / radius;
            if (distance >= REACH) {
                return 0.0F;
            }
            return profile(distance, radius);
        }

        private float profile(float distance, float radius) {
            // Rim height scales with the crater radius.
            float rim = radius * craters.rim;
            if (distance >= 1.0F) {
                // Outside the bowl: a ring falling off cubically to zero at REACH.
                float fall = 1.0F - (distance - 1.0F) / (REACH - 1.0F);
                return rim * fall * fall * fall;
            }
            // shape is 1 at the center and 0 at the edge.
            float shape = 1.0F - distance * distance;
            if (radius >= FLAT_FLOOR_RADIUS) {
                // Large craters: lift the bowl into a flat floor.
                shape = Math.min(1.0F, shape * 1.8F);
            }
            // Bowl plus the rim term rising toward the crater edge.
            float value = -radius * craters.depth * shape + rim * Mth.square(distance * distance * distance);
            if (radius >= FLAT_FLOOR_RADIUS && craters.peak > 0.0F) {
                // Center peak: a narrow Gaussian bump at the floor center.
                float peakWidth = 0.2F;
                float radial = distance / peakWidth;
                value += radius * craters.peak * (float) Math.exp(-radial * radial);
            }
            return value;
        }

        private static float unit(long hash) {
            // The top 24 bits scaled by 2^-24 give a value in [0, 1) that never reaches 1.
            return (hash >>> 40) * 5.9604645E-8F; // 2^-24
        }
    }
}

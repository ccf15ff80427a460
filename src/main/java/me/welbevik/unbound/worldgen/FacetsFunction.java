/*
 * Produces a terrain height offset from a jittered square lattice, or in edge mode a
 * distance-to-border value. compileSampler hashes the salt into a seed and hands it to a Sampler.
 * sampleValue optionally warps the block centre, then scans the 3×3 cells around it. It keeps the
 * nearest and second-nearest cell points and evaluates the plane of the nearest. The value ignores
 * y, so sampleVolume computes it once per column and fills the whole column.
 */
package me.welbevik.unbound.worldgen;

import com.mojang.serialization.Codec;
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
 * Piecewise-flat terrain offset built on a jittered square-cell lattice. Each column takes the
 * random plane of its nearest cell point: a base height in {@code [-relief, relief]} plus a slope
 * of up to {@code tilt} in a random direction. Sample positions can optionally be domain-warped.
 *
 * <p>Two modes: {@code "height"} returns the offset, {@code "edge"} returns half the gap between
 * the nearest and second-nearest cell point distances, clamped to {@code [0, 16]}.
 */
public record FacetsFunction(int cellSize, float relief, float tilt, String salt,
        float warp, float warpSize, String output) implements DensityFunction {
    /**
     * Caps the edge output and is also the upper end of range() in edge mode.
     */
    private static final float EDGE_REACH = 16.0F;

    /**
     * cell_size must be positive, so the divisions by size in sampleValue never divide by zero. A
     * warp_size of 0 is not a real size: it selects the half-cell fallback.
     */
    public static final MapCodec<FacetsFunction> CODEC = RecordCodecBuilder.mapCodec(instance ->
        instance.group(
                ExtraCodecs.POSITIVE_INT.fieldOf("cell_size").forGetter(FacetsFunction::cellSize),
                Codec.floatRange(0.0F, 256.0F).fieldOf("relief").forGetter(FacetsFunction::relief),
                Codec.floatRange(0.0F, 8.0F).fieldOf("tilt").forGetter(FacetsFunction::tilt),
                Codec.STRING.optionalFieldOf("salt", "facets").forGetter(FacetsFunction::salt),
                Codec.floatRange(0.0F, 64.0F).optionalFieldOf("warp", 0.0F).forGetter(FacetsFunction::warp),
                Codec.floatRange(0.0F, 512.0F).optionalFieldOf("warp_size", 0.0F).forGetter(FacetsFunction::warpSize),
                Codec.STRING.optionalFieldOf("output", "height").forGetter(FacetsFunction::output)
        ).apply(instance, FacetsFunction::new));

    @Override
    public DensitySampler compileSampler(CompileContext context) {
        // The seed depends only on the context and the salt's hash, so two functions with the same
        // salt share one lattice.
        long seed = context.createRandom(ModCommon.id("facets/" + salt.hashCode())).nextLong();
        // The mode string is resolved to a boolean once here, so no string comparison runs per
        // block.
        return new Sampler(this, seed, output.equals("edge"));
    }

    @Override
    public Interval range() {
        if (output.equals("edge")) {
            return Interval.of(0.0F, EDGE_REACH);
        }
        // Example: cellSize 16, relief 32, tilt 1, warp 0 gives high = 32 + 1 × 24 = 56.
        float high = relief + tilt * (cellSize * 1.5F + warp);
        return Interval.of(-high, high);
    }

    @Override
    public @DensityFunction.Axes int domainAxes() {
        return 5;
    }

    @Override
    public MapCodec<FacetsFunction> codec() {
        return CODEC;
    }

    @Override
    public DensityFunction rewriteChildren(DfRewriteRule rule) {
        return this;
    }

    private record Sampler(FacetsFunction facets, long seed, boolean edge) implements DensitySampler {
        @Override
        public void sampleVolume(SamplerContext context, DensityBuffer buffer, DensityVolume volume) {
            // Only y = 0 is sampled. The result is copied into all sizeY entries starting at the
            // column's y = 0 index, which relies on each column's Y entries being contiguous.
            for (int blockZ = 0; blockZ < volume.sizeZ(); blockZ++) {
                int z = volume.blockZ(blockZ);

                for (int blockX = 0; blockX < volume.sizeX(); blockX++) {
                    buffer.setRange(volume.indexUnchecked(blockX, 0, blockZ), volume.sizeY(),
                            sampleValue(context, volume.blockX(blockX), 0, z));
                }
            }
        }

        @Override
        public float sampleValue(SamplerContext context, int x, int y, int z) {
            // Samples the block centre, not its corner.
            float px = x + 0.5F;
            float pz = z + 0.5F;

            if (facets.warp > 0.0F) {
                // Example: cellSize 32 with no warp_size gives a scale of 16, so the wobble inputs
                // change by 1 every 16 blocks.
                float scale = facets.warpSize > 0.0F ? facets.warpSize : facets.cellSize * 0.5F;
                float u = px / scale;
                float v = pz / scale;
                // XOR-ing the seed with two different constants gives the x and z offsets separate
                // noise.
                px += facets.warp * Hashing.wobble(u, v, seed ^ 0x5DEECE66DL);
                pz += facets.warp * Hashing.wobble(u, v, seed ^ 0x2545F4914F6CDD1DL);
            }

            int size = facets.cellSize;
            // Mth.floor rounds toward negative infinity, so px = -0.5 with size 16 lands in cell
            // -1, not 0.
            int cellX = Mth.floor(px / size);
            int cellZ = Mth.floor(pz / size);
            float nearest = Float.MAX_VALUE;
            float nextNearest = Float.MAX_VALUE;
            float result = 0.0F;

            for (int dz = -1; dz <= 1; dz++) {
                for (int dx = -1; dx <= 1; dx++) {
                    long cell = Hashing.mix(seed, cellX + dx, cellZ + dz);
                    // The point sits at 0.1 + 0.8 × unit of the way across its cell, which keeps
                    // it away from the cell's borders when unit lies in [0, 1].
                    float oX = (cellX + dx + 0.1F + 0.8F * Hashing.unit(cell)) * size;
                    long c = Hashing.mix(cell, 1, 0);
                    float oZ = (cellZ + dz + 0.1F + 0.8F * Hashing.unit(c)) * size;
                    float ex = px - oX;
                    float ez = pz - oZ;
                    float dist = ex * ex + ez * ez;

                    // A point that is not closer can still be the new second-nearest.
                    if (dist >= nearest) {
                        nextNearest = Math.min(nextNearest, dist);
                        continue;
                    }

                    // The previous nearest is demoted, keeping nearest ≤ nextNearest.
                    nextNearest = nearest;
                    nearest = dist;

                    // Edge mode needs only the two distances, so the plane hashing is skipped.
                    if (edge) {
                        continue;
                    }

                    // plane of the new nearest cell: base height plus a slope in a random direction
                    long h = Hashing.mix(c, 2, 0);
                    // Example: unit 0.75 with relief 32 gives a base of (1.5 − 1) × 32 = 16.
                    result = (Hashing.unit(h) * 2.0F - 1.0F) * facets.relief;
                    long q = Hashing.mix(h, 3, 0);
                    float angle = Hashing.unit(q) * Mth.TWO_PI;
                    float tilt = Hashing.unit(Hashing.mix(q, 4, 0)) * facets.tilt;
                    // The slope is taken along (cos, sin) from the cell point, so the plane equals
                    // its base height exactly at the point.
                    result += (Mth.cos(angle) * ex + Mth.sin(angle) * ez) * tilt;
                }
            }

            if (edge) {
                // Example: squared distances 25 and 49 give (7 − 5) / 2 = 1. Columns on the
                // bisector between two points return 0.
                return Math.min(EDGE_REACH, (Mth.sqrt(nextNearest) - Mth.sqrt(nearest)) * 0.5F);
            }

            return result;
        }
    }
}

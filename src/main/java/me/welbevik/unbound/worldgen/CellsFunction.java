/*
 * Computes cell noise over x and z for density-function configs. compileSampler turns the output
 * string into a mode, draws a seed from the world random and the salt's hash, and hands both to
 * Sampler. For each column, Sampler finds which jittered point in a 5x5 block of cells lies
 * nearest. It then answers from that home point with a hash-derived id, a tilted-plane height, or
 * the scaled distance to the nearest cell boundary. range reports bounds for those answers, and
 * sampleVolume reuses one value per column for every y.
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
 * Cell noise as parseable density components: per cell a height, the
 * distance to the cell's edge, or a cell id.
 *
 * Heights are a tilted plane within each cell: base relief plus a slope
 * in a random direction.
 */
public record CellsFunction(int cellSize, float relief, float tilt, float gap,
                            String output, String salt) implements DensityFunction {
    /**
     * cell_size is required; every other field falls back to the default shown, and relief and
     * tilt are limited to [0, 256] and [0, 8].
     */
    public static final MapCodec<CellsFunction> CODEC =
            RecordCodecBuilder.mapCodec(instance -> instance.group(
                    ExtraCodecs.POSITIVE_INT.fieldOf( "cell_size")
                            .forGetter(CellsFunction::cellSize),
                    Codec.floatRange(0, 256).optionalFieldOf( "relief", 0f)
                            .forGetter(CellsFunction::relief),
                    Codec.floatRange(0, 8).optionalFieldOf( "tilt", 0f)
                            .forGetter(CellsFunction::tilt),
                    ExtraCodecs.POSITIVE_FLOAT.optionalFieldOf( "gap", 1f)
                            .forGetter(CellsFunction::gap),
                    Codec.STRING.optionalFieldOf( "output", "height")
                            .forGetter(CellsFunction::output),
                    Codec.STRING.optionalFieldOf( "salt", "cells")
                            .forGetter(CellsFunction::salt)
            ).apply(instance, CellsFunction::new));

    /**
     * Configs with equal salts share a seed and so lay out identical cells; any output other than
     * edge or id, including a misspelling, yields heights.
     */
    @Override
    public DensitySampler compileSampler(CompileContext context) {
        // Seeded from the world seed and the salt.
        long seed = context.createRandom(ModCommon.id("cells/" + salt.hashCode())).nextLong();
        final int out = switch (output) {
            case "edge" -> 1;
            case "id" -> 2;
            default -> 0;
        };
        return new Sampler(this, seed, out);
    }

    @Override
    public Interval range() {
        if (output.equals("edge") || output.equals("id")) return Interval.of(0, 1);
        // The height bound is relief plus tilt times 1.5 cell sizes: relief 10, tilt 0.5 and cell
        // size 16 give 10 + 12 = 22, so the range is [-22, 22].
        float worst = relief + tilt * cellSize * 1.5f;
        return Interval.of(-worst, worst);
    }

    // The field depends on x and z only.
    @Override
    public @Axes int domainAxes() {
        return 5;
    }

    @Override
    public MapCodec<CellsFunction> codec() {
        return CODEC;
    }

    @Override
    public DensityFunction rewriteChildren(DfRewriteRule rule) {
        return this;
    }

    private record Sampler(CellsFunction cells, long seed, int mode) implements DensitySampler {
        // Which of several questions the same domain answers.
        static final int HEIGHT = 0;
        static final int EDGE = 1;
        static final int ID = 2;

        @Override
        public void sampleVolume(SamplerContext context, DensityBuffer buffer, DensityVolume volume) {
            // Sample once per column and fill the whole column with it.
            for (int z = 0; z < volume.sizeZ(); z++) {
                final int wz = volume.blockZ(z);
                for (int x = 0; x < volume.sizeX(); x++) {
                    // setRange writes sizeY values starting at the column's y = 0 index, which
                    // relies on a column's y entries sitting next to each other in the buffer.
                    buffer.setRange(volume.indexUnchecked(x, 0, z), volume.sizeY(), sampleValue(context, volume.blockX(x), 0, wz));
                }
            }
        }

        @Override
        public float sampleValue(SamplerContext context, int x, int y, int z) {
            final int size = cells.cellSize;
            // floorDiv keeps negative coordinates in the right cell: x = -1 with size 16 lands in
            // cell -1, not 0.
            final int cellX = Math.floorDiv(x, size);
            final int cellZ = Math.floorDiv(z, size);
            final float px = x + 0.5f;
            final float pz = z + 0.5f;
            // One point for each of the 5x5 cells around ours.
            final float[] offX = new float[25];
            final float[] offZ = new float[25];
            // Each cell keeps the hash left after deriving its z offset; the id and height answers
            // for the home cell are all derived from it.
            final long[] salts = new long[25];
            int home = 0;
            float bestSq = Float.MAX_VALUE;
            int index = 0;
            for (int dz = -2; dz <= 2; dz++) {
                for (int dx = -2; dx <= 2; dx++) {
                    long h = Hashing.mix(seed, cellX + dx, cellZ + dz);
                    // Jittered inside the cell, kept off its borders.
                    float ox = (cellX + dx + 0.1f + 0.8f * Hashing.unit(h)) * size;
                    h = Hashing.mix(h, 1, 0);
                    float oz = (cellZ + dz + 0.1f + 0.8f * Hashing.unit(h)) * size;
                    offX[index] = ox;
                    offZ[index] = oz;
                    salts[index] = h;
                    float dist = (px - ox) * (px - ox) + (pz - oz) * (pz - oz);
                    if (dist < bestSq) {
                        bestSq = dist;
                        home = index;
                    }
                    index++;
                }
            }
            long pick = salts[home];
            if (mode == ID) return Hashing.unit(Hashing.mix(pick, 9, 0));
            if (mode == HEIGHT) {
                long level = Hashing.mix(pick, 2, 0);
                // base maps the unit value u to (2u - 1) * relief, so u = 0.75 with relief 10
                // gives 5.
                float base = (Hashing.unit(level) * 2 - 1) * cells.relief;
                long direction = Hashing.mix(level, 3, 0);
                // TWO_PI is 2π, so the direction covers a full turn.
                float angle = Hashing.unit(direction) * Mth.TWO_PI;
                float slope = Hashing.unit(Hashing.mix(direction, 4, 0)) * cells.tilt;
                // The slope multiplies the block center's offset from the home point, projected on
                // the chosen direction, so the plane passes through base at the point itself.
                return base
                        + (Mth.cos(angle) * (px - offX[home]) + Mth.sin(angle) * (pz - offZ[home])) * slope;
            }
            // Distance to the nearest bisector between our cell's point and
            // another cell's point.
            float nearest = Float.MAX_VALUE;
            for (int i = 0; i < index; i++) {
                if (i == home) continue;
                float dx = offX[i] - offX[home];
                float dz = offZ[i] - offZ[home];
                float d = Mth.sqrt(dx * dx + dz * dz);
                // Two points almost on top of each other would divide by nearly zero, so such
                // pairs are skipped.
                if (d < 0.001f) continue;
                float cellSq = (px - offX[i]) * (px - offX[i]) + (pz - offZ[i]) * (pz - offZ[i]);
                // (|p - b|² - |p - a|²) / (2|a - b|) is the distance from p to the perpendicular
                // bisector of home point a and neighbour b; it is never negative because a is the
                // nearest point.
                nearest = Math.min(nearest, (cellSq - bestSq) / (2 * d));
            }
            // Scaled by gap and clamped: with gap 4, a boundary 2 blocks away gives 0.5 and
            // anything beyond 4 blocks gives 1; if every pair was skipped, nearest stays at the
            // maximum and the result is 1.
            return Mth.clamp(nearest / cells.gap, 0, 1);
        }
    }
}

/*
 * Scatters up to two hashed streaks per grid cell and, for each column, scans every cell within
 * reach, tests the column against each streak and combines the hits by output mode. compileSampler
 * fixes the seed from the salt, the mode from the output name and the scan radius from the largest
 * possible streak extent; Sampler reads all three on every sample. Each streak attribute comes
 * from a chain of hashes that starts at the cell hash, so a streak's origin, length, angle, bend
 * and strength stay the same from whichever column it is sampled.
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
 * Wavy streaks scattered over a surface. Streaks are seeded on an infinite world-space jittered
 * grid which is visited with reach enough to finish a streak of the maximum possible length, so
 * there are no boundaries.
 *
 * <p>Outputs:
 *
 * <ul>
 *   <li>{@code ridge} (default) — cross-section profile of the covering streak with the lowest
 *       tie-break hash: -trough on its spine, 1 at its crests, 0 at its rim, scaled per streak
 *   <li>{@code band} — strongest linear falloff from any streak's centre line, ends tapered
 *       over one and a half widths
 *   <li>{@code crack} — like {@code band}, with ends tapered over three widths
 * </ul>
 */
public record LineaeFunction(
        int cellSize,
        float frequency,
        float minLength,
        float maxLength,
        float width,
        float wave,
        float share,
        String output,
        String salt)
        implements DensityFunction {
    /**
     * min_length and max_length are each only checked as positive; wave and share are optional,
     * with share defaulting to 1.
     */
    public static final MapCodec<LineaeFunction> CODEC =
            RecordCodecBuilder.mapCodec(
                    i ->
                            i
                                    .group(
                                            ExtraCodecs.POSITIVE_INT.fieldOf("cell_size")
                                                    .forGetter(LineaeFunction::cellSize),
                                            Codec.floatRange(0.0F, 1.0F)
                                                    .fieldOf("frequency")
                                                    .forGetter(LineaeFunction::frequency),
                                            ExtraCodecs.POSITIVE_FLOAT.fieldOf("min_length")
                                                    .forGetter(LineaeFunction::minLength),
                                            ExtraCodecs.POSITIVE_FLOAT.fieldOf("max_length")
                                                    .forGetter(LineaeFunction::maxLength),
                                            ExtraCodecs.POSITIVE_FLOAT.fieldOf("width")
                                                    .forGetter(LineaeFunction::width),
                                            Codec.floatRange(0.0F, 512.0F)
                                                    .optionalFieldOf("wave", 0.0F)
                                                    .forGetter(LineaeFunction::wave),
                                            Codec.floatRange(0.0F, 1.0F)
                                                    .optionalFieldOf("share", 1.0F)
                                                    .forGetter(LineaeFunction::share),
                                            Codec.STRING.optionalFieldOf("output", "ridge")
                                                    .forGetter(LineaeFunction::output),
                                            Codec.STRING.optionalFieldOf("salt", "lineae")
                                                    .forGetter(LineaeFunction::salt))
                                    .apply(i, LineaeFunction::new));

    /**
     * Depth of the spine dip and the normalized distance of the crest in profile(); TROUGH also
     * sets the lower bound of range().
     */
    private static final float TROUGH = 0.3F;
    private static final float CREST = 0.45F;

    @Override
    public DensitySampler compileSampler(CompileContext context) {
        // The salt's hashCode names the random source, so a different salt moves every streak.
        long seed = context.createRandom(ModCommon.id("lineae/" + salt.hashCode())).nextLong();
        // Unknown output names fall back to ridge.
        int mode =
                switch (output) {
                    case "band" -> Sampler.BAND;
                    case "crack" -> Sampler.CRACK;
                    default -> Sampler.RIDGE;
                };
        // A streak extends at most half its length plus wave plus width from its origin, and the
        // origin lies inside its own cell, so farther cells cannot touch the column; e.g. max
        // length 100, wave 10, width 6 and cell size 32 give ceil(66 / 32) = 3, a 7 by 7 scan.
        int reach = Mth.ceil((maxLength * 0.5F + wave + width) / cellSize);
        return new Sampler(this, seed, mode, reach);
    }

    @Override
    public Interval range() {
        // Covers the ridge profile from -TROUGH to 1; band and crack start at 0 and are capped at
        // 1, so they stay inside it.
        return Interval.of(-TROUGH, 1.0F);
    }

    @Override
    public @Axes int domainAxes() {
        return 5;
    }

    @Override
    public MapCodec<LineaeFunction> codec() {
        return CODEC;
    }

    @Override
    public DensityFunction rewriteChildren(DfRewriteRule rule) {
        return this;
    }

    private record Sampler(LineaeFunction lineae, long seed, int mode, int reach)
            implements DensitySampler {
        static final int RIDGE = 0;
        static final int BAND = 1;
        static final int CRACK = 2;

        @Override
        public void sampleVolume(
                SamplerContext context, DensityBuffer destination, DensityVolume space) {
            // Each column is sampled once at y = 0 and copied down the whole Y run, so the output
            // is flat along height.
            for (int z = 0; z < space.sizeZ(); z++) {
                final int wz = space.blockZ(z);
                for (int x = 0; x < space.sizeX(); x++) {
                    destination.setRange(
                            space.indexUnchecked(x, 0, z),
                            space.sizeY(),
                            sampleValue(context, space.blockX(x), 0, wz));
                }
            }
        }

        @Override
        public float sampleValue(SamplerContext context, int x, int y, int z) {
            // Floor division keeps negative coordinates in the right home cell; e.g. x = -1 with
            // size 32 is cell -1.
            final int size = lineae.cellSize;
            final int ccx = Math.floorDiv(x, size);
            final int ccz = Math.floorDiv(z, size);
            final float px = x + 0.5F;
            final float pz = z + 0.5F;

            // 0 is returned when no streak covers the column; bestTie starts at Float.MAX_VALUE so
            // the first ridge hit replaces it.
            float result = 0.0F;
            float bestTie = Float.MAX_VALUE;

            for (int cz = -reach; cz <= reach; cz++) {
                for (int cx = -reach; cx <= reach; cx++) {
                    // The cell hash uses absolute cell coordinates, so a neighbour yields the same
                    // streaks to every column that scans it.
                    final long cell = Hashing.mix(seed, ccx + cx, ccz + cz);

                    for (int k = 0; k < 2; k++) { // two streaks per cell
                        // Each later attribute hash is mixed from the previous one, so reordering
                        // or inserting a step reshuffles every streak.
                        final long s = Hashing.mix(cell, k, 7);

                        // Keeps the slot only when its hash is below frequency, thinning how many
                        // of the two slots hold a streak.
                        if (Hashing.unit(s) >= lineae.frequency) continue;

                        final long sh = Hashing.mix(s, 1, 0);
                        final float tie = Hashing.unit(sh);

                        // tie serves two roles: streaks with tie at or above share are dropped,
                        // and in ridge mode the lowest tie among covering streaks wins.
                        if (tie >= lineae.share) continue;

                        final long sx = Hashing.mix(sh, 2, 0);
                        // The origin is jittered within its own cell, which the reach computation
                        // relies on.
                        final float originX = (ccx + cx + Hashing.unit(sx)) * size;
                        final long sz = Hashing.mix(sx, 3, 0);
                        final float originZ = (ccz + cz + Hashing.unit(sz)) * size;

                        final long sl = Hashing.mix(sz, 4, 0);
                        final float length = Mth.lerp(Hashing.unit(sl), lineae.minLength, lineae.maxLength);
                        final float half = length * 0.5F;
                        final float rx = px - originX;
                        final float rz = pz - originZ;
                        float reachL = half + lineae.wave + lineae.width;

                        // Cheap circle reject before any trig, using the same extent as reach.
                        if (rx * rx + rz * rz > reachL * reachL) continue;

                        final long sa = Hashing.mix(sl, 5, 0);
                        final float angle = Hashing.unit(sa) * Mth.PI;
                        final float ca = Mth.cos(angle), sn = Mth.sin(angle);

                        final float along = rx * ca + rz * sn; // parallel coordinate
                        // Streaks end flat at ±half along their axis; columns past either end are
                        // skipped, with no rounded cap.
                        if (Math.abs(along) > half) continue;

                        final long sw = Hashing.mix(sa, 6, 0);
                        // The hash mapped through ·2 - 1 and scaled by wave gives a signed bend,
                        // so streaks bow to either side.
                        final float amplitude = (Hashing.unit(sw) * 2.0F - 1.0F) * lineae.wave;
                        final long sp = Hashing.mix(sw, 7, 0);
                        final float cycles = Hashing.unit(sp) < 0.65F ? 1.0F : 2.0F; // one or two bends
                        // The sine argument runs from 0 to π·cycles along the streak, so the spine
                        // returns to the straight axis at both ends; with one cycle, along = 0
                        // gives sin(π/2) = 1, the full amplitude at the middle.
                        final float bend = amplitude * Mth.sin((along / length + 0.5F) * Mth.PI * cycles);
                        final float across = -rx * sn + rz * ca;
                        // Distance from the bent spine in widths; 1 or more lies outside the
                        // streak.
                        final float d = Math.abs(across - bend) / lineae.width;
                        if (d >= 1.0F) continue;

                        // Ends taper over three widths; e.g. width 4 reaches full strength 12
                        // blocks in from an end.
                        final float along01 =
                                Mth.clamp((half - Math.abs(along)) / (lineae.width * 3.0F), 0.0F, 1.0F);

                        if (mode == RIDGE) {
                            // Overlapping streaks do not add: only the covering streak with the
                            // lowest tie sets the value, even if another would be higher.
                            if (tie < bestTie) {
                                bestTie = tie;
                                final long sv = Hashing.mix(sp, 8, 0);
                                // Per-streak strength is 0.55 plus 0.45 times a further hash,
                                // multiplied into the profile and taper.
                                result = profile(d) * along01 * (0.55F + 0.45F * Hashing.unit(sv));
                            }
                        } else {
                            // Band doubles the taper and caps it at 1, so its ends finish within
                            // one and a half widths; crack uses the three-width taper as is.
                            final float cross =
                                    mode == CRACK ? along01 : Math.min(1.0F, along01 * 2.0F);
                            // Linear falloff from 1 on the spine to 0 at the rim, keeping the
                            // strongest streak.
                            result = Math.max(result, (1.0F - d) * cross);
                        }
                    }
                }
            }

            return result;
        }

        /** -TROUGH on the spine, rising to 1 at CREST, falling back to 0 at the rim. */
        private static float profile(float d) {
            // Smoothstep from -TROUGH at d = 0 up to 1 at d = CREST.
            if (d < CREST) {
                final float t = d / CREST;
                return Mth.lerp(t * t * (3.0F - 2.0F * t), -TROUGH, 1.0F);
            }

            // A second smoothstep falls from 1 at CREST to 0 at d = 1; e.g. d = 0.725 gives t =
            // 0.5 and a value of 0.5.
            final float t = (d - CREST) / (1.0F - CREST);
            return 1.0F - t * t * (3.0F - 2.0F * t);
        }
    }
}

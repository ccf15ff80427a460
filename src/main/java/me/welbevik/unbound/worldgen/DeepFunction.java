/*
 * Exposes deep-space terrain as a density function whose result is picked by the output string.
 * "matter" and the default both sample DeepField: the default clamps its density to [-1, 1], while
 * "matter" passes matterAt through unclamped. "zone" turns the named far place at a column into a
 * scalar through zoneCode. compileSampler, range and domainAxes each switch on the same string, so
 * a new output has to be added to all three to keep them consistent.
 */
package me.welbevik.unbound.worldgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import me.welbevik.unbound.space.far.FarPlace;
import me.welbevik.unbound.space.far.FarPlaces;
import me.welbevik.unbound.space.far.FarRoads;
import me.welbevik.unbound.space.far.deep.DeepField;

import net.minecraft.util.Interval;
import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.densityfunction.DensityBuffer;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;
import net.minecraft.world.level.levelgen.densityfunction.DfRewriteRule;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;

public record DeepFunction(String output) implements DensityFunction {
    public static final MapCodec<DeepFunction> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Codec.STRING.optionalFieldOf("output", "density").forGetter(DeepFunction::output)
    ).apply(instance, DeepFunction::new));

    @Override
    public DensitySampler compileSampler(CompileContext context) {
        return switch (output) {
            case "matter" -> new Volume(true);
            case "zone" -> new Zone();
            // Any string other than "matter" or "zone", including the default "density", lands
            // here.
            default -> new Volume(false);
        };
    }

    @Override
    public Interval range() {
        return switch (output) {
            case "matter" -> Interval.of(0.0F, 63.0F);
            // The upper bound 1.6 is the code of place index 8: -1.6 + 0.4 * 8.
            case "zone" -> Interval.of(-1.6F, 1.6F);
            default -> Interval.of(-1.0F, 1.0F);
        };
    }

    @Override
    public @Axes int domainAxes() {
        // The zone reports 5, as CratersFunction does for its x-and-z-only value; the DeepField
        // outputs report 7.
        return output.equals("zone") ? 5 : 7;
    }

    @Override
    public MapCodec<DeepFunction> codec() {
        return CODEC;
    }

    @Override
    public DensityFunction rewriteChildren(DfRewriteRule rule) {
        return this;
    }

    private record Volume(boolean matter) implements DensitySampler {
        @Override
        public void sampleVolume(SamplerContext context, DensityBuffer mutable, DensityVolume volume) {
            DeepField.fill(mutable, volume, matter);
        }

        @Override
        public float sampleValue(SamplerContext context, int x, int y, int z) {
            return matter ? DeepField.matterAt(x, y, z) : Mth.clamp(DeepField.densityAt(x, y, z), -1.0F, 1.0F);
        }
    }

    private record Zone() implements DensitySampler {
        @Override
        public void sampleVolume(SamplerContext context, DensityBuffer mutable, DensityVolume volume) {
            for (int zIndex = 0; zIndex < volume.sizeZ(); zIndex++) {
                // Sample at the block centre, matching the x + 0.5, z + 0.5 that sampleValue uses.
                double z = volume.blockZ(zIndex) + 0.5;
                for (int xIndex = 0; xIndex < volume.sizeX(); xIndex++) {
                    double x = volume.blockX(xIndex) + 0.5;
                    // The zone ignores y, so one lookup fills the whole column: sizeY entries
                    // starting from the column's y = 0 index.
                    mutable.setRange(volume.indexUnchecked(xIndex, 0, zIndex), volume.sizeY(),
                            DeepFunction.zoneCode(x, z));
                }
            }
        }

        @Override
        public float sampleValue(SamplerContext context, int x, int y, int z) {
            return DeepFunction.zoneCode(x + 0.5, z + 0.5);
        }
    }

    /**
     * The deep-space zone as a scalar: -1.6 where there is no named place, otherwise
     * -1.6 + 0.4 * place index.
     */
    public static float zoneCode(double x, double z) {
        // Example: a place with index 3 gives -1.6 + 1.2 = -0.4.
        FarPlace place = FarPlaces.at(FarRoads.DEEP, x, z);
        return place == null ? -1.6F : -1.6F + 0.4F * place.index();
    }
}

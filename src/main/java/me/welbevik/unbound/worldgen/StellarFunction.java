/*
 * Exposes the star field to terrain generation as one of three outputs picked by the output
 * string. Compiling picks a sampler: Zone writes a column's star-place code, looked up through
 * StarPlaces, down the whole column, while Volume hands the volume to StarField for density or
 * matter. The ranges reported match what each sampler produces, and the zone output declares fewer
 * axes because it ignores height.
 */
package me.welbevik.unbound.worldgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import me.welbevik.unbound.space.stellar.StarField;
import me.welbevik.unbound.space.stellar.StarPlaces;

import net.minecraft.util.Interval;
import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.densityfunction.DensityBuffer;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;
import net.minecraft.world.level.levelgen.densityfunction.DfRewriteRule;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;

/** The stellar field as a density function. Three outputs: {@code zone} the star place's code, {@code density} the field density, {@code matter} the field matter, written straight into
 * the buffer. */
public record StellarFunction(String output) implements DensityFunction {
  /**
   * The output field may be left out and then defaults to density.
   */
  public static final MapCodec<StellarFunction> CODEC = RecordCodecBuilder.mapCodec(
      instance -> instance.group(Codec.STRING.optionalFieldOf("output", "density").forGetter(StellarFunction::output)).apply(instance, StellarFunction::new));

  @Override
  public DensitySampler compileSampler(final CompileContext context) {
    // Any string other than zone or matter compiles to the density sampler.
    return switch (output) {
      case "zone" -> new Zone();
      case "matter" -> new Volume(true);
      default -> new Volume(false);
    };
  }

  @Override
  public Interval range() {
    return switch (output) {
      // The zone range -1.6..1.6 covers the no-place code and place indices up to 8, since -1.6 +
      // 0.4 * 8 = 1.6.
      case "zone" -> Interval.of(-1.6F, 1.6F);
      case "matter" -> Interval.of(0.0F, 63.0F);
      default -> Interval.of(-1.0F, 1.0F);
    };
  }

  @Override
  @DensityFunction.Axes
  public int domainAxes() {
    // The zone only depends on the column.
    return output.equals("zone") ? 5 : 7;
  }

  @Override
  public MapCodec<StellarFunction> codec() {
    return CODEC;
  }

  /**
   * There are no child functions to rewrite, so the function returns itself.
   */
  @Override
  public DensityFunction rewriteChildren(final DfRewriteRule rule) {
    return this;
  }

  /** The zone code of one column: -1.6 outside any star place, otherwise stepped up by 0.4 per place index. */
  public static float zoneCode(final double x, final double z) {
    // Example: a place with index 3 gives -1.6 + 1.2 = -0.4; no place gives -1.6.
    final var place = StarPlaces.at(x, z);
    return place == null ? -1.6F : -1.6F + 0.4F * place.index();
  }

  private record Zone() implements DensitySampler {
    @Override
    public void sampleVolume(final SamplerContext context, final DensityBuffer buffer, final DensityVolume volume) {
      // Each column's code is computed once and written over sizeY consecutive entries from the y
      // = 0 index, which relies on a column's y entries sitting next to each other in the buffer.
      for (int z = 0; z < volume.sizeZ(); ++z) {
        final int blockZ = volume.blockZ(z);
        for (int x = 0; x < volume.sizeX(); ++x) {
          buffer.setRange(volume.indexUnchecked(x, 0, z), volume.sizeY(), StellarFunction.zoneCode(volume.blockX(x) + 0.5, blockZ + 0.5));
        }
      }
    }

    @Override
    public float sampleValue(final SamplerContext context, final int x, final int y, final int z) {
      // Sampling at the block center (+0.5) matches the volume path, so both paths agree.
      return StellarFunction.zoneCode(x + 0.5, z + 0.5);
    }
  }

  private record Volume(boolean matter) implements DensitySampler {
    @Override
    public void sampleVolume(final SamplerContext context, final DensityBuffer buffer, final DensityVolume volume) {
      // StarField fills the whole volume itself, writing matter or density according to the flag.
      StarField.fill(buffer, volume, matter);
    }

    @Override
    public float sampleValue(final SamplerContext context, final int x, final int y, final int z) {
      // Density is clamped to -1..1 to stay within range(); matter is returned as is.
      return matter ? StarField.matterAt(x, y, z) : Mth.clamp(StarField.densityAt(x, y, z), -1.0F, 1.0F);
    }
  }
}

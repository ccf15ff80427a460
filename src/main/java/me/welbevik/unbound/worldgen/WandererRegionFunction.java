/*
 * Splits the world into bands along x and gives each band one of four looks, served as a density
 * that depends only on the column. A coordinate maps to a region index, the index maps to a look
 * through a shifted lookup, and the sampler writes that look down every column.
 */
package me.welbevik.unbound.worldgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.util.Interval;
import net.minecraft.world.level.levelgen.densityfunction.DensityBuffer;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;
import net.minecraft.world.level.levelgen.densityfunction.DfRewriteRule;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;

/** The look of the wandering tower's region as a density function. Regions are {@link #STRIDE} blocks wide along x and centred on multiples of it. */
public record WandererRegionFunction(String output) implements DensityFunction {
  /**
   * The stride is one region's width in blocks.
   */
  public static final int STRIDE = 16384;

  /**
   * Permutation of the four looks, indexed by the shifted region number.
   */
  private static final int[] ORDER = {0, 2, 1, 3};

  public static final MapCodec<WandererRegionFunction> CODEC = RecordCodecBuilder.mapCodec(
      i -> i.group(Codec.STRING.optionalFieldOf("output", "look").forGetter(WandererRegionFunction::output)).apply(i, WandererRegionFunction::new));

  /**
   * Adding half a stride before dividing centres regions on multiples of STRIDE. For example
   * 8191.9 gives region 0, 8192 gives 1, and -8193 gives -1. The arithmetic is done in long.
   */
  public static long region(final double coordinate) {
    return Math.floorDiv((long) Math.floor(coordinate) + STRIDE / 2L, STRIDE);
  }

  /** A region's center. */
  public static double center(final long region) {
    // Example: region -2 has its center at -32768.
    return region * (double) STRIDE;
  }

  public static int look(final long region) {
    // Adding floorDiv(region, 4) shifts the pattern per group of four regions. Regions 0..3 give
    // looks 0, 2, 1, 3, regions 4..7 give 2, 1, 3, 0, and region -1 gives look 1.
    return ORDER[(int) Math.floorMod(region + Math.floorDiv(region, 4L), 4L)];
  }

  @Override
  public DensitySampler compileSampler(final CompileContext context) {
    return new Sampler();
  }

  @Override
  public Interval range() {
    // The range 0..3 spans the values in ORDER.
    return Interval.of(0.0F, 3.0F);
  }

  @Override
  @DensityFunction.Axes
  public int domainAxes() {
    return 5;  // The look depends only on the column.
  }

  @Override
  public MapCodec<WandererRegionFunction> codec() {
    return CODEC;
  }

  @Override
  public DensityFunction rewriteChildren(final DfRewriteRule rule) {
    // There are no children, so rewriting returns this function unchanged.
    return this;
  }

  private record Sampler() implements DensitySampler {
    @Override
    public void sampleVolume(final SamplerContext context, final DensityBuffer buffer, final DensityVolume volume) {
      for (int z = 0; z < volume.sizeZ(); ++z) {
        for (int x = 0; x < volume.sizeX(); ++x) {
          // One value per column, taken at y 0 and copied over the column's sizeY consecutive
          // entries.
          buffer
              .setRange(volume.indexUnchecked(x, 0, z), volume.sizeY(), this.sampleValue(context, volume.blockX(x), 0, volume.blockZ(z)));
        }
      }
    }

    @Override
    public float sampleValue(final SamplerContext context, final int x, final int y, final int z) {
      // Only x decides the region, so every z along a band shares a look.
      return WandererRegionFunction.look(WandererRegionFunction.region(x));
    }
  }
}

/*
 * Maps each column's horizontal position onto a hexagonal grid and returns one value per column: a
 * terrace height, a well flag, a cell hash, or the distance to the cell border. compileSampler
 * turns the salt into a seed and the output name into a mode number, and the Sampler uses both on
 * every sample. Positions may first be displaced by a hashed wobble. They are then converted to
 * axial hex coordinates and rounded to a cell, and that cell is hashed into an id from which the
 * well choice, the level and the cell value are all drawn.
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
 * Hexagonal terraces: each cell of a hex grid is either a well sunk to {@code -depth} (with
 * probability {@code wells}) or a plateau at one of {@code levels} heights spaced by {@code step}.
 * Cell borders are raised by {@code wall}.
 *
 * <p>Outputs: {@code height} (default, surface height), {@code well} (+1 in wells, -1 elsewhere),
 * {@code cell} (per-cell hash in [0,1)), {@code edge} (distance to the cell border in blocks,
 * capped at 16).
 */
public record HoneycombFunction(float radius, int levels, float step, float wells, float depth, float wall,
                                String output, String salt, float warp, float warpSize) implements DensityFunction {
  /**
   * Sets the hex centre spacing and the inner radius; a hex of circumradius radius is
   * radius·SQRT_3 wide across its flat sides.
   */
  private static final float SQRT_3 = 1.7320508F;
  /**
   * Border band width in blocks: samples closer than this to the cell edge get the wall height.
   */
  private static final float WALL_WIDTH = 2.2F;
  /**
   * Cap on the edge output, matching the upper bound that range() reports for it.
   */
  private static final float EDGE_REACH = 16.0F;

  /**
   * Wall, output, salt, warp and warp_size are optional; each float is restricted to the listed
   * interval at decode time.
   */
  public static final MapCodec<HoneycombFunction> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
      ExtraCodecs.POSITIVE_FLOAT.fieldOf("radius").forGetter(HoneycombFunction::radius),
      ExtraCodecs.POSITIVE_INT.fieldOf("levels").forGetter(HoneycombFunction::levels),
      Codec.floatRange(0.0F, 64.0F).fieldOf("step").forGetter(HoneycombFunction::step),
      Codec.floatRange(0.0F, 1.0F).fieldOf("wells").forGetter(HoneycombFunction::wells),
      Codec.floatRange(0.0F, 256.0F).fieldOf("depth").forGetter(HoneycombFunction::depth),
      Codec.floatRange(0.0F, 16.0F).optionalFieldOf("wall", 0.0F).forGetter(HoneycombFunction::wall),
      Codec.STRING.optionalFieldOf("output", "height").forGetter(HoneycombFunction::output),
      Codec.STRING.optionalFieldOf("salt", "honeycomb").forGetter(HoneycombFunction::salt),
      Codec.floatRange(0.0F, 32.0F).optionalFieldOf("warp", 0.0F).forGetter(HoneycombFunction::warp),
      Codec.floatRange(0.0F, 256.0F).optionalFieldOf("warp_size", 0.0F).forGetter(HoneycombFunction::warpSize)
  ).apply(i, HoneycombFunction::new));

  @Override
  public DensitySampler compileSampler(CompileContext context) {
    // The salt's hashCode names the random source, so different salts give unrelated layouts and
    // equal salts repeat one.
    long seed = context.createRandom(ModCommon.id("honeycomb/" + salt.hashCode())).nextLong();
    // Any other output string, including a misspelling, falls back to height (mode 0), as range()
    // does.
    int mode = switch (output) {
      case "well" -> 1;
      case "cell" -> 2;
      case "edge" -> 3;
      default -> 0;
    };
    return new Sampler(this, seed, mode);
  }

  @Override
  public Interval range() {
    return switch (output) {
      case "well" -> Interval.of(-1.0F, 1.0F);
      case "cell" -> Interval.of(0.0F, 1.0F);
      case "edge" -> Interval.of(0.0F, EDGE_REACH);
      // Height runs from the well floor at -depth; plateaus stop at (levels - 1)·step, so the top
      // bound sits one step above the highest level plus wall.
      default -> Interval.of(-depth, levels * step + wall);
    };
  }

  @Override
  public @Axes int domainAxes() {
    return 5;
  }

  @Override
  public MapCodec<HoneycombFunction> codec() {
    return CODEC;
  }

  @Override
  public DensityFunction rewriteChildren(DfRewriteRule rule) {
    return this;
  }

  private record Sampler(HoneycombFunction comb, long seed, int mode) implements DensitySampler {

    @Override
    public void sampleVolume(SamplerContext context, DensityBuffer destination, DensityVolume space) {
      // Each column is sampled once at y = 0 and copied over all sizeY entries from its y = 0
      // index, so the output never varies with height.
      for (int z = 0; z < space.sizeZ(); z++) {
        int wz = space.blockZ(z);
        for (int x = 0; x < space.sizeX(); x++) {
          destination.setRange(space.indexUnchecked(x, 0, z), space.sizeY(), sampleValue(context, space.blockX(x), 0, wz));
        }
      }
    }

    @Override
    public float sampleValue(SamplerContext context, int x, int y, int z) {
      // The half-block offset samples the block centre, so a block on a border is assigned by its
      // middle.
      float wx = x + 0.5F;
      float wz = z + 0.5F;
      if (comb.warp > 0.0F) {
        // A warp_size of 0 makes the wobble pattern scale with the cell radius.
        float scale = comb.warpSize > 0.0F ? comb.warpSize : comb.radius;
        float u = wx / scale;
        float v = wz / scale;
        // Two different seed xors give the x and z displacements separate patterns, each scaled by
        // warp blocks.
        wx += comb.warp * Hashing.wobble(u, v, seed ^ 0x5DEECE66DL);
        wz += comb.warp * Hashing.wobble(u, v, seed ^ 0x2545F4914F6CDD1DL);
      }

      // Fractional axial coordinates using the sqrt(3)/3 and 2/3 factors; s completes the triple
      // so that q + r + s = 0.
      float qf = (0.57735026F * wx - wz / 3.0F) / comb.radius;
      float rf = 2.0F / 3.0F * wz / comb.radius;
      float sf = -qf - rf;
      // Rounding each coordinate alone can break the sum; e.g. 0.4, 0.4, -0.8 rounds to 0, 0, -1
      // with drifts 0.4, 0.4, 0.2, so r is reset to 1, giving cell (0, 1).
      int q = Math.round(qf);
      int r = Math.round(rf);
      int s = Math.round(sf);
      float dq = Math.abs(q - qf);
      float dr = Math.abs(r - rf);
      float ds = Math.abs(s - sf);
      // Snap the largest drift back onto the lattice (s = -q - r).
      if (dq > dr && dq > ds) {
        q = -r - s;
      } else if (dr > ds) {
        r = -q - s;
      }

      // The id depends only on the seed and the rounded cell, so every column of one cell shares
      // its well, level and cell value.
      long id = Hashing.mix(seed, q, r);

      if (mode == 2) {
        // Mixed with a fixed extra key so the cell output is a different number from the one used
        // for the well test.
        return Hashing.unit(Hashing.mix(id, 7, 0));
      }

      boolean well = Hashing.unit(id) < comb.wells;
      if (mode == 1) {
        return well ? 1.0F : -1.0F;
      }
      // Plateau level is floor(hash·levels)·step; e.g. levels 4, step 8 and hash 0.6 give
      // floor(2.4)·8 = 16.
      float level = well ? -comb.depth : Mth.floor(Hashing.unit(Hashing.mix(id, 1, 0)) * comb.levels) * comb.step;

      // Converts the axial cell back to its world-space centre, inverting the conversion above.
      float cx = comb.radius * SQRT_3 * (q + r / 2.0F);
      float cz = comb.radius * 1.5F * r;
      float cornerX = wx - cx;
      float cornerZ = wz - cz;
      // Largest projection onto the three side normals at 0 and ±60 degrees, which is the hex
      // distance from the centre.
      float apothem = Math.max(Math.abs(cornerX),
          Math.max(Math.abs(cornerX * 0.5F + cornerZ * SQRT_3 / 2.0F),
              Math.abs(cornerX * 0.5F - cornerZ * SQRT_3 / 2.0F)));
      // Inner radius minus that distance gives blocks to the border: with radius 10 the centre
      // gets 8.66 and a border point gets 0.
      float skew = comb.radius * SQRT_3 / 2.0F - apothem;

      if (mode == 3) {
        return Mth.clamp(skew, 0.0F, EDGE_REACH);
      }
      // Inside the wall band a well is lifted to 0 before the wall is added, so wells get a rim at
      // wall height.
      return skew < WALL_WIDTH ? Math.max(level, 0.0F) + comb.wall : level;
    }
  }
}

/*
 * Exposes the weave field to terrain generation through one of three outputs chosen by the output
 * string. The zone sampler looks up the weave place of each column through FarPlaces on the weave
 * road and writes its code down the column. The volume sampler defers to WeaveField for density or
 * matter. Reported ranges and axes follow the chosen output, with zone declaring fewer axes
 * because it ignores height.
 */
package me.welbevik.unbound.worldgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import me.welbevik.unbound.space.far.FarPlaces;
import me.welbevik.unbound.space.far.FarRoads;
import me.welbevik.unbound.space.far.weave.WeaveField;
import me.welbevik.unbound.space.far.weave.WeavePlaces;

import net.minecraft.util.Interval;
import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.densityfunction.DensityBuffer;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;
import net.minecraft.world.level.levelgen.densityfunction.DfRewriteRule;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;

/** The weave field as a density function. Three outputs, same shape as the stars: {@code matter} the field matter, {@code zone} the place, {@code density} the field density. */
public record WeaveFunction(String output) implements DensityFunction {
  /**
   * If output is absent it decodes as density.
   */
  public static final MapCodec<WeaveFunction> CODEC = RecordCodecBuilder.mapCodec(
      i -> i.group(Codec.STRING.optionalFieldOf("output", "density").forGetter(WeaveFunction::output)).apply(i, WeaveFunction::new));

  @Override
  public DensitySampler compileSampler(final CompileContext context) {
    // Unknown output strings fall through to the density sampler.
    return switch (output) {
      case "zone" -> new Zone();
      case "matter" -> new Volume(true);
      default -> new Volume(false);
    };
  }

  @Override
  public Interval range() {
    return switch (output) {
      // Zone codes stay within -1.6..1.6, which with the +0.2 bump leaves room for index 7 at
      // most.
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
  public MapCodec<WeaveFunction> codec() {
    return CODEC;
  }

  @Override
  public DensityFunction rewriteChildren(final DfRewriteRule rule) {
    // No child functions exist, so the function returns itself.
    return this;
  }

  /** The zone code of one column: -1.6 outside any weave place, otherwise stepped up by 0.4 per place index, and raised by 0.2 within 240 blocks of the Sargasso's center. */
  public static float zoneCode(final double x, final double z) {
    // The lookup is restricted to places on the weave road.
    final var place = FarPlaces.at(FarRoads.WEAVE, x, z);
    if (place == null) {
      return -1.6F;
    }
    float code = -1.6F + 0.4F * place.index();
    // The place is compared by identity against the Sargasso constant; only that place gets the
    // bump.
    if (place == WeavePlaces.SARGASSO) {
      final double dx = x - place.center().x;
      final double dz = z - place.center().z;
      // Squared distances avoid a square root. Example: index 2 gives -0.8 outside the radius and
      // -0.6 inside it.
      if (dx * dx + dz * dz < WeaveField.EYE * WeaveField.EYE) {
        code += 0.2F;
      }
    }
    return code;
  }

  private record Zone() implements DensitySampler {
    @Override
    public void sampleVolume(final SamplerContext context, final DensityBuffer buffer, final DensityVolume volume) {
      for (int z = 0; z < volume.sizeZ(); ++z) {
        final int blockZ = volume.blockZ(z);
        for (int x = 0; x < volume.sizeX(); ++x) {
          // Each column is computed once at its block center and spread over the column's
          // consecutive y entries.
          buffer.setRange(volume.indexUnchecked(x, 0, z), volume.sizeY(), WeaveFunction.zoneCode(volume.blockX(x) + 0.5, blockZ + 0.5));
        }
      }
    }

    @Override
    public float sampleValue(final SamplerContext context, final int x, final int y, final int z) {
      // Same +0.5 centring as the volume path, so single samples match filled volumes.
      return WeaveFunction.zoneCode(x + 0.5, z + 0.5);
    }
  }

  private record Volume(boolean matter) implements DensitySampler {
    @Override
    public void sampleVolume(final SamplerContext context, final DensityBuffer buffer, final DensityVolume volume) {
      // WeaveField fills the whole volume, choosing matter or density by the flag.
      WeaveField.fill(buffer, volume, matter);
    }

    @Override
    public float sampleValue(final SamplerContext context, final int x, final int y, final int z) {
      // Density is clamped to the declared -1..1 range; matter is passed through.
      return matter ? WeaveField.matterAt(x, y, z) : Mth.clamp(WeaveField.densityAt(x, y, z), -1.0F, 1.0F);
    }
  }
}

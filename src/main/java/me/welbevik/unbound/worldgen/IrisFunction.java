package me.welbevik.unbound.worldgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.util.ExtraCodecs;
import net.minecraft.util.Interval;
import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.densityfunction.DensityBuffer;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;
import net.minecraft.world.level.levelgen.densityfunction.DfRewriteRule;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;

/** Eye-shaped relief centred on the origin: a pupil basin, a fibred iris and a trough outside it.
 * Output selected by {@code output}.
 *
 * <ul>
 *   <li>{@code height} — surface height: negative in the pupil and outside the iris, fibre
 *       relief plus a ridge inside the iris</li>
 *   <li>{@code fibre} — raw fibre signal in [-1,1]</li>
 *   <li>{@code ring} — distance from the centre divided by {@code iris}, capped at 2</li>
 * </ul>
 */
public record IrisFunction(float pupil, float iris, int fibres, float amplitude, float depth, String output) implements DensityFunction {

  public static final MapCodec<IrisFunction> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
      ExtraCodecs.POSITIVE_FLOAT.fieldOf("pupil").forGetter(IrisFunction::pupil),
      ExtraCodecs.POSITIVE_FLOAT.fieldOf("iris").forGetter(IrisFunction::iris),
      ExtraCodecs.POSITIVE_INT.fieldOf("fibres").forGetter(IrisFunction::fibres),
      Codec.floatRange(0.0F, 128.0F).fieldOf("amplitude").forGetter(IrisFunction::amplitude),
      Codec.floatRange(0.0F, 256.0F).fieldOf("depth").forGetter(IrisFunction::depth),
      Codec.STRING.optionalFieldOf("output", "height").forGetter(IrisFunction::output)
  ).apply(i, IrisFunction::new));

  @Override
  public DensitySampler compileSampler(CompileContext context) {
    // Any unrecognised output name falls back to height.
    int mode = switch (output) {
      case "fibre" -> 1;
      case "ring" -> 2;
      default -> 0;
    };
    return new Sampler(this, mode);
  }

  @Override
  public Interval range() {
    return switch (output) {
      case "fibre" -> Interval.of(-1.0F, 1.0F);
      case "ring" -> Interval.of(0.0F, 2.0F);
      default -> Interval.of(Math.min(-depth, -9.0F), amplitude + 15.0F);
    };
  }

  @Override
  public @Axes int domainAxes() {
    return 5;
  }

  @Override
  public MapCodec<IrisFunction> codec() {
    return CODEC;
  }

  @Override
  public DensityFunction rewriteChildren(DfRewriteRule rule) {
    return this;
  }

  private record Sampler(IrisFunction eye, int mode) implements DensitySampler {

    @Override
    public void sampleVolume(SamplerContext context, DensityBuffer destination, DensityVolume space) {
      for (int z = 0; z < space.sizeZ(); z++) {
        int wz = space.blockZ(z);
        for (int x = 0; x < space.sizeX(); x++) {
          destination.setRange(space.indexUnchecked(x, 0, z), space.sizeY(), sampleValue(context, space.blockX(x), 0, wz));
        }
      }
    }

    @Override
    public float sampleValue(SamplerContext context, int x, int y, int z) {
      // Sampling is at the block centre, measured from the world origin.
      float sx = x + 0.5F;
      float sz = z + 0.5F;
      float d = Mth.sqrt(sx * sx + sz * sz);

      if (mode == 2) {
        return Math.min(2.0F, d / eye.iris);
      }

      /* Fibre count doubles with every doubling of the radius beyond the pupil (at most 64 times). */
      float fibre = fibre(sx, sz, d);
      if (mode == 1) {
        return fibre;
      }

      /* Pupil basin, trough outside the iris, then fibre relief plus a ridge inside the iris. */
      if (d < eye.pupil) {
        // This returns -depth * (1 - (d / pupil)^12). The floor is nearly flat at -depth (at half
        // the pupil radius it is about 0.9998 of it), then rises steeply to 0 at the pupil edge.
        float a = d / eye.pupil;
        a = a * a;
        a = a * a * a;
        return -eye.depth * (1.0F - a * a);
      }
      if (d > eye.iris) {
        // The trough is -9 at the iris edge, about -3.3 at 36 blocks out, and fades toward 0
        // further away.
        float rim = (d - eye.iris) / 36.0F;
        return -9.0F * (float) Math.exp(-rim * rim);
      }
      // Fibre relief fades in over 24 blocks past the pupil and fades out over the last 60 blocks
      // before the iris.
      float in = Mth.clamp((d - eye.pupil) / 24.0F, 0.0F, 1.0F);
      float out = Mth.clamp((eye.iris - d) / 60.0F, 0.0F, 1.0F);
      float band = in * out;
      // This is a Gaussian ridge of height 15, peaking 30% of the way from pupil to iris. A pupil
      // of 40 and an iris of 240 put the peak at d = 100.
      float ridge = 15.0F * (float) Math.exp(-((d - eye.pupil - (eye.iris - eye.pupil) * 0.3F) / 46.0F) * ((d - eye.pupil - (eye.iris - eye.pupil) * 0.3F) / 46.0F));
      // The fibre is mapped to [0,1] for the relief, while the ridge keeps between 30% and 100% of
      // its height.
      return eye.amplitude * (fibre * 0.5F + 0.5F) * band + ridge * (0.65F + 0.35F * fibre);
    }

    private float fibre(float sx, float sz, float d) {
      // This is log2 of the distance in pupil radii, and 0 inside the pupil. Fibres 12 at four
      // pupil radii gives 12 << 2 = 48.
      float octaves = Math.max(0.0F, (float) (Math.log(Math.max(d, eye.pupil) / eye.pupil) / Math.log(2.0)));
      int rings = eye.fibres << Math.min(6, (int) octaves);
      // The angle is mapped from [-pi, pi] to [0, 1].
      float a = (float) Mth.atan2(sz, sx) / Mth.TWO_PI + 0.5F;
      float live = a * rings + (0.35F * Mth.sin(d / 70.0F) + 0.2F * Mth.sin(d / 23.0F + a * 40.0F));
      // This is a triangle wave of the fractional part: 1 at 0.5, 0 at 0.25 and 0.75, and -1 at
      // the integers.
      return 1.0F - Math.abs((live - Mth.floor(live)) * 2.0F - 1.0F) * 2.0F;
    }
  }
}

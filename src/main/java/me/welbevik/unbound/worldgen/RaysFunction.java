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
 * Sparse craters, at most one per cell. With output {@code "rays"} it gives a 0..1 brightness
 * of the rim halo and the ray streaks around each crater; otherwise the signed bowl height
 * (dug inside, raised at the rim).
 */
public record RaysFunction(int cellSize, float frequency, float minRadius, float maxRadius, float depth, float rim,
		int rays, float reach, String output, String salt) implements DensityFunction {

	public static final MapCodec<RaysFunction> CODEC = RecordCodecBuilder.mapCodec(
			i -> i.group(
					ExtraCodecs.POSITIVE_INT.fieldOf("cell_size").forGetter(RaysFunction::cellSize),
					Codec.floatRange(0.0f, 1.0f).fieldOf("frequency").forGetter(RaysFunction::frequency),
					ExtraCodecs.POSITIVE_FLOAT.fieldOf("min_radius").forGetter(RaysFunction::minRadius),
					ExtraCodecs.POSITIVE_FLOAT.fieldOf("max_radius").forGetter(RaysFunction::maxRadius),
					Codec.floatRange(0.0f, 2.0f).optionalFieldOf("depth", 0.3f).forGetter(RaysFunction::depth),
					Codec.floatRange(0.0f, 2.0f).optionalFieldOf("rim", 0.1f).forGetter(RaysFunction::rim),
					Codec.intRange(0, 16).optionalFieldOf("rays", 7).forGetter(RaysFunction::rays),
					Codec.floatRange(1.0f, 12.0f).optionalFieldOf("reach", 4.0f).forGetter(RaysFunction::reach),
					Codec.STRING.optionalFieldOf("output", "height").forGetter(RaysFunction::output),
					Codec.STRING.optionalFieldOf("salt", "rays").forGetter(RaysFunction::salt)
			).apply(i, RaysFunction::new)
	);

	@Override
	public DensitySampler compileSampler(CompileContext context) {
		// The seed depends only on the salt, so a "height" and a "rays" function with the same
		// salt place the same craters and their halos line up with the bowls.
		long seed = context.createRandom(ModCommon.id("rays/" + this.salt.hashCode())).nextLong();
		// "rays" is the light overlay (brightness per column), anything else is bowl heights
		return new Sampler(this, seed, this.output.equals("rays"));
	}

	@Override
	public Interval range() {
		// Bowl depth peaks at the centre (-depth * radius) and the lip peaks at the rim (rim *
		// radius), so e.g. depth 0.3, rim 0.1, maxRadius 20 gives -6..2.
		return this.output.equals("rays") ? Interval.of(0.0f, 1.0f) : Interval.of(-this.depth * this.maxRadius, this.rim * this.maxRadius);
	}

	@Override
	public @Axes int domainAxes() {
		// Same value RibsFunction returns for its Y-independent yard mask; this function never
		// reads Y.
		return 5;
	}

	@Override
	public MapCodec<RaysFunction> codec() {
		return CODEC;
	}

	@Override
	public DensityFunction rewriteChildren(DfRewriteRule rule) {
		return this;
	}

	private record Sampler(RaysFunction craters, long seed, boolean light) implements DensitySampler {

		@Override
		public void sampleVolume(SamplerContext context, DensityBuffer output, DensityVolume volume) {
			// the value ignores Y, so sample each column once and fill its whole range
			for (int z = 0; z < volume.sizeZ(); z++) {
				int vz = volume.blockZ(z);
				for (int x = 0; x < volume.sizeX(); x++) {
					// Relies on a column's Y run being contiguous from indexUnchecked(x, 0, z).
					output.setRange(volume.indexUnchecked(x, 0, z), volume.sizeY(), this.sampleValue(context, volume.blockX(x), 0, vz));
				}
			}
		}

		@Override
		public float sampleValue(SamplerContext context, int x, int y, int z) {
			RaysFunction r = this.craters;
			int size = r.cellSize;
			float px = x + 0.5f;
			float pz = z + 0.5f;
			// rays from neighbouring craters reach in over their cell edge; bowls reach 1.9 radii, and
			// a centre k cells over lies at least k - 0.8 cells away
			int range = this.light ? Mth.ceil(r.maxRadius * r.reach / size) : Math.max(1, Mth.ceil(1.9f * r.maxRadius / size - 0.2f));
			int baseCellX = Math.floorDiv(x, size);
			int baseCellZ = Math.floorDiv(z, size);
			float result = 0.0f;
			for (int dz = -range; dz <= range; dz++) {
				for (int dx = -range; dx <= range; dx++) {
					int cellX = baseCellX + dx;
					int cellZ = baseCellZ + dz;
					long cells = Hashing.mix(this.seed, cellX, cellZ);
					// frequency is the chance a cell holds a crater: 0 gives none, 1 gives one in
					// every cell.
					if (Hashing.unit(cells) >= r.frequency) {
						continue;
					}
					// Each property hashes from the previous one. Changing these constants or
					// their order moves every crater in existing worlds.
					long props = Hashing.mix(cells, 1, 0);
					float radius = Mth.lerp(Hashing.unit(props), r.minRadius, r.maxRadius);
					long pos = Hashing.mix(props, 2, 0);
					// The centre is jittered up to 0.3 cells either way, e.g. unit 0 puts it at
					// 0.2 of the cell.
					float cx = (cellX + 0.5f + (Hashing.unit(pos) - 0.5f) * 0.6f) * size;
					pos = Hashing.mix(pos, 3, 0);
					float cz = (cellZ + 0.5f + (Hashing.unit(pos) - 0.5f) * 0.6f) * size;
					float dxf = px - cx;
					float dzf = pz - cz;
					// Distance in radii. Both radius bounds are positive, so radius is never zero.
					float t = Mth.sqrt(dxf * dxf + dzf * dzf) / radius;
					if (!this.light) {
						// signed bowl for the heightmap: dig inside, raise the rim ring, nothing out here
						if (t >= 1.9f) {
							continue;
						}
						float bowl = t < 1.0f ? -r.depth * radius * (1.0f - t * t) : 0.0f;
						float lip = r.rim * radius * (float) Math.exp(-((t - 1.0f) * (t - 1.0f)) / 0.08f);
						float h = bowl + lip;
						// Overlapping craters don't add; the stronger dip or lip wins.
						if (Math.abs(h) > Math.abs(result)) {
							result = h;
						}
						continue;
					}
					// brightness: a halo around the rim fading out, plus rays out to reach
					if (t > r.reach) {
						continue;
					}
					if (t < 0.75f) {
						continue; // the bowl itself
					}
					// Full halo up to t = 1.1, fading linearly to 0 at t = 1.6.
					float value = Mth.clamp((1.6f - t) / (1.6f - 1.1f), 0.0f, 1.0f);
					if (t > 1.0f && r.rays > 0) {
						float azimuth = (float) Mth.atan2(dzf, dxf);
						for (int i = 0; i < r.rays; i++) {
							// each ray has its own heading and length
							long ray = Hashing.mix(pos, 7 + i, 0);
							// Ray i gets an equal sector, jittered within its first 80%, shifted
							// to -pi..pi to match atan2.
							float a = (i + Hashing.unit(ray) * 0.8f) / r.rays * Mth.TWO_PI - Mth.PI;
							// Each ray is 45% to 100% of reach long.
							float len = r.reach * (0.45f + 0.55f * Hashing.unit(Hashing.mix(ray, 1, 0)));
							if (t > len) {
								continue;
							}
							// Wrapping the angle gap keeps a ray near ±pi from being split at the
							// seam.
							float off = Mth.wrapDegrees((azimuth - a) * 57.295776f) * Mth.DEG_TO_RAD;
							// Half-width in radians: 0.2 at the rim, 0.1 at t = 4.
							float width = 0.2f / Mth.sqrt(t); // spokes narrow further out
							float edge = Mth.clamp(1.0f - Math.abs(off) / width, 0.0f, 1.0f);
							// 1 at the rim, 0 at the ray's tip. A ray only gets here when len > t
							// > 1; the 0.001 guards the division as len nears 1.
							float along = 1.0f - (t - 1.0f) / (len - 1.0f + 0.001f);
							value = Math.max(value, edge * (0.35f + 0.65f * along));
						}
					}
					result = Math.max(result, value);
				}
			}
			return result;
		}
	}
}

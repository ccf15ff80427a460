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
 * Giant ribcages, at most one per cell: a spine tube along one horizontal axis with
 * tapered elliptical rib rings spaced along it.
 *
 * 'bones' gives the 3D density of the skeleton (-1..1); 'yard' gives a 0..1 surface mask
 * covering the skeleton's footprint plus a margin, fading out around it.
 */
public record RibsFunction(int cellSize, float frequency, float ground, String output, String salt) implements DensityFunction {

	private static final int PAIRS = 7;          // rib rings along the spine
	private static final float SPACING = 28.0f;  // ring pitch along the spine
	private static final float THICKNESS = 3.2f; // rib radius
	// yard mask: margin around the skeleton and width of the fade beyond it
	private static final float YARD_MARGIN = 10.0f;
	private static final float YARD_FADE = 28.0f;

	public static final MapCodec<RibsFunction> CODEC = RecordCodecBuilder.mapCodec(
			i -> i.group(
					ExtraCodecs.POSITIVE_INT.fieldOf("cell_size").forGetter(RibsFunction::cellSize),
					Codec.floatRange(0.0f, 1.0f).fieldOf("frequency").forGetter(RibsFunction::frequency),
					Codec.FLOAT.fieldOf("ground").forGetter(RibsFunction::ground),
					Codec.STRING.optionalFieldOf("output", "bones").forGetter(RibsFunction::output),
					Codec.STRING.optionalFieldOf("salt", "ribs").forGetter(RibsFunction::salt)
			).apply(i, RibsFunction::new)
	);

	@Override
	public DensitySampler compileSampler(CompileContext context) {
		// Bones and yard must share a salt to agree on which cells hold a skeleton.
		long seed = context.createRandom(ModCommon.id("ribs/" + this.salt.hashCode())).nextLong();
		return new Sampler(this, seed, this.yard());
	}

	private boolean yard() {
		return this.output.equals("yard");
	}

	@Override
	public Interval range() {
		return this.yard() ? Interval.of(0.0f, 1.0f) : Interval.of(-1.0f, 1.0f);
	}

	@Override
	public @Axes int domainAxes() {
		// the yard mask ignores Y, the bones do not
		return this.yard() ? 5 : 7;
	}

	@Override
	public MapCodec<RibsFunction> codec() {
		return CODEC;
	}

	@Override
	public DensityFunction rewriteChildren(DfRewriteRule rule) {
		return this;
	}

	private record Sampler(RibsFunction ribs, long seed, boolean yard) implements DensitySampler {
		@Override
		public void sampleVolume(SamplerContext context, DensityBuffer output, DensityVolume volume) {
			// bones depend on Y, so every voxel is sampled
			if (!this.yard) {
				DensitySampler.sampleVolumeNaive(context, output, volume, this);
				return;
			}
			for (int z = 0; z < volume.sizeZ(); z++) {
				int vz = volume.blockZ(z);
				for (int x = 0; x < volume.sizeX(); x++) {
					output.setRange(volume.indexUnchecked(x, 0, z), volume.sizeY(), this.sampleValue(context, volume.blockX(x), 0, vz));
				}
			}
		}

		@Override
		public float sampleValue(SamplerContext context, int x, int y, int z) {
			// Value where there is no skeleton: 0 for the mask, fully empty (-1) for bones.
			float dry = this.yard ? 0.0f : -1.0f;
			float relY = y + 0.5f - this.ribs.ground;
			// bones: nothing far below or above the skeleton
			if (!this.yard && (relY < -6.0f || relY > 110.0f)) {
				return dry;
			}

			RibsFunction r = this.ribs;
			int cx = Math.floorDiv(x, r.cellSize);
			int cz = Math.floorDiv(z, r.cellSize);
			long cell = Hashing.mix(this.seed, cx, cz);
			if (Hashing.unit(cell) >= r.frequency) {
				return dry;
			}
			long props = Hashing.mix(cell, 1, 0);
			boolean cross = Hashing.unit(props) < 0.5f;
			// Size factor 0.7..1.3.
			float scale = 0.7f + 0.6f * Hashing.unit(Hashing.mix(props, 2, 0));

			// coordinates rotated so the spine runs along the primary axis
			float center = r.cellSize / 2.0f;
			// Swapping the axes puts the spine along dx whichever way it runs.
			int hx = cross ? cx : cz;
			int hz = cross ? cz : cx;
			float dx = (cross ? x : z) + 0.5f - (hx * r.cellSize + center);
			float dz = (cross ? z : x) + 0.5f - (hz * r.cellSize + center);

			// E.g. scale 1 gives 98. Only the own cell is checked and the skeleton is centred in
			// it, so parts reaching past the cell edge are cut off.
			float halfLength = PAIRS * SPACING * scale / 2.0f;

			// the yard: the skeleton's footprint plus a margin, fading out beyond it
			if (this.yard) {
				float dal = Math.max(0.0f, Math.abs(dx) - halfLength - YARD_MARGIN);
				// 50 * scale is the widest rib's half-span across the spine.
				float dac = Math.max(0.0f, Math.abs(dz) - 50.0f * scale - YARD_MARGIN);
				float dd = Mth.sqrt(dal * dal + dac * dac);
				// smoothstep over the fade
				float rep = Mth.clamp(1.0f - dd / YARD_FADE, 0.0f, 1.0f);
				return rep * rep * (3.0f - 2.0f * rep);
			}

			// past the ends of the spine
			if (Math.abs(dx) > halfLength + THICKNESS) {
				return dry;
			}

			// the spine: a tube of radius 4.8 along the primary axis
			float dHub = 4.8f - Mth.sqrt(dz * dz + relY * relY);

			// the nearest rib station along the spine and the offset from it
			float pitch = SPACING * scale;
			// Stations sit at odd multiples of half a pitch, e.g. pitch 28 gives ±14, ±42, ±70,
			// ±98. x0 is then within half a pitch.
			float bay = Mth.floor(dx / pitch) + 0.5f;
			float x0 = dx - bay * pitch;
			// ribs shrink towards the ends of the spine
			float taper = 1.0f - 0.55f * Mth.square(bay * pitch / halfLength);
			float rx = 50.0f * scale * taper;
			float ry = 76.0f * scale * taper;

			// approximate distance to the rib's elliptical ring in its plane
			float shell = Math.abs(Mth.sqrt(Mth.square(dz / rx) + Mth.square(relY / ry)) - 1.0f) * Math.min(rx, ry);
			// ribs are cut away near the spine's centre line
			float gap = Math.abs(dz) < rx * 0.22f ? -4.0f : 0.0f;
			// Union of spine and rib. The gap makes the rib term negative near the centre line.
			// Scaling by 0.25 saturates 4 blocks inside the surface.
			return Mth.clamp(Math.max(dHub, THICKNESS - Mth.sqrt(shell * shell + x0 * x0) + gap) * 0.25f, -1.0f, 1.0f);
		}
	}
}

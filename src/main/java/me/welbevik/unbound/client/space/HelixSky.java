package me.welbevik.unbound.client.space;

import java.util.List;
import java.util.Random;
import java.util.stream.IntStream;

import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.space.stellar.DeepBodies;
import me.welbevik.unbound.space.stellar.StarField;
import me.welbevik.unbound.space.stellar.StarPlaces;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Sky look laid out around DeepBodies.HELIX_AXIS: nebula arms by angle from the axis, puffs, and
 * an overlay of glow, beams and knots around the centre.
 */
final class HelixSky extends StellarLook {
	static final HelixSky LOOK = new HelixSky();

	/** The white dwarf at the centre of the helix. */
	private static final StellarLooks.Star[] STARS = {
			new StellarLooks.Star("helix_dwarf", Vec3.ZERO, 1.0F, 0xE8F4FF),
	};

	private HelixSky() {
	}

	@Override
	int[] nebula(int width, int height) {
		// Row-major: pixel (x, y) is at y * width + x.
		int[] pixels = new int[width * height];
		// Everything is laid out around the helix axis.
		final Vec3 axis = DeepBodies.HELIX_AXIS;

		// Rows run in parallel. Each task writes only its own row's slice and builds its own
		// values.
		IntStream.range(0, height).parallel().forEach(y -> {
			for (int x = 0; x < width; x++) {
				Vec3 sky = StellarNebula.direction((x + 0.5) / width, (y + 0.5) / height);
				// Rounding can push the dot product just past ±1, and acos would then return NaN.
				double along = Mth.clamp(sky.dot(axis), -1.0, 1.0);
				// Angle from the helix axis: 0 along it, pi opposite it.
				double theta = Math.acos(along);
				Vec3 across = sky.subtract(axis.scale(along));
				double ring = across.length();
				// Along the axis the sideways direction is undefined. A fixed X avoids dividing by
				// a near-zero length.
				Vec3 u = ring < 1e-4 ? new Vec3(1, 0, 0) : across.scale(1.0 / ring);

				double r = StellarNebula.fbm(sky.x * 2.6 + 5, sky.y * 2.6 + 7, sky.z * 2.6 + 11, 4);
				double filaments = StellarNebula.fbm(sky.x * 7 + 31, sky.y * 7 + 37, sky.z * 7 + 41, 3);
				// Wobbles the arms around the axis.
				double swirl = (StellarNebula.fbm(u.x * 2.2 + 3, u.y * 2.2 + 9, u.z * 2.2 + 15, 3) - 0.5) * 0.16;
				double salient = theta + swirl;
				// far is measured from the opposite end of the axis, so the far arms track it.
				double far = Math.PI - theta - swirl * 0.7;
				// These stripes are shifted by the angle from the axis, so they follow the arms.
				double stripes = ridge(u.x * 26 + 13, u.y * 26 + salient * 1.6 + 17, u.z * 26 + 19, 3, 3.0)
						* StellarNebula.smooth(0.35, 0.65, StellarNebula.fbm(u.x * 9 + 71, u.y * 9 + salient * 9 + 73, u.z * 9 + 79, 2));
				// A second ridge at a finer scale.
				double stripes2 = ridge(u.x * 61 + 3, u.y * 61 + salient * 3.4 + 23, u.z * 61 + 29, 2, 4.0)
						* StellarNebula.smooth(0.4, 0.7, StellarNebula.fbm(u.x * 20 + 81, u.y * 20 + salient * 16 + 83, u.z * 20 + 89, 2));
				double patches = StellarNebula.smooth(0.3, 0.7,
						StellarNebula.fbm(u.x * 4 + 101, u.y * 4 + salient * 3 + 103, u.z * 4 + 107, 4));
				double sprite = StellarNebula.smooth(0.70, 0.80, StellarNebula.fbm(u.x * 90 + 47, u.y * 90 + salient * 14 + 53, u.z * 90 + 59, 2))
						* bell(salient, 0.47, 0.09);
				double interbar = 0.04 + 0.10 * StellarNebula.smooth(0.0, 0.24, salient) * (0.5 + 0.7 * r);

				double earlyArm = bell(salient, 0.34, 0.10) * (0.25 + 0.75 * r * (0.5 + 0.7 * patches)) * (0.8 + 0.35 * stripes);
				double apocenter = bell(salient, 0.6, 0.12) * (0.20 + 0.55 * stripes + 0.25 * stripes2)
						* (0.35 + 0.75 * patches) * (0.6 + 0.5 * filaments);
				double outerArm = bell(salient, 0.95, 0.25) * (0.06 + 0.22 * stripes * r) * (0.5 + patches);
				double farArm = bell(far, 0.36, 0.13) * (0.15 + 0.30 * r);
				double thinnest = bell(far, 0.66, 0.15) * (0.12 + 0.30 * stripes) * (0.5 + 0.5 * patches);
				// A faint band around the plane perpendicular to the axis.
				double edge = bell(theta, Math.PI * 0.5, 0.55) * (0.03 + 0.12 * stripes * stripes2 + 0.05 * r);

				double gildedWall = 0.025 + 0.04 * r;
				int color = StellarNebula.scale(0x24186A, (float) (interbar * 2.0 + gildedWall * StellarNebula.smooth(1.4, 0.2, salient) * 3));
				// Each layer's weight is capped at 1 before it is added.
				color = StellarNebula.add(color, StellarNebula.scale(0x30D8B8, (float) Math.min(1, earlyArm * 0.9 + farArm * 0.5)));
				color = StellarNebula.add(color, StellarNebula.scale(0x8CF0FF, (float) Math.min(1, earlyArm * earlyArm * 0.25)));
				color = StellarNebula.add(color, StellarNebula.scale(0xF08A38,
						(float) Math.min(1, apocenter * 0.75 * (1.0 - 0.5 * StellarNebula.smooth(0.55, 0.75, salient)))));
				color = StellarNebula.add(color, StellarNebula.scale(0xC82040, (float) Math.min(1, (apocenter * 0.75 + outerArm * 0.8 + thinnest * 0.8 + edge * 1.1))));
				// Sparkle along one turn of the arms.
				color = StellarNebula.add(color, StellarNebula.scale(0xFFF0D8, (float) Math.min(1, sprite * 0.8)));

				// The dither depends on pixel position, so identical colours vary slightly across
				// the image.
				pixels[y * width + x] = StellarNebula.dither(color, x, y);
			}
		});
		return pixels;
	}

	@Override
	int backdropStars() {
		return 2200;
	}

	@Override
	void puffs(List<StellarSky.Puff> out, Random random) {
		final Vec3 axis = DeepBodies.HELIX_AXIS;
		int budget = Quality.count(36);
		for (int i = 0; i < budget; i++) {
			Vec3 dir = new Vec3(random.nextGaussian(), random.nextGaussian(), random.nextGaussian()).normalize();
			// Push directions that lie too close to the axis off it.
			if (Math.abs(dir.dot(axis)) > 0.9) dir = dir.add(axis.cross(new Vec3(0, 1, 0)).normalize().scale(0.9)).normalize();
			// Walls are within about 56.6 degrees of the axis, on its positive side only.
			boolean wall = dir.dot(axis) > 0.55;
			// Every fifth puff (i 0, 5, 10...) is single. Bulges are 8 to 11 for single puffs, 4
			// to 7 when i % 3 == 0, and otherwise 12 to 15.
			boolean single = i % 5 == 0;
			// Distance runs 2700 to 8700. The product of two uniforms favours near puffs.
			double distance = 2700.0 + random.nextDouble() * random.nextDouble() * 6000.0;
			// Size is 10% to 26% of distance, so apparent size barely depends on depth.
			float size = (float) (distance * (0.10 + random.nextDouble() * 0.16));
			int bulges = single ? 8 + random.nextInt(4) : (i % 3 == 0 ? 4 + random.nextInt(4) : 12 + random.nextInt(4));
			// Single puffs are dark; puffs along the axis may be teal, the rest warm.
			int color = single
					? 0x0C0610
					: wall && random.nextBoolean()
					? 0x40D8C0
					: (random.nextBoolean() ? 0xFF7A3C : 0xD8304C);
			// Single puffs get a fixed 1.1 and a much larger last factor (0.50 to 0.80, against
			// 0.08 to 0.18).
			out.add(new StellarSky.Puff(dir.scale(distance), size,
					single ? 1.1F : 1.6F + random.nextFloat() * 0.8F, random.nextFloat() * (float) (Math.PI * 2),
					bulges, color, single ? 0.50F + random.nextFloat() * 0.30F : 0.08F + random.nextFloat() * 0.10F, single));
		}
	}

	@Override
	void over(Frame frame) {
		SkyMesh sky = frame.mesh;
		// Quad count before this overlay, handed to frame.part at the end as where these quads
		// begin.
		int mark = sky.quads;

		Vec3 singular = frame.center;
		double toward = singular.distanceTo(frame.eye);

		Vec3 look = frame.toward(singular);
		Vec3[] basis = SkyMesh.basis(look);
		// Grows from 0 to 1 as the eye closes in on the centre.
		double reference = Mth.clamp((430.0 - toward) / 310.0, 0, 1.0);
		// Apparent angular radius of the centre.
		double aperture = Math.atan2(13.0, Math.max(1.0, toward));
		// Breath swings 0.7 to 1.0 with motion, and holds at 1 without.
		float breath = frame.motion
				? (float) (0.85 + 0.15 * Math.sin(frame.seconds * 2.3))
				: 1.0F;

		if (Quality.glow()) {
			sky.annulus(look, basis[0], basis[1], aperture * 0.9, aperture * (3.0 + 4.0 * reference),
					SkyMesh.argb(0xC8F4FF, (float) (0.35 + 0.30 * reference) * breath), SkyMesh.argb(0x40C8E0, 0), 28);
			// A wide faint halo around the centre.
			sky.annulus(look, basis[0], basis[1], 0.0, Math.max(Math.toRadians(9), aperture * 9.0),
					SkyMesh.argb(0x58E8D0, 0.10F + 0.12F * (float) reference), SkyMesh.argb(0x2860A0, 0), 24);
		}

		int beams = Quality.count(18);
		for (int i = 0; i < beams; i++) {
			// Evenly spaced bearings. With motion the fan turns 0.01 rad per second, one turn in
			// about 628 s.
			double bearing = Math.PI * 2 * i / beams + (frame.motion ? frame.seconds * 0.01 : 0.0);
			// sin(i * 2.7) gives lengths of 1 to 7 apertures, plus 2 degrees so beams show when
			// the centre is tiny.
			double reach = aperture * (4.0 + 3.0 * Math.sin(i * 2.7)) + Math.toRadians(2);
			// Beams of varying lengths radiating from the centre.
			sky.ray(look, basis[0], basis[1], bearing, aperture * 0.9, aperture + reach,
					aperture * 0.25, 0.0, SkyMesh.argb(0xE8FFFF, 0.25F * breath), SkyMesh.argb(0x60D8E0, 0));
		}

		// Knots are drawn on the sky only beyond the view reach, fading in with distance.
		for (StarField.Body body : StarField.of(StarPlaces.HELIX).bodies()) {
			if (body.kind != StarField.Kind.KNOT) continue;
			Vec3 to = new Vec3(body.x - frame.eye.x, body.y - frame.eye.y, body.z - frame.eye.z);
			double range = to.length();
			// With reach 1000: hidden below 800, full from 1050.
			float present = (float) Mth.clamp((range - frame.reach * 0.8) / (frame.reach * 0.25), 0, 1.0);
			if (present <= 0) continue;
			// present > 0 means range exceeds 0.8 reach, so this division cannot be by zero.
			Vec3 dir = to.scale(1.0 / range);
			// The tail points along the body's own axis, projected onto the view.
			Vec3[] spin = SkyMesh.basis(dir);
			// Drops the axis part along the view, leaving its direction across the sky. angle is
			// measured in the spin basis.
			Vec3 tilt = body.axis().subtract(dir.scale(body.axis().dot(dir)));
			double angle = Math.atan2(tilt.dot(spin[1]), tilt.dot(spin[0]));
			// Floor the apparent size so distant knots still show.
			double radians = Math.max(Math.atan2(body.size, range), 0.0028);
			sky.dot(dir, spin[0], spin[1], radians * 0.7, SkyMesh.argb(0xFFE0C0, 0.60F * present));
			sky.ray(dir, spin[0], spin[1], angle, radians * 0.5, radians * 0.5 + Math.max(Math.atan2(body.second, range), 0.008),
					radians * 0.8, 0.0, SkyMesh.argb(0x48E0C8, 0.45F * present), SkyMesh.argb(0xE03050, 0));
		}

		frame.part(mark, true);
	}

	@Override
	StellarLooks.Star[] stars() {
		return STARS;
	}

	@Override
	int glowTint(StellarLooks.Star star) {
		return 0x58E0E8;
	}

	@Override
	float light() {
		return 0.45F;
	}

	@Override
	int lightTint() {
		return 0x9CE8D8;
	}
}

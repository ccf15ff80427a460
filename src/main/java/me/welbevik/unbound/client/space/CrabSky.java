package me.welbevik.unbound.client.space;

import java.util.List;
import java.util.Random;
import java.util.stream.IntStream;

import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.space.stellar.DeepBodies;
import me.welbevik.unbound.space.stellar.StarPlaces;
import me.welbevik.unbound.util.Num;
import me.welbevik.unbound.util.Rgb;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * The sky inside the Crab nebula: warped red and orange filaments over a blue
 * haze that thickens toward the pulsar, with the pulsar's beams, wind rings and
 * polar jets drawn on top.
 */
final class CrabSky extends StellarLook {
	private static final StellarLooks.Star[] STARS = {
			new StellarLooks.Star("crab_pulsar", Vec3.ZERO, 0.8f, 0xDCEBFF),
	};

	static final CrabSky LOOK = new CrabSky();

	private CrabSky() {
	}

	@Override
	int[] nebula(int w, int h) {
		var bg = new int[w * h];
		var pulsarDir = StarPlaces.CRAB.arrival().scale(-1).normalize();
		// Rows run in parallel; each row writes only its own slice of bg.
		IntStream.range(0, h).parallel().forEach(y -> {
			for (int x = 0; x < w; x++) {
				// Sample at pixel centres.
				var dir = StellarNebula.direction((x + 0.5) / w, (y + 0.5) / h);
				// Rounding can push the dot product past ±1, where acos returns NaN.
				double toPulsar = Math.acos(Mth.clamp(dir.dot(pulsarDir), -1.0, 1.0));

				// three offset noise fields warp the sample point
				var w0 = StellarNebula.fbm(dir.x * 1.8 + 11, dir.y * 1.8 + 13, dir.z * 1.8 + 17, 3) - 0.5;
				var w1 = StellarNebula.fbm(dir.x * 1.8 + 23, dir.y * 1.8 + 29, dir.z * 1.8 + 31, 3) - 0.5;
				var w2 = StellarNebula.fbm(dir.x * 1.8 + 37, dir.y * 1.8 + 41, dir.z * 1.8 + 43, 3) - 0.5;

				// filament ridges, a fold field for the hue and a detail field for breakup
				var m0 = dir.x * 2.2 + w0 * 1.1;
				var m1 = dir.y * 2.2 + w1 * 1.1;
				var m2 = dir.z * 2.2 + w2 * 1.1;
				var a = ridge(m0 * 1.7 + 3, m1 * 1.7 + 5, m2 * 1.7 + 7, 4, 10);
				var c = ridge(m0 * 3.9 + 61, m1 * 3.9 + 67, m2 * 3.9 + 71, 3, 14);
				var folds = StellarNebula.fbm(m0 * 0.9 + 91, m1 * 0.9 + 97, m2 * 0.9 + 101, 3);
				var detail = StellarNebula.fbm(m0 * 1.3 + 131, m1 * 1.3 + 137, m2 * 1.3 + 139, 4);

				// blue haze, strongest toward the pulsar
				var side = 0.07 + 0.42 * Math.exp(-Math.pow(toPulsar / 0.85, 2));
				var shade = 0.4 + 0.75 * detail;
				var lum = side * shade + 0.03;
				// The pale layer uses lum squared, so it appears only where the haze is strong.
				int col = StellarNebula.add(StellarNebula.scale(0x3A5ACC, (float) Math.min(1.0, lum)),
						StellarNebula.scale(0xA8C8FF, (float) Math.min(1.0, lum * lum * 0.8)));
				// filaments, tinted red to orange to green by the fold field
				var tongue = (a * (0.45 + 0.55 * detail) + c * 0.3)
						* (0.45 + 0.7 * StellarNebula.smooth(0.3, 0.7, detail));
				int hot = Rgb.mix(Rgb.mix(0xFF5A30, 0xFFB050, (float) StellarNebula.smooth(0.35, 0.65, folds)), 0xB8FF70,
						(float) (StellarNebula.smooth(0.7, 0.85, folds) * 0.7));
				col = StellarNebula.add(col, StellarNebula.scale(hot, (float) Math.min(1.0, tongue * 0.95)));
				col = StellarNebula.add(col, StellarNebula.scale(0xFFE8C8, (float) Math.min(1.0, a * c * 0.5)));
				// dim the sky away from the pulsar
				col = StellarNebula.scale(col, (float) (0.55 + 0.45 * Math.exp(-Math.pow(toPulsar / 2.0, 2))));
				bg[y * w + x] = StellarNebula.dither(col, x, y);
			}
		});
		return bg;
	}

	@Override
	int backdropStars() {
		return 1800;
	}

	@Override
	void puffs(List<StellarSky.Puff> puffs, Random rand) {
		// every third puff is a blue streamer, the rest red or orange
		int target = Quality.count(32);
		for (int i = 0; i < target; i++) {
			var unit = new Vec3(rand.nextGaussian(), rand.nextGaussian() * 0.7, rand.nextGaussian()).normalize();
			// Two uniforms multiplied bias distance toward the near end: mean about 4150, range
			// 2600 to 8800.
			double dist = 2600 + rand.nextDouble() * rand.nextDouble() * 6200;
			float size = (float) (dist * (0.09 + rand.nextDouble() * 0.15));
			boolean streamer = i % 3 == 0;
			// Streamers take layers 0 to 3, the other puffs 4 to 7.
			int layer = streamer ? rand.nextInt(4) : 4 + rand.nextInt(4);
			int colour = streamer ? 0x6C9CFF : (rand.nextBoolean() ? 0xFF6A3C : 0xFFA850);
			puffs.add(new StellarSky.Puff(unit.scale(dist), size, streamer ? 1f : 1.8f + rand.nextFloat(),
					rand.nextFloat() * Mth.TWO_PI, layer, colour, streamer ? 0.09f + rand.nextFloat() * 0.08f : 0.10f + rand.nextFloat() * 0.10f, false));
		}
	}

	@Override
	void over(StellarLook.Frame f) {
		var sky = f.mesh;
		int quads = sky.quads;
		var star = f.center;
		var outward = f.toward(star);
		var side = SkyMesh.basis(outward);

		double elongation = Math.max(1.0, star.distanceTo(f.eye));
		boolean glow = Quality.glow();

		// the pulsar's two beams, in segments that widen and fade with distance
		var axis = DeepBodies.beam(f.ticks);
		int seg = Quality.high() ? 12 : Quality.low() ? 6 : 9;
		for (int sign = 0; sign < 2; sign++) {
			var dir = sign == 0 ? axis : axis.scale(-1);
			for (int i = 0; i < seg; i++) {
				// segment ends spaced unevenly, denser near the star
				double bNear = 5 + Math.pow((double) i / seg, 1.6) * 1000;
				double bFar = 5 + Math.pow((double) (i + 1) / seg, 1.6) * 1000;
				var a = star.add(dir.scale(bNear));
				var b = star.add(dir.scale(bFar));
				// skip segments passing close to the eye
				if (Num.segment(a, b, f.eye) < 14) continue;
				float shade = (float) (1.0 - bNear / 1000.0);
				float shade2 = (float) (1.0 - bFar / 1000.0);
				// Width follows the beam's half-angle: the distance times tan(BEAM) times 0.8,
				// never under 2.5.
				double wn = Math.max(2.5, bNear * Math.tan(DeepBodies.BEAM) * 0.80);
				double wf = Math.max(2.5, bFar * Math.tan(DeepBodies.BEAM) * 0.80);
				beam(f, a, b, wn, wf, 0x8CC8FF, 0.55f * shade, 0.55f * shade2);
				if (glow) beam(f, a, b, wn * 2.6, wf * 2.6, 0x5C7CFF, 0.2f * shade, 0.2f * shade2);
				// bright core
				beam(f, a, b, Math.max(1.4, wn * 0.25), Math.max(1.8, wf * 0.25), 0xF4FBFF, 0.95f * shade, 0.95f * shade2);
			}
		}
		// glare when the eye looks within 14 degrees of the beam axis
		var toEye0 = f.eye.subtract(star).normalize();
		// Taking the larger of dot and -dot lets either beam cause glare. The value is 0 at 14
		// degrees off axis, about 0.75 at 7, and 1 on axis.
		float eclipse = (float) Mth.clamp((Math.max(axis.dot(toEye0), -axis.dot(toEye0))
				- Math.cos(Math.toRadians(14))) / (1.0 - Math.cos(Math.toRadians(14))), 0.0, 1.0);
		if (eclipse > 0f) {
			double inner = Math.toRadians(4 + 22 * eclipse);
			sky.annulus(outward, side[0], side[1], 0, inner, SkyMesh.argb(0xF4FBFF, 0.90f * eclipse), SkyMesh.argb(0x8CB8FF, 0f), 28);
			if (glow)
				sky.annulus(outward, side[0], side[1], 0, inner * 3, SkyMesh.argb(0x8CB8FF, 0.30f * eclipse), SkyMesh.argb(0x3050C0, 0f), 28);
		}

		// segments per wind ring
		int ring = Quality.high() ? 40 : Quality.low() ? 20 : 30;

		// wind rings in the pulsar's equatorial plane: one fixed, the rest expanding
		double[] shockR = {56, 0, 0, 0};
		int shockN = Quality.layers(3);
		for (int i = 0; i < shockN; i++) {
			// Rings are spaced 1/shockN apart in phase and repeat about every 5.6 s. Radius runs
			// 18 to 138.
			double phase = f.motion ? (f.seconds * 0.18 + (double) i / shockN) % 1.0 : (i + 0.5) / shockN;  // motion off: fixed rings
			shockR[i + 1] = 18 + phase * 120;
		}
		int rings = shockN + 1;
		for (int i = 0; i < rings; i++) {
			double r = shockR[i];
			if (r <= 0) continue;
			// Expanding rings fade from 0.22 at radius 18 to zero at 138.
			float fade = i == 0 ? 0.32f : (float) (0.22 * (1.0 - (r - 18) / 120));
			double tube = i == 0 ? 9 : 4;
			for (int s = 0; s < ring; s++) {
				double a0 = 2 * Math.PI * s / ring, a1 = 2 * Math.PI * (s + 1) / ring;
				var p0 = star.add(DeepBodies.PULSAR_U.scale(Math.cos(a0) * r)).add(DeepBodies.PULSAR_V.scale(Math.sin(a0) * r));
				var p1 = star.add(DeepBodies.PULSAR_U.scale(Math.cos(a1) * r)).add(DeepBodies.PULSAR_V.scale(Math.sin(a1) * r));
				if (Num.segment(p0, p1, f.eye) < 12) continue;
				beam(f, p0, p1, tube, tube, i == 0 ? 0xA8D0FF : 0xCCE4FF, fade, fade);
			}
		}

		// polar jets along the pulsar axis, the first one brighter and longer
		for (int sign = 0; sign < 2; sign++) {
			var pole = DeepBodies.PULSAR_AXIS.scale(sign == 0 ? 1 : -1);
			float brightness = sign == 0 ? 0.40f : 0.16f;
			double reach = sign == 0 ? 150 : 80;
			for (int i = 0; i < 4; i++) {
				// Four segments from 6 out to 6 + reach. Width grows along the jet.
				var p0 = star.add(pole.scale(6 + reach * i / 4.0));
				var p1 = star.add(pole.scale(6 + reach * (i + 1) / 4.0));
				if (Num.segment(p0, p1, f.eye) < 10) continue;
				float pump = f.motion ? (float) (0.8 + 0.2 * Math.sin(f.seconds * 3 - i)) : 1f;  // motion off: steady jet
				beam(f, p0, p1, 3 + i, 4 + i * 1.5, 0x9CC8FF, brightness * pump * (1 - (float) i / 4), brightness * pump * (1 - (float) (i + 1) / 4));
			}
		}

		// a hoop around the pulsar, beating with the tick clock
		double hoop = Math.max(Math.atan2(9.0, elongation), Math.toRadians(0.25));
		// |cos|^8 stays near 0 mid-cycle and spikes at the 80-tick wrap, giving one pulse every 80
		// ticks. Beat ranges 0.6 to 1.0.
		float beat = 0.6f + 0.4f * (float) Math.pow(Math.abs(Math.cos(2 * Math.PI * (f.ticks % 80.0) / 160.0)), 8);
		sky.annulus(outward, side[0], side[1], 0, hoop * 3, SkyMesh.argb(0xF4FBFF, 0.8f * beat), SkyMesh.argb(0x8CB8FF, 0f), 16);

		f.part(quads, true);
	}

	@Override
	StellarLooks.Star[] stars() {
		return STARS;
	}

	@Override
	int glowTint(StellarLooks.Star star) {
		return 0x6C9CFF;
	}

	@Override
	float light() {
		return 0.48f;
	}

	@Override
	int lightTint() {
		return 0xB0C4FF;
	}
}

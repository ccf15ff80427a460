package me.welbevik.unbound.client.space;

import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.space.anomaly.AnomalyClient;
import me.welbevik.unbound.client.space.anomaly.WormClient;
import me.welbevik.unbound.space.anomaly.Anomaly;
import me.welbevik.unbound.space.anomaly.Passes;
import me.welbevik.unbound.space.anomaly.PlanetNine;
import me.welbevik.unbound.space.anomaly.Wormhole;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Sky rendering for the wormhole: the open mouth seen from outside, the flash
 * behind the camera after leaving, and the tunnel while passing through.
 */
final class WormSky {
	private static final double DEGREE = Math.PI / 180.0;

	private WormSky() {
	}

	/** Deterministic point on the unit sphere from the hash of two indices. */
	private static Vec3 star(int ix, int iy) {
		// With z spread evenly over [-1, 1] and t over a full turn, the points spread evenly over
		// the sphere; the max(0, …) stops rounding from making the square root NaN when |z| is
		// near 1.
		double z = 2 * PlanetNine.hash(ix, iy) - 1;
		double t = PlanetNine.hash(ix, iy + 1) * Math.PI * 2;
		double x = Math.sqrt(Math.max(0, 1 - z * z));
		return new Vec3(Math.cos(t) * x, z, Math.sin(t) * x);
	}

	/** An arc with fading ends between two angular radii. */
	private static void arc(SkyMesh mesh, Vec3 n, Vec3 u, Vec3 v, double r1, double r2,
			double a0, double a1, int rgb, int faded) {
		int seg = 6;

		for (int i = 0; i < seg; i++) {
			double ta0 = a0 + (a1 - a0) * i / seg;
			double ta1 = a0 + (a1 - a0) * (i + 1) / seg;
			// Only the first and last segment ends take the faded colour. With seg = 6, segment 0
			// fades at its start and segment 5 fades at its end.
			int c0 = Math.min(i, seg - i) == 0 ? faded : rgb;
			int c1 = Math.min(i + 1, seg - i - 1) == 0 ? faded : rgb;
			Vec3 p00 = SkyMesh.aside(n, u, v, r1, ta0);
			Vec3 p01 = SkyMesh.aside(n, u, v, r2, ta0);
			Vec3 p11 = SkyMesh.aside(n, u, v, r2, ta1);
			Vec3 p10 = SkyMesh.aside(n, u, v, r1, ta1);

			mesh.vertex(p00.x, p00.y, p00.z, c0);
			mesh.vertex(p01.x, p01.y, p01.z, c0);
			mesh.vertex(p11.x, p11.y, p11.z, c1);
			mesh.vertex(p10.x, p10.y, p10.z, c1);
			mesh.quads++;
		}
	}

	/** The outside sky: the mouth of the open wormhole pass, seen from the camera position. */
	static void mouth(SkyMesh mesh, Vec3 origin, ClientLevel world, double partial,
			Vec3 right, Vec3 up) {
		Passes.Pass ahead = Wormhole.open(world);

		if (ahead == null) {
			return;
		}

		Vec3 dir = Wormhole.mouth(ahead).subtract(origin);
		double dist = dir.length();
		boolean know = AnomalyClient.knows(Anomaly.WORMHOLE);

		// Visible from much farther once the wormhole is known.
		if (dist < 2 || dist > (know ? 120000.0 : 16000.0)) {
			return;
		}

		dir = dir.scale(1.0 / dist);

		Vec3[] basis = SkyMesh.basis(dir);

		// Opens over the first 200 ticks of the pass and closes over its last 400.
		double tt = Passes.time(world) + (partial - world.getGameTime());
		double u = tt - ahead.start();
		double remaining = ahead.end() - tt;
		// Cubic ease-out. At u = 100 with at least 400 ticks left, the radius is 60 × (1 − 0.5³) =
		// 52.5.
		double radius = 60.0 * (1 - Math.pow(1 - Mth.clamp(u / 200, 0, 1), 3))
				* Mth.clamp(remaining / 400, 0, 1);

		if (radius < 0.5) {
			return;
		}

		// Flickers during the last 2400 ticks of the pass.
		float bright = remaining < 2400
				? (float) (0.72 + 0.28 * Math.sin(partial * 0.9) * Math.sin(partial * 0.23)) : 1;
		// This is the angular radius of the mouth. For example, radius 60 at dist 1200 gives
		// asin(0.05) ≈ 2.9°. Once the camera is within 1.02 radii, it is fixed at 80° so asin
		// never sees a ratio near or above 1.
		double ang = dist > radius * 1.02 ? Math.asin(radius / dist) : 1.3962634015954636;
		double core = ang * 0.93;
		boolean opaque = Quality.low();
		// The finer mesh is used once the mouth is wider than 3°.
		int seg = ang > 0.05235987755982989 ? 56 : 24;

		// Below 0.25° only a cross and a tiny disc are drawn; the full mouth would be too small to
		// see.
		if (ang < 0.25 * DEGREE) {
			AnomalySky.begin(mesh, true);

			double size = (0.9 + 0.3 * Math.sin(partial * 0.11)) * DEGREE;

			mesh.cross(dir, right, up, size, 0.0008726646259971648,
					SkyMesh.argb(0xE8FCFF, bright * 0.9f), SkyMesh.argb(0x8CE8FF, 0));
			// A small glowing disc at the centre of the cross.
			mesh.annulus(dir, basis[0], basis[1], 0, 0.005235987755982988,
					SkyMesh.argb(0xFFFFFF, bright * 0.9f), SkyMesh.argb(0x8CE8FF, 0), 12);
			AnomalySky.end(mesh);

			return;
		}

		AnomalySky.begin(mesh, false);

		// The dark core, drawn opaque on every quality.
		mesh.annulus(dir, basis[0], basis[1], 0, core, 0xFF040714, 0xFF0A1230, seg);
		AnomalySky.end(mesh);

		AnomalySky.begin(mesh, true);

		// The disc, tinted by the pass index.
		long index = ahead.index();
		// A negative index gives a negative remainder, which falls through to the green tint.
		int hot = index % 3 == 0 ? 0xFFB070 : index % 3 == 1 ? 0xFF7CA8 : 0xB8FF9C;

		mesh.annulus(dir, basis[0], basis[1], 0, ang * 0.50, SkyMesh.argb(hot, 0.34f * bright),
				SkyMesh.argb(hot, 0.20f * bright), seg);
		mesh.annulus(dir, basis[0], basis[1], ang * 0.50, ang * 0.92,
				SkyMesh.argb(hot, 0.20f * bright), SkyMesh.argb(0x4020A0, 0.06f * bright), seg);

		// Stars from the hemisphere ahead, squeezed into the disc.
		int stars = opaque ? 36 : Quality.high() ? 130 : 84;

		for (int i = 0; i < stars; i++) {
			// The pass index picks one of seven star sets, spaced 10 hash rows apart.
			Vec3 s = star(i, 431 + (int) (index % 7) * 10);
			double toward = s.dot(dir);

			// This skips stars behind the mouth and those within about 2.3° of its edge-on plane.
			if (toward < 0.04) {
				continue;
			}

			// Math.min keeps acos defined when the dot product rounds just past 1. The value is
			// the angle from the axis, in radians.
			double asin = Math.acos(Math.min(1, toward));

			// Map the star's angle from the axis onto a radius inside the disc.
			double a = ang * 0.9 * Math.pow(asin / Mth.HALF_PI, 0.8);
			Vec3 star = SkyMesh.aside(dir, basis[0], basis[1], a,
					Math.atan2(s.dot(basis[1]), s.dot(basis[0]))).normalize();
			Vec3[] starBasis = SkyMesh.basis(star);
			float glint = (float) (0.6 + 0.4 * Math.sin(partial * 0.17 + i * 2.3));
			// Stars are never smaller than 0.035°. They shrink to half size towards the rim.
			double size = Math.max(0.0006108652381980154, ang * (0.008 + 0.022 * PlanetNine.hash(i, 433))
					* (1 - 0.5 * asin / Mth.HALF_PI));
			// The i % 4 test runs first, so an index like 28 is warm.
			int stamp = i % 4 == 0 ? 0xFFD0A0 : i % 7 == 0 ? 0xA8CCFF : 0xFFF2DC;

			mesh.dot(star, starBasis[0], starBasis[1], size, SkyMesh.argb(stamp, glint * bright));
		}

		// The bright rim.
		float rim = (float) (0.9 + 0.1 * Math.sin(partial * 0.08));

		mesh.annulus(dir, basis[0], basis[1], ang * 0.90, ang * 0.975,
				SkyMesh.argb(0x8CE8FF, 0), SkyMesh.argb(0xFFFFFF, bright), seg);

		mesh.annulus(dir, basis[0], basis[1], ang * 0.975, ang * 1.040,
				SkyMesh.argb(0xFFFFFF, bright), SkyMesh.argb(0x8CE8FF, 0.55f * bright), seg);

		// Outer glow, only when glow is enabled.
		if (Quality.glow()) {
			mesh.annulus(dir, basis[0], basis[1], ang * 1.040, ang * 1.75 * rim,
					SkyMesh.argb(0x58C8FF, 0.42f * bright), SkyMesh.argb(0x2060C0, 0), seg);
		}

		// Faint arcs just outside the rim, drifting in alternating directions.
		int loops = opaque ? 4 : 9;

		for (int i = 0; i < loops; i++) {
			double a = PlanetNine.hash(i, 441) * Math.PI * 2
					+ partial * 0.004 * (i % 2 == 0 ? 1 : -1.3);
			double span = 0.30 + 0.60 * PlanetNine.hash(i, 442);
			double r = ang * (1.09 + 0.30 * PlanetNine.hash(i, 443));

			// Arcs are kept at least 0.03° wide so they stay visible on a small mouth.
			arc(mesh, dir, basis[0], basis[1], r, r + Math.max(0.0005235987755982988, ang * 0.02),
					a, a + span, SkyMesh.argb(i % 3 == 0 ? 0xFFE8C0 : 0xE8F4FF, 0.75f * bright),
					SkyMesh.argb(0xE8F4FF, 0));
		}

		// Two bright crescents rotating on opposite sides of the rim.
		double crescent = partial * 0.035;

		arc(mesh, dir, basis[0], basis[1], ang * 0.95, ang * 1.07,
				crescent, crescent + 0.70, SkyMesh.argb(0xFFFFFF, bright), SkyMesh.argb(0xFFFFFF, 0));
		// The offset of π puts this crescent opposite the first.
		arc(mesh, dir, basis[0], basis[1], ang * 0.95, ang * 1.05,
				crescent + Math.PI, crescent + Math.PI + 0.45,
				SkyMesh.argb(0xD8F8FF, 0.8f * bright), SkyMesh.argb(0xD8F8FF, 0));

		// A cross flare while the mouth is still small.
		if (ang < 2 * DEGREE) {
			mesh.cross(dir, right, up, ang * 3.5 + 0.010471975511965976, 0.0010471975511965976,
					SkyMesh.argb(0xE8FCFF, 0.8f * bright), SkyMesh.argb(0x8CE8FF, 0));
		}

		AnomalySky.end(mesh);
	}

	/** The flash behind the camera after leaving the wormhole, fading out. */
	static void exit(SkyMesh mesh, Vec3 right, Vec3 up, double partial) {
		double age = WormClient.outAge(partial);

		// The flash lasts 30 units of age. Its radius shrinks quadratically from 38.6° to 0.6°; at
		// age 15 it is 10.1°.
		if (age < 0 || age > 30) {
			return;
		}

		Vec3 dir = WormClient.forward().scale(-1);
		Vec3[] basis = SkyMesh.basis(dir);
		float fade = (float) (1 - age / 30);
		double r = (0.6 + 38.0 * Math.pow(1 - age / 30, 2)) * DEGREE;

		AnomalySky.begin(mesh, true);

		mesh.annulus(dir, basis[0], basis[1], r * 0.85, r,
				SkyMesh.argb(0x8CE8FF, 0), SkyMesh.argb(0xFFFFFF, fade), 48);

		mesh.annulus(dir, basis[0], basis[1], r, r * 1.5,
				SkyMesh.argb(0x8CE8FF, 0.6f * fade), SkyMesh.argb(0x2060C0, 0), 48);

		mesh.cross(dir, right, up, r * 2 + 2 * DEGREE, 0.0020943951023931952,
				SkyMesh.argb(0xFFFFFF, fade), SkyMesh.argb(0x8CE8FF, 0));

		AnomalySky.end(mesh);
	}

	/**
	 * Draws the tunnel sky while passing through the wormhole. Returns false
	 * when not passing.
	 */
	static boolean interior(SkyMesh mesh, Vec3 right, Vec3 up, double partial) {
		if (!WormClient.passing()) {
			return false;
		}

		// A negative age is clamped so the fades below start from zero.
		double age = Math.max(0, WormClient.age(partial));
		double hop = Mth.clamp(age / 200, 0, 1); // progress through the passage, 0 to 1
		Vec3 forward = WormClient.forward();
		Vec3[] basis = SkyMesh.basis(forward);
		Vec3 t0 = basis[0];
		Vec3 t1 = basis[1];
		boolean opaque = Quality.low();

		// Opaque dark backdrop over the whole sphere.
		AnomalySky.begin(mesh, false);

		// Three 60° bands from the forward pole to the back pole cover the whole sphere.
		for (int i = 0; i < 3; i++) {
			double a = Math.PI * i / 3;
			double b = Math.PI * (i + 1) / 3;

			mesh.annulus(forward, t0, t1, a, b, 0xFF02030A, 0xFF02030A, 24);
		}

		AnomalySky.end(mesh);

		AnomalySky.begin(mesh, true);

		// Everything translucent fades in over the first 16 units of age.
		float bright = (float) Mth.clamp(age / 16, 0, 1);

		// Rings rushing outward from the point ahead, shifting from cool to warm
		// as the passage progresses.
		float corona = (float) hop;
		int solar = AnomalySky.mix(0x58C8FF, 0xFFB070, corona);
		int flare = AnomalySky.mix(0xE8FCFF, 0xFFF0DC, corona);
		int bands = opaque ? 6 : 11;
		// The sine term adds a surge mid-passage and is zero at both ends.
		double drift = age * 0.016 + 0.9 * Math.sin(Math.PI * hop) * hop;

		for (int i = 0; i < bands; i++) {
			double phase = drift + (double) i / bands;
			// Wrapping phase into [0, 1) recycles each ring. Lit is zero at both ends of that
			// range, so the jump from 171° back to 3° is unseen.
			phase -= Math.floor(phase);
			double r = DEGREE * (3.0 + 168.0 * Math.pow(phase, 1.5));
			double w = DEGREE * (0.50 + 7.0 * phase);
			float lit = (float) (Math.pow(Math.sin(Math.PI * phase), 0.7) * 0.8) * bright;

			if (Quality.glow()) {
				// The radii are clamped to [0, π], the range of angles from the pole.
				mesh.annulus(forward, t0, t1, Math.max(0, r - w * 2.4), r,
						SkyMesh.argb(solar, 0), SkyMesh.argb(solar, 0.3f * lit), 64);

				mesh.annulus(forward, t0, t1, r, Math.min(Math.PI, r + w * 1.6),
						SkyMesh.argb(solar, 0.3f * lit), SkyMesh.argb(solar, 0), 64);
			}

			mesh.annulus(forward, t0, t1, Math.max(0, r - w), r,
					SkyMesh.argb(flare, 0), SkyMesh.argb(flare, lit), 64);

			mesh.annulus(forward, t0, t1, r, Math.min(Math.PI, r + w * 0.5),
					SkyMesh.argb(flare, lit), SkyMesh.argb(flare, 0), 64);
		}

		// Streaks flowing outward from the point ahead.
		int streamers = opaque ? 26 : Quality.high() ? 90 : 56;

		for (int i = 0; i < streamers; i++) {
			double a = PlanetNine.hash(i, 451) * Math.PI * 2 + age * 0.0025;
			// Each streamer gets its own speed.
			double phase = PlanetNine.hash(i, 452) + age * 0.011 * (0.6 + PlanetNine.hash(i, 453));

			phase -= Math.floor(phase);

			double inner = DEGREE * (4.0 + 150.0 * Math.pow(phase, 1.4));
			double len = DEGREE * (2.0 + 26.0 * phase);
			float shine = (float) (Math.sin(Math.PI * phase) * 0.85) * bright;
			// The share of warm streamers grows with hop.
			int tint = PlanetNine.hash(i, 454) < hop
					? (i % 3 == 0 ? 0xFFD0A0 : 0xFFF2DC)
					: (i % 3 == 0 ? 0xA8CCFF : 0xE8F4FF);

			// The outer end is capped at 176.4° so streaks stop short of the back pole.
			mesh.ray(forward, t0, t1, a, inner, Math.min(3.078760800517997, inner + len),
					0.0017453292519943296 * (1 + 2.5 * phase), 0.00034906585039886593,
					SkyMesh.argb(tint, shine), SkyMesh.argb(tint, 0));
		}

		// The light ahead, swelling sharply near the end of the passage.
		double core = DEGREE * (1.2 + 26.0 * Math.pow(hop, 3)
				+ 110.0 * Math.pow(Mth.clamp((hop - 0.90) / 0.10, 0, 1), 2));
		float coronaPulse = (float) (0.88 + 0.12 * Math.sin(age * 0.45));

		mesh.annulus(forward, t0, t1, 0, core,
				SkyMesh.argb(0xFFFFFF, bright * coronaPulse),
				SkyMesh.argb(0xFFE4B8, 0.9f * bright * coronaPulse), 48);

		mesh.annulus(forward, t0, t1, core, Math.min(Math.PI, core * 2.6),
				SkyMesh.argb(0xFFC890, 0.6f * bright), SkyMesh.argb(0xFF8040, 0), 48);

		int glints = opaque ? 6 : 12;

		for (int i = 0; i < glints; i++) {
			double a = i * 2 * Math.PI / glints + age * 0.006;

			mesh.ray(forward, t0, t1, a, core,
					core * (2.2 + 2.6 * PlanetNine.hash(i, 455)), core * 0.10, 0,
					SkyMesh.argb(0xFFF0DC, 0.5f * bright * coronaPulse), SkyMesh.argb(0xFFF0DC, 0));
		}

		// The entrance behind, shrinking as the passage progresses.
		Vec3 behind = forward.scale(-1);
		// Shrinks from 46.8° at hop 0 to 0.8° at hop 1.
		double dusk = DEGREE * (0.8 + 46.0 * Math.pow(1 - hop, 2.2));

		mesh.annulus(behind, t0, t1, 0, dusk * 0.85, SkyMesh.argb(0x0A1430, 0.9f),
				SkyMesh.argb(0x183870, 0.9f), 40);

		mesh.annulus(behind, t0, t1, dusk * 0.85, dusk,
				SkyMesh.argb(0x58C8FF, 0.9f), SkyMesh.argb(0xE8FCFF, 1f), 40);

		mesh.annulus(behind, t0, t1, dusk, Math.min(Math.PI, dusk * 1.5),
				SkyMesh.argb(0x8CE8FF, 0.5f), SkyMesh.argb(0x2060C0, 0), 40);

		// The bubble to aim at, shown while not yet caught.
		long seed = WormClient.seed();

		if (!WormClient.caught() && age >= 20 && age <= 175) {
			// This fades in from age 20 to 40 and out from 163 to 175.
			float live = (float) (Mth.clamp((age - 40.0 + 20.0) / 20, 0, 1)
					* Mth.clamp((175.0 - age) / 12, 0, 1));
			Vec3 bubble = Wormhole.bubble(seed, age, forward);
			Vec3[] bb = SkyMesh.basis(bubble);
			double size = DEGREE * (1.5 + 0.2 * Math.sin(age * 0.3));

			mesh.annulus(bubble, bb[0], bb[1], 0, size * 0.7,
					SkyMesh.argb(0x0C0618, 0.95f * live), SkyMesh.argb(0x3A1C78, 0.9f * live), 24);

			mesh.annulus(bubble, bb[0], bb[1], size * 0.7, size,
					SkyMesh.argb(0x9A6CFF, live), SkyMesh.argb(0xE8FFFF, live), 24);

			mesh.annulus(bubble, bb[0], bb[1], size, size * 2.6,
					SkyMesh.argb(0x9CF0FF, 0.5f * live), SkyMesh.argb(0x9CF0FF, 0), 24);

			mesh.cross(bubble, right, up, size * 3.2, 0.0012217304763960308,
					SkyMesh.argb(0xE8FFFF, 0.8f * live), SkyMesh.argb(0x9CF0FF, 0));

			// Aim progress as an arc around the bubble, starting from the top.
			float aimed = WormClient.aimShare();

			if (aimed > 0) {
				// The sweep is 2π × aimed; at aimed = 0.5 it draws half a circle. Arc dims both
				// ends to the 0.6 colour.
				arc(mesh, bubble, bb[0], bb[1], size * 1.5, size * 1.8, -Mth.HALF_PI,
						-Mth.HALF_PI + Mth.TWO_PI * aimed, SkyMesh.argb(0xFFFFFF, 0.95f),
						SkyMesh.argb(0xFFFFFF, 0.6f));
			}
		}

		// A widening ring where the bubble was caught.
		double swallow = WormClient.caughtAge(partial);

		if (swallow >= 0 && swallow < 18.0) {
			// The bubble path is taken at the age it was caught, so the ring stays where it was
			// caught.
			Vec3 bubble = Wormhole.bubble(seed, age - swallow, forward);
			Vec3[] bb = SkyMesh.basis(bubble);
			float shut = (float) (1 - swallow / 18.0);
			// The ring widens from 1.5° to 10.5° over 18 units while fading.
			double size = DEGREE * (1.5 + 9.0 * (1.0 - shut));

			mesh.annulus(bubble, bb[0], bb[1], size * 0.8, size,
					SkyMesh.argb(0x9CF0FF, 0), SkyMesh.argb(0xFFFFFF, shut), 32);

			mesh.annulus(bubble, bb[0], bb[1], size, size * 1.4,
					SkyMesh.argb(0xFFFFFF, shut), SkyMesh.argb(0x9A6CFF, 0), 32);
		}

		AnomalySky.end(mesh);

		return true;
	}
}

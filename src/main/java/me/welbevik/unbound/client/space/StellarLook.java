package me.welbevik.unbound.client.space;

import java.util.List;
import java.util.Random;

import me.welbevik.unbound.space.epilogue.Overlook;
import me.welbevik.unbound.space.stellar.StarPlace;
import me.welbevik.unbound.space.stellar.StarPlaces;

import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * The sky appearance of one special star place; {@link #of} picks it.
 */
abstract class StellarLook {

	/**
	 * One frame's drawing state: the mesh being filled, the camera and the parts
	 * recorded so far.
	 *
	 * <p>
	 * {@link #part} brackets a run of quads and says whether it is drawn additive.
	 */
	static final class Frame {
		final SkyMesh mesh;
		final Vec3 eye;
		final Vec3 center;
		final Vec3 up;
		final Vec3 left;
		final double seconds;
		final double ticks;
		final boolean motion;
		final double reach;
		private final List<StellarSky.Part> parts;

		Frame(SkyMesh mesh, Vec3 eye, Vec3 center, Vec3 up, Vec3 left, double seconds, double ticks,
				boolean motion, double reach, List<StellarSky.Part> parts) {
			this.mesh = mesh;
			this.eye = eye;
			this.center = center;
			this.up = up;
			this.left = left;
			this.seconds = seconds;
			this.ticks = ticks;
			this.motion = motion;
			this.reach = reach;
			this.parts = parts;
		}

		/** Records the quads added since {@code from} as one part. */
		void part(int from, boolean additive) {
			// Runs that added no quads are not recorded.
			if (this.mesh.quads > from) {
				this.parts.add(new StellarSky.Part(from, this.mesh.quads - from, additive, false));
			}
		}

		/** The unit direction from the eye to {@code point}, or forward if they coincide. */
		Vec3 toward(Vec3 point) {
			Vec3 d = point.subtract(this.eye);
			double len = d.length();
			// Closer than 1e-6 the direction is undefined, so it falls back to -Z.
			return len < 1.0E-6D ? new Vec3(0.0D, 0.0D, -1.0D) : d.scale(1.0D / len);
		}
	}

	private static final StellarLooks.Star[] NONE = new StellarLooks.Star[0];

	/** This place's look, or {@code null} if it has none. */
	static @Nullable StellarLook of(@Nullable StarPlace place) {
		// Places are matched by identity; a null place has no look.
		if (place == Overlook.PLACE) return OverlookSky.LOOK;
		if (place == StarPlaces.SGR_A) return FocusSky.LOOK;
		if (place == StarPlaces.MAGNETAR) return MagnetarSky.LOOK;
		if (place == StarPlaces.TABBY) return TabbySky.LOOK;
		if (place == StarPlaces.HELIX) return HelixSky.LOOK;
		if (place == StarPlaces.CRAB) return CrabSky.LOOK;
		if (place == StarPlaces.CYGNUS) return CygnusSky.LOOK;
		return null;
	}

	/** The nebula wash behind everything. */
	abstract int[] nebula(int seed, int count);

	/** How many backdrop stars to scatter. */
	int backdropStars() {
		return 2400;
	}

	/** Scatters faint stars in random directions across the sky. */
	void backdrop(SkyMesh mesh, Random random, int count) {
		// Plain RGB; SkyMesh.argb adds the alpha.
		final int[] tints = {0xFFFFFF, 0xDCE8FF, 0xBCD2FF, 0xFFF0D8, 0xFFE0B8};
		for (int i = 0; i < count; i++) {
			// Normalising three Gaussians gives directions spread evenly over the sphere.
			Vector3f d = new Vector3f(
					(float) random.nextGaussian(),
					(float) random.nextGaussian(),
					(float) random.nextGaussian()).normalize();
			float mag = random.nextFloat();
			// Squaring skews stars toward faint ones. Size runs 0.05 to 0.16 (scaled by 1/100) and
			// alpha 0.3 to 1.
			mag *= mag;
			double a = 0.05D + mag * 0.11D;
			mesh.dot(d.x, d.y, d.z, a / 100.0D, SkyMesh.argb(tints[random.nextInt(tints.length)], 0.3F + 0.7F * mag));
		}
	}

	/** Adds glow puffs behind everything; none by default. */
	void puffs(List<StellarSky.Puff> out, Random random) {
	}

	/** Extra drawing on top of the sky; nothing by default. */
	void over(Frame frame) {
	}

	/** Its landmark stars; none by default. */
	StellarLooks.Star[] stars() {
		return NONE;
	}

	/** How much the star lights nearby rock. */
	abstract float light();

	abstract int lightTint();

	/** The halo tint, the star's own colour by default. */
	int glowTint(StellarLooks.Star star) {
		return star.tint();
	}

	/** A soft ribbon from {@code a} to {@code b}, turned to face the eye. */
	static void beam(Frame frame, Vec3 a, Vec3 b, double w0, double w1, int tint, float lum, float spin) {
		Vec3 axis = b.subtract(a);
		Vec3 mid = a.add(b).scale(0.5D).subtract(frame.eye);
		Vec3 side = axis.cross(mid);
		// The side vector vanishes when the beam has no length or points along the line of sight,
		// leaving no width to draw.
		if (side.lengthSqr() < 1.0E-9D) {
			return;
		}
		side = side.normalize();
		AnomalySky.soft(frame.mesh, frame.eye, a, b, side.scale(w0), side.scale(w1), tint, lum, spin);
	}

	/** A unit Gaussian centred on {@code mu}. */
	static double bell(double x, double mu, double sigma) {
		double z = (x - mu) / sigma;
		// The peak is 1 at mu, not unit area; one sigma away it is about 0.61.
		return Math.exp(-z * z * 0.5D);
	}

	/**
	 * Ridged noise: bright along thin curves, which is what threads and fibres
	 * look like.
	 */
	static double ridge(double x, double y, double z, int octaves, double pow) {
		// 1 − |2f − 1| peaks at 1 where fbm is 0.5 and falls off either side; a higher pow thins
		// the bright curves.
		return Math.pow(1.0D - Math.abs(2.0D * StellarNebula.fbm(x, y, z, octaves) - 1.0D), pow);
	}

}

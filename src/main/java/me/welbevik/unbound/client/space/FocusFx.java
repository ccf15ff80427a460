package me.welbevik.unbound.client.space;

import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.moment.Stage;
import me.welbevik.unbound.space.focus.Focus;
import me.welbevik.unbound.space.stellar.StarPlaces;
import me.welbevik.unbound.util.Rgb;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Client effects for the oculus eye's focus spot in interstellar space: a
 * pulsing star hung below the spot, with a beam down to a glowing base.
 * Silent if nothing holds focus.
 */
public final class FocusFx {
	/** Drop from the focus spot to the star's head. */
	private static final double BELOW = 1.6;
	/** Drop from the focus spot to the end of the beam below the head. */
	private static final double FLOOR = 9.9;

	/**
	 * Guards init so feed is registered with Stage only once; later calls do nothing.
	 */
	private static boolean ready;

	private FocusFx() {
	}

	public static void init() {
		if (ready) return;
		ready = true;
		Stage.source(FocusFx::feed);
	}

	private static void feed(Stage.Frame frame) {
		// Nothing is drawn without a level or outside the interstellar dimension.
		if (frame.level == null || !StarPlaces.INTERSTELLAR.equals(frame.level.dimension())) return;
		Vec3 spot = Focus.spot("oculus_eye");
		if (spot == null) return;
		// Beyond the quality-scaled reach the whole effect is skipped rather than drawn faintly.
		if (frame.camera.distanceTo(spot) > Quality.far(96.0)) return;
		star(frame, spot.add(0, -BELOW, 0), spot.add(0, -FLOOR, 0));
	}

	/**
	 * Draws the star at the head, its four points and diagonals, and the beam
	 * from the head down to the tail.
	 */
	private static void star(Stage.Frame frame, Vec3 head, Vec3 tail) {
		// Wrapping keeps the clock small enough for float sine phases to stay smooth; the
		// animation jumps once at each wrap.
		float clock = (float) (frame.time % 100_000.0);

		// Slow breathing and a faster flicker; the warmth drifts between gold and
		// pale blue.
		float breathe = 0.9F + 0.1F * Mth.sin(clock * 0.052F);
		float flicker = 0.94F + 0.06F * Mth.sin(clock * 0.61F + 1.3F);
		// The mix factor runs 0 to 1, so the warmth swings fully between the two tints. At sin 0
		// they mix evenly.
		int warmth = Rgb.mix(0xFFE6A8, 0xCFE4FF, 0.5F + 0.5F * Mth.sin(clock * 0.021F));

		boolean glow = Quality.glow();
		// The extra layers need glow and at least three quality layers.
		boolean extra = glow && Quality.layers(3) >= 3;

		// The bright centre, with glow layers on higher quality.
		frame.star(new Stage.Star(head, 0xFFFFFF, 6.0F * breathe * flicker, 1.0F));
		if (glow) frame.star(new Stage.Star(head, warmth, 12.0F * breathe, 0.6F));
		if (extra) frame.star(new Stage.Star(head, 0xFFE6A8, 22.0F * breathe, 0.25F));

		// The four points along the X and Z axes.
		for (int i = 0; i < 4; i++) {
			// Points 0 and 1 run along +X and -X, points 2 and 3 along +Z and -Z.
			double ax = i == 0 ? 1 : i == 1 ? -1 : 0;
			double az = i == 2 ? 1 : i == 3 ? -1 : 0;
			// A phase step of 1.57 puts each point about a quarter turn behind the last. Lengths
			// stay between 7.225 and 8.5.
			float live = 0.85F + 0.15F * Mth.sin(clock * 0.09F + i * 1.57F);
			Vec3 dir = head.add(ax * 8.5 * live, 0.0, az * 8.5 * live);
			frame.ray(new Stage.Ray(dir, head, 0xFFE6A8, 0.20F, 2.2F, 0.85F * breathe));
			if (glow) frame.ray(new Stage.Ray(dir, head, warmth, 0.8F, 5.0F, 0.30F * breathe));
			if (extra) {
				// The diagonals breathe on their own cycle.
				double reach = 8.5 * 0.5 * (0.85 + 0.15 * Mth.sin(clock * 0.07F + i * 2.1F));
				// Signs give (+,+), (+,-), (-,+), (-,-) for i 0 to 3. 0.7071 is about 1/sqrt 2, so
				// the reach lies on the diagonal: 2.975 to 4.25.
				Vec3 mid = head.add((i < 2 ? 1 : -1) * reach * 0.7071, 0.0, (i % 2 == 0 ? 1 : -1) * reach * 0.7071);
				frame.ray(new Stage.Ray(mid, head, 0xFFFFFF, 0.12F, 1.2F, 0.5F * breathe));
			}
		}

		// The beam from the head down to the tail.
		frame.ray(new Stage.Ray(head, tail, 0xFFE6A8, 0.9F, 4.6F, 0.4F * breathe));
		if (extra) frame.ray(new Stage.Ray(head, tail, 0xFFFFFF, 0.3F, 1.0F, 0.35F * flicker));

		if (glow) {
			// Light and sparks at the foot of the beam.
			frame.light(new Stage.Light(tail.add(0, 0.1, 0), 6.5F, 0xFFE6A8, 0.55F * breathe));
			frame.embers(new Stage.Embers(tail, "spark", 0xFFE6A8, 0xFFFFFF, 26, 2.2F, 8.3F, -0.030F, 0.26F, 0.6F, 0x100B));
		}
	}
}

/*
 * Runs the flipped scope view for the weave road: a timed 650 ms flip, tracing of the figures of
 * unknown places, a call that points at the nearest unknown place, and the painting of all of it.
 * frame is the per-tick step: it copies the sky time, clears an expired call, and advances or
 * resets each place's tracing against the gaze. paint later reads the same state (traced,
 * sensedAt, called, time) to draw the cloth up to a sweeping seam, then the darns, the figures and
 * the arrow. Figures are built fresh from path on every use, and two of them move with time. The
 * from and to arrays are shared scratch outputs for every projection.
 */
package me.welbevik.unbound.client.observe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.welbevik.unbound.client.ClientProgress;
import me.welbevik.unbound.client.gui.Texts;
import me.welbevik.unbound.client.gui.Ui;
import me.welbevik.unbound.client.space.far.WeaveFarClient;
import me.welbevik.unbound.network.ObservationPayload;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.sky.Rift;
import me.welbevik.unbound.sky.SkyFrame;
import me.welbevik.unbound.sky.SkyMap;
import me.welbevik.unbound.space.far.FarFigure;
import me.welbevik.unbound.space.far.FarPlace;
import me.welbevik.unbound.space.far.FarPlaces;
import me.welbevik.unbound.space.far.FarRoads;
import me.welbevik.unbound.space.far.weave.WeavePlaces;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * The flipped scope view for the weave road. Flipping the scope draws the sky as woven cloth, and each
 * place not yet known shows as a figure that is traced point by point to find it.
 *
 * <p>Calling picks the nearest unknown place and points an arrow toward it for a while.
 */
final class WeaveSigns {

	/**
	 * Cloth and thread colours; each draw passes them through Ui.alpha to scale their opacity.
	 */
	private static final int CLOTH = 0xFF1C0E2C;
	private static final int WARP = 0xFF5A3A88;
	private static final int WEFT = 0xFF452C6C;
	private static final int OVER = 0xFFA87CE0;
	private static final int MIST = 0xFF8CFFD8;

	/**
	 * Lifetime of a call; frame drops called once more than CALL_SECONDS * 1000 = 8000 ms have
	 * passed since calledAt.
	 */
	private static final float CALL_SECONDS = 8f;

	private final Observation observation;
	private boolean flipped;
	/**
	 * -1 means never toggled; amount then treats the transition as finished, so it gives 0 while
	 * unflipped.
	 */
	private long flipAt = -1;
	/**
	 * Number of figure points already hit, per place id. It goes back to 0 on a slip or on release
	 * mid-figure, and stays at the figure length once complete.
	 */
	private final Map<String, Integer> traced = new HashMap<>();
	/**
	 * Entries are added when a place is first sensed and are never removed here. So the sensed
	 * toast plays once per place, and the next-point marker in sign appears only after that.
	 */
	private final Map<String, Long> sensedAt = new HashMap<>();
	/**
	 * Scratch outputs for view.project, so their values are only good until the next projection.
	 */
	private final float[] from = new float[2];
	private final float[] to = new float[2];
	private @Nullable String called;
	private long calledAt = -1;
	/**
	 * Copied from observation.skyTime at the start of each frame. path and paint animate from it,
	 * so painting uses the time of the last frame call.
	 */
	private float time;

	WeaveSigns(Observation observation) {
		this.observation = observation;
	}

	/**
	 * Unlocked by the warp progress record, or by a player who has infinite materials.
	 */
	static boolean unlocked() {
		Minecraft minecraft = Minecraft.getInstance();
		return ClientProgress.get().has("ringwright/warp") || (minecraft.player != null && minecraft.player.hasInfiniteMaterials());
	}

	/**
	 * Raw progress is the elapsed time over 650 ms, clamped to 0..1; for example, 325 ms after a
	 * flip gives 0.5 before easing. The flipped state gets the eased value and the unflipped state
	 * gets one minus it, so the cloth grows in or drains out.
	 */
	float amount(long now) {
		float t = flipAt < 0 ? 1f : Mth.clamp((now - flipAt) / 650f, 0f, 1f);
		t = Ui.easeInOut(t);
		return flipped ? t : 1f - t;
	}

	boolean flipped() {
		return flipped;
	}

	/**
	 * When locked, nothing changes and false is returned; the locked toast only shows once
	 * boss/spinner is recorded. A toggle in the middle of a transition restarts the clock, so
	 * amount jumps rather than reversing: turning off at 0.3 flipped starts again from 1.
	 */
	boolean toggle(long now) {
		if (!unlocked()) {
			if (ClientProgress.get().has("boss/spinner")) observation.toast(Component.translatable(key("locked")), Ui.TEXT_DIM, now, 3f);
			return false;
		}
		flipped = !flipped;
		flipAt = now;
		Ui.play(ModSounds.layer(SoundEvents.WOOL_PLACE), flipped ? 0.6f : 0.8f, 0.9f);
		Ui.play(ModSounds.layer(SoundEvents.UI_LOOM_SELECT_PATTERN), flipped ? 0.6f : 0.9f, 0.7f);
		Ui.play(ModSounds.layer(SoundEvents.AMETHYST_BLOCK_RESONATE), flipped ? 0.5f : 0.8f, 0.4f);
		if (flipped) observation.toast(Component.translatable(key("flipped")), 0xFFB27CFF, now, 3f);
		return true;
	}

	private static String key(String id) {
		return "space.unbound.far.weave.scope." + id;
	}

	private static List<FarPlace> places() {
		return FarPlaces.of(FarRoads.WEAVE);
	}

	/**
	 * A place counts as known once the client has its record.
	 */
	private static boolean known(FarPlace place) {
		return ClientProgress.get().has(place.record());
	}

	private static Vector3f center(FarPlace place) {
		return SkyFrame.direction(place.azimuth(), place.altitude());
	}

	/**
	 * A point of a figure, given as an offset in degrees from its place's centre; the azimuth offset is
	 * widened toward the zenith so the figure keeps its shape.
	 */
	private static Vector3f point(FarPlace place, float[] offset) {
		// The cosine is floored at 0.3, so the azimuth widening is at most about 3.33x near the
		// zenith instead of blowing up. At altitude 60 the cosine is 0.5, so a 4 degree offset
		// becomes 8 degrees of azimuth.
		float cos = Math.max(0.3f, Mth.cos(place.altitude() * Mth.DEG_TO_RAD));
		return SkyFrame.direction(place.azimuth() + offset[0] / cos, place.altitude() + offset[1]);
	}

	/**
	 * Offsets are in degrees from the place's centre. Because two shapes depend on time, the point
	 * being traced can drift while the player follows it.
	 */
	private float[][] path(FarPlace place) {
		if (place == WeavePlaces.SARGASSO) {
			int points = 8;
			float[][] path = new float[points][];
			// The whole spiral turns slowly with time; its 8 points run t from 0 to 1 over a fixed
			// angle sweep.
			float phase = time * 0.18f;
			for (int i = 0; i < points; i++) {
				float t = i / (float) (points - 1);
				float angle = 8.796459f * t + phase;
				// Each winding narrows toward the centre.
				float radius = Mth.lerp(t, 9f, 0.6f);
				path[i] = new float[]{Mth.cos(angle) * radius, Mth.sin(angle) * radius};
			}
			return path;
		}
		if (place == WeavePlaces.SCARFIELD) {
			int points = 8;
			float[][] path = new float[points][];
			// Sway ranges from 0.4 to 1.1 and scales every amplitude.
			float sway = 0.75f + 0.35f * Mth.sin(time * 0.9f);
			for (int i = 0; i < points; i++) {
				// The x offset runs from -8.5 to 8.65 in steps of 2.45. The height falls from 2.8
				// at i=0 to 1.4 at i=7, before sway is applied.
				float across = -8.5f + i * 2.45f;
				// Down one reed, up the next: rise and fall across the ribbon is all there is to walk.
				float sign = (i % 2 == 0) ? -1f : 1f;
				float amplitude = (2.8f - i * 0.20f) * sway;
				path[i] = new float[]{across, sign * amplitude};
			}
			return path;
		}
		float[][] sign = WeaveFarClient.sign(place, time);
		// Five-point zigzag used when the road gives no sign for this place.
		return sign != null ? sign : new float[][]{{-8, 0}, {-4, 4}, {0, -4}, {4, 4}, {8, 0}};
	}

	/**
	 * One frame of tracing. Returns true while flipped, and while unflipping until the cloth is half gone.
	 */
	boolean frame(ClientLevel level, Vector3f gaze, boolean hand, float tolerance, long now) {
		time = observation.skyTime;
		// A call expires even while unflipped, so it does not linger after the cloth is closed.
		if (called != null && now - calledAt > CALL_SECONDS * 1000f) called = null;
		// Unflipped, this reports true until amount falls to 0.5, matching the javadoc.
		if (!flipped) return amount(now) > 0.5f;
		for (FarPlace place : places()) {
			if (known(place)) continue;
			Vector3f center = center(place);
			float off = SkyFrame.between(gaze, center);
			// Sensing needs the gaze within 16 degrees of the centre and a reachable centre. It
			// fires only the first time per place.
			if (off < 16f && !sensedAt.containsKey(place.id()) && observation.reachable(center)) {
				sensedAt.put(place.id(), now);
				observation.toast(Component.translatable(key("sensed")), 0xFFB27CFF, now, 4f);
				Ui.play(ModSounds.layer(SoundEvents.AMETHYST_BLOCK_RESONATE), 0.5f, 0.9f);
			}
			float[][] figure = path(place);
			// Each place keeps its own progress, so several figures can be traced independently in
			// the same pass.
			int done = traced.getOrDefault(place.id(), 0);
			if (!hand) {
				// Letting go drops a half-traced figure.
				if (done > 0 && done < figure.length) traced.put(place.id(), 0);
				continue;
			}
			// A finished figure is skipped, so its PATTERN report is sent only at the moment of
			// completion.
			if (done >= figure.length) continue;
			// Beyond 30 degrees from the centre, the tracing neither advances nor slips, so
			// progress survives a glance away while the hand is held.
			if (off > 30f) continue;
			// The hit radius is 1.6 times the tolerance; a tolerance of 2 accepts a gaze within
			// 3.2 degrees of the next point.
			if (SkyFrame.between(gaze, point(place, figure[done])) < tolerance * 1.6f) {
				traced.put(place.id(), ++done);
				// The pitch argument rises with each point hit.
				Ui.play(ModSounds.layer(SoundEvents.UI_LOOM_SELECT_PATTERN), 0.7f + 0.1f * done, 0.8f);
				if (done >= figure.length) {
					observation.report(ObservationPayload.Kind.PATTERN, place.id());
					observation.toast(Component.translatable(key("found"), place.name()), Ui.GOLD, now, 5f);
					Ui.play(ModSounds.layer(SoundEvents.UI_LOOM_TAKE_RESULT), 0.8f, 1f);
					Ui.play(ModSounds.of("act.scope.weave"), 1.2f, 0.6f);
				}
			} else if (done > 0
				&& off(gaze, point(place, figure[done - 1]), point(place, figure[done])) > tolerance * 2.4f) {
				// Too far off the segment being traced: the thread lets go and the figure has to be
				// picked up again from the first stitch.
				traced.put(place.id(), 0);
				observation.toast(Component.translatable(key("slip")), Ui.RED, now, 1.6f);
				Ui.play(ModSounds.layer(SoundEvents.WOOL_BREAK), 0.7f, 0.8f);
			}
		}
		return true;
	}

	/**
	 * Widens the float directions to Vec3 for FarFigure.off.
	 */
	private static float off(Vector3f gaze, Vector3f a, Vector3f b) {
		return (float) FarFigure.off(
			new Vec3(gaze.x(), gaze.y(), gaze.z()),
			new Vec3(a.x(), a.y(), a.z()), new Vec3(b.x(), b.y(), b.z()));
	}

	/**
	 * Picks the unknown place whose centre is at the smallest angle from the aim. Returns false if
	 * no place is unknown or a call is still active. Returns true otherwise, including when
	 * currency is short and only the toast is shown. The cost is only compared here; the CALL
	 * report carries an empty id.
	 */
	boolean call(long now) {
		FarPlace best = null;
		float bestOff = Float.MAX_VALUE;
		for (FarPlace place : places()) {
			if (known(place)) continue;
			float off = SkyFrame.between(observation.aim(), center(place));
			if (off < bestOff) {
				bestOff = off;
				best = place;
			}
		}
		if (best == null || called != null) return false;
		int cost = 3;
		if (!observation.free() && observation.currency() < cost) {
			observation.toast(Texts.sky("call.short", cost), Ui.RED, now, 2.4f);
			return true;
		}
		called = best.id();
		calledAt = now;
		observation.report(ObservationPayload.Kind.CALL, "");
		observation.toast(Component.translatable(key("call")), 0xFFB27CFF, now, 3f);
		Ui.play(ModSounds.layer(SoundEvents.UI_LOOM_SELECT_PATTERN), 0.5f, 0.9f);
		return true;
	}

	/**
	 * Gives the sky directions of the figure's current points, or an empty list for an unknown id.
	 */
	List<Vector3f> pathOf(String id) {
		List<Vector3f> out = new ArrayList<>();
		FarPlace place = FarPlaces.byId(id);
		if (place != null) {
			for (float[] point : path(place)) out.add(point(place, point));
		}
		return out;
	}

	/**
	 * Produces text such as "flipped traced 3/8" or "face known".
	 */
	String describe(String id) {
		FarPlace place = FarPlaces.byId(id);
		if (place == null) return "no such place";
		return (flipped ? "flipped " : "face ")
			+ (known(place) ? "known" : "traced " + traced.getOrDefault(id, 0) + "/" + path(place).length);
	}

	/**
	 * The segment is dropped whole if either end fails to project.
	 */
	private void line(SkyBrush brush, SkyView view, Vector3f a, Vector3f b, float width, int color) {
		if (!view.project(a, from) || !view.project(b, to)) return;
		brush.line(from[0], from[1], to[0], to[1], width, color);
	}

	void paint(SkyBrush brush, SkyView view, SkyPainter painter) {
		float width = view.width();
		float height = view.height();
		// Uses Util.getMillis rather than a passed time, so the flip is painted on the wall clock.
		float mix = amount(Util.getMillis());
		if (mix <= 0f) return;
		// The cloth covers the view only out to the seam, which sweeps across as the scope flips.
		float seam = width * mix;
		brush.fill(0, 0, seam, height, Ui.alpha(CLOTH, 0.88f));
		weave(brush, view, seam, mix);
		darns(brush, view, painter, seam);

		// Everything before this call is the background; the signs and the arrow are drawn on the
		// next layer.
		brush.layer();
		for (FarPlace place : places()) sign(brush, view, painter, place, seam);
		arrows(brush, view, width, height);

		// The seam is drawn only during a transition; at mix 1 it would sit at the right edge.
		if (mix < 1f) {
			// The seam itself: a shadow and a coloured thread.
			brush.fill(seam - 10f, 0, seam, height, Ui.alpha(0xFF05020A, 0.40f));
			brush.line(seam, 0, seam, height, 3f, Ui.alpha(OVER, 0.9f));
			brush.line(seam + 2f, 0, seam + 2f, height, 1f, Ui.alpha(MIST, 0.5f));
		}
	}

	/** The cloth itself: a grid of warp and weft threads every six degrees. */
	private void weave(SkyBrush brush, SkyView view, float seam, float mix) {
		int step = 6;
		// Grid points cover azimuth 0 to 354 and elevation -12 to 78, each joined to its upward
		// and sideways neighbour.
		for (int a = 0; a < 360; a += step) {
			for (int e = -12; e < 84; e += step) {
				Vector3f here = SkyFrame.direction(a, e);
				Vector3f up = SkyFrame.direction(a, e + step);
				Vector3f side = SkyFrame.direction(a + step, e);
				if (!view.project(here, from)) continue;
				// Starting points past the seam, plus a 40 pixel margin, are skipped; the lines
				// from kept points are not cut at the seam.
				if (from[0] > seam + 40f) continue;
				if (!view.onScreen(from[0], from[1], 40f)) continue;
				float x = from[0];
				float y = from[1];
				// Crossings alternate like a checkerboard: at a warp crossing the upward thread is the
				// heavier one, otherwise the sideways one, which also gets a short over-stitch.
				boolean warp = ((a / step + e / step) & 1) == 0;
				if (view.project(up, to)) {
					brush.line(x, y, to[0], to[1], warp ? 2.5f : 1.5f, Ui.alpha(warp ? WARP : 0xFF3A2460, 0.75f * mix));
				}
				if (view.project(side, to)) {
					brush.line(x, y, to[0], to[1], warp ? 1.5f : 2.5f, Ui.alpha(warp ? 0xFF3A2460 : WEFT, 0.75f * mix));
					if (!warp) {
						float mx = (x + to[0]) / 2f;
						float my = (y + to[1]) / 2f;
						brush.line(mx - (to[0] - x) * 0.2f, my - (to[1] - y) * 0.2f,
							mx + (to[0] - x) * 0.2f, my + (to[1] - y) * 0.2f, 2f, Ui.alpha(OVER, 0.35f * mix));
					}
				}
				// Mist beads on the cloth above 40 degrees, larger and brighter toward the zenith.
				if (e > 40 && (a / step) % 3 == 0 && warp) {
					brush.disc(x, y, 1.5f + (e - 40) * 0.05f, Ui.alpha(MIST, 0.25f * mix * (e - 40) / 44f));
				}
			}
		}
	}

	/** The darns: a hatched patch over each visible rift, with a glow in the rift's tint. */
	private void darns(SkyBrush brush, SkyView view, SkyPainter painter, float seam) {
		for (Rift rift : SkyMap.RIFTS) {
			Vector3f center = rift.direction();
			// Only rifts whose centre projects left of the seam, and that the painter reports as
			// seen, get a darn.
			if (!view.project(center, from) || from[0] > seam) continue;
			float held = painter.seen(center);
			if (held <= 0f) continue;
			float x = from[0];
			float y = from[1];
			// Each half-side is 4 degrees in pixels, with 9 hatch lines each way spaced size / 5
			// apart.
			float size = 4f * view.pixelsPerDegree();
			// One hatch of the mend: crossing threads in two fixed colours.
			for (int i = -4; i <= 4; i++) {
				float at = i * size / 5f;
				brush.line(x - size, y + at, x + size, y + at, 1.5f, Ui.alpha(0xFFD8C8F0, 0.5f * held));
				brush.line(x + at, y - size, x + at, y + size, 1.5f, Ui.alpha(0xFF8C6CC0, 0.45f * held));
			}
			brush.disc(x, y, size * 0.4f, Ui.alpha(rift.tint(), 0.25f * held));
		}
	}

	private void sign(SkyBrush brush, SkyView view, SkyPainter painter, FarPlace place, float seam) {
		Vector3f center = center(place);
		if (!view.project(center, from)) return;
		// A 20 pixel margin past the seam lets signs begin just before the cloth edge.
		if (from[0] > seam + 20f) return;
		float held = painter.seen(center);
		if (held <= 0f) return;
		boolean known = known(place);
		// The alpha is forced opaque so Ui.alpha alone sets the opacity.
		int kind = 0xFF000000 | place.tint();
		int dye = Ui.mix(kind, 0xFFFFFFFF, 0.55f);
		float[][] figure = path(place);
		// A known place draws every segment as done, whatever traced holds.
		int done = known ? figure.length : traced.getOrDefault(place.id(), 0);
		// Charge pulses between 0.3 and 1.0, offset by the place's index so signs do not pulse
		// together.
		float charge = 0.65f + 0.35f * Mth.sin(time * 2.2f + place.index());

		if (place == WeavePlaces.SARGASSO) {
			// Three wavy rings around the spiral, alternately turning each way.
			for (int band = 0; band < 3; band++) {
				float radius = 4f + band * 2.8f;
				float phase = time * (0.12f + band * 0.05f) * ((band % 2 == 0) ? 1f : -1f);
				Vector3f prev = null;
				for (int i = 0; i <= 20; i++) {
					float angle = phase + Mth.TWO_PI * i / 20f;
					float fray = 0.6f * Mth.sin(angle * 3f + band);
					Vector3f p = point(place, new float[]{Mth.cos(angle) * (radius + fray), Mth.sin(angle) * (radius + fray)});
					if (prev != null) line(brush, view, prev, p, 2f, Ui.alpha(kind, 0.25f * held));
					prev = p;
				}
			}
		}
		if (place == WeavePlaces.SCARFIELD) {
			// Slanted reeds above and below the figure.
			for (int reed = -6; reed <= 6; reed++) {
				for (int side = -1; side <= 1; side += 2) {
					line(brush, view,
						point(place, new float[]{reed * 1.7f, side * 7.5f}),
						point(place, new float[]{reed * 1.15f, side * 3.6f}),
						1.5f, Ui.alpha(kind, 0.22f * held));
				}
			}
		}
		if (place == WeavePlaces.FIRST_THREAD) {
			// A thread all the way around the sky at the place's altitude.
			for (int i = 0; i < 60; i++) {
				Vector3f a = SkyFrame.direction(i * 6f, place.altitude());
				Vector3f b = SkyFrame.direction((i + 1) * 6f, place.altitude());
				line(brush, view, a, b, 1.5f, Ui.alpha(kind, 0.18f * held));
			}
		}

		for (int i = 1; i < figure.length; i++) {
			Vector3f a = point(place, figure[i - 1]);
			Vector3f b = point(place, figure[i]);
			// A segment counts as done only when both of its ends are hit; the segment leading to
			// the next point is still drawn as pending.
			if (i < done) {
				line(brush, view, a, b, 8f, Ui.alpha(kind, 0.25f * held));
				line(brush, view, a, b, 3f, Ui.alpha(dye, 0.95f * held));
			} else {
				line(brush, view, a, b, 6f, Ui.alpha(kind, 0.12f * held));
				line(brush, view, a, b, 2f, Ui.alpha(kind, (0.45f + 0.3f * charge) * held));
			}
		}
		// The X marker on the next point appears only for unknown, unfinished, already sensed
		// places.
		if (!known && done < figure.length && sensedAt.containsKey(place.id())) {
			if (view.project(point(place, figure[done]), from)) {
				float pulse = 3f + 2f * charge;
				brush.line(from[0] - pulse, from[1] - pulse, from[0] + pulse, from[1] + pulse, 1.5f, Ui.alpha(dye, 0.9f * held));
				brush.line(from[0] - pulse, from[1] + pulse, from[0] + pulse, from[1] - pulse, 1.5f, Ui.alpha(dye, 0.9f * held));
			}
		}
	}

	/**
	 * Draws a pulsing disc if the called place's centre is on screen within a 20 pixel margin.
	 * Otherwise it draws an arrow placed 0.4 of the smaller screen side from the centre, along the
	 * direction view.toward gives. The shaft runs from -12 to +8 along that direction, with two
	 * barbs set perpendicular to it.
	 */
	private void arrows(SkyBrush brush, SkyView view, float width, float height) {
		FarPlace place = called == null ? null : FarPlaces.byId(called);
		if (place == null) return;
		Vector3f center = center(place);
		if (view.project(center, from) && view.onScreen(from[0], from[1], 20f)) {
			brush.disc(from[0], from[1], 14f + Mth.sin(time * 6f) * 4f, Ui.alpha(0xFFB27CFF, 0.25f));
			return;
		}
		float[] toward = new float[2];
		view.toward(center, toward);
		float cx = width / 2f;
		float cy = height / 2f;
		float spread = Math.min(width, height) * 0.4f;
		float ax = cx + toward[0] * spread;
		float ay = cy + toward[1] * spread;
		brush.line(ax - toward[0] * 12f, ay - toward[1] * 12f, ax + toward[0] * 8f, ay + toward[1] * 8f, 2.5f, Ui.alpha(0xFFB27CFF, 0.9f));
		brush.line(ax + toward[0] * 8f, ay + toward[1] * 8f, ax - toward[1] * 6f, ay + toward[0] * 6f, 2.5f, Ui.alpha(0xFFB27CFF, 0.9f));
		brush.line(ax + toward[0] * 8f, ay + toward[1] * 8f, ax + toward[1] * 6f, ay - toward[0] * 6f, 2.5f, Ui.alpha(0xFFB27CFF, 0.9f));
	}
}

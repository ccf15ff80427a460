package me.welbevik.unbound.client.space;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.moment.Stage;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.space.station.order.ConvoyDrone;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side flashes for convoy drone jumps: rings, stars, glows, rays and a
 * shock fed into {@link Stage}, plus the jump sound when a tracked drone
 * disappears.
 */
public final class ConvoyJumpFx {
	private ConvoyJumpFx() {}

	/** Tracks a drone's position and heading; a drone seen for the first time gets a small flash. */
	public static void seen(ConvoyDrone drone, Vec3 at, float yRot) {
		init();
		// Yaw to a horizontal heading: yRot 0 gives (0, 0, 1), yRot 90 gives (-1, 0, 0).
		var toRad = Math.toRadians(yRot);
		Vec3 dir = new Vec3(-Math.sin(toRad), 0.0, Math.cos(toRad));
		// A null previous entry means this is a first sighting. A drone dropped from LEAPS by
		// feed() counts as new again.
		var prev = LEAPS.put(drone.getId(), new Leap(at, dir));
		// first sighting of this drone: a small arrival flash
		if (prev == null && drone.level() instanceof ClientLevel level) {
			add(new Burst(at, dir, level.getGameTime(), false, drone.getId()));
		}
	}

	/** Adds a flash at the given spot; {@code byStation} picks the large one. */
	public static void burst(Vec3 at, Vec3 dir, boolean byStation) {
		init();
		var level = Minecraft.getInstance().level;
		if (level == null) return;
		// A zero-length direction falls back to +z so normalize() never sees a zero vector. The
		// game time doubles as the seed.
		add(new Burst(at, dir.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : dir.normalize(),
				level.getGameTime(), byStation, (int) level.getGameTime()));
	}

	// ─── state ────────────────────────────────────────────────────────────────

	private static final int JET = 0x4FE3FF;
	private static final int CORE = 0xEAFDFF;
	private static final int PALE = 0x9CF6FF;
	private static final double LIFE = 40.0;
	private static final double KICK = 16.0;

	private record Leap(Vec3 at, Vec3 dir) {}
	private record Burst(Vec3 at, Vec3 dir, double born, boolean station, int seed) {}

	private static final Map<Integer, Leap> LEAPS = new HashMap<>();
	private static final List<Burst> BURSTS = new ArrayList<>();

	private static boolean ready;

	private static void add(Burst b) {
		// Keeps at most seven bursts, dropping the oldest first.
		if (BURSTS.size() > 6) BURSTS.removeFirst();
		BURSTS.add(b);
	}

	private static void init() {
		if (ready) return;
		ready = true;
		// Registers the frame callback once, on the first seen() or burst() call.
		Stage.source(ConvoyJumpFx::feed);
	}

	private static void feed(Stage.Frame frame) {
		ClientLevel level = frame.level;
		if (level == null) return;

		// a tracked drone that is gone: flash and play the jump sound at its last
		// known spot; a live drone outside stage 4 is just dropped
		if (!LEAPS.isEmpty()) LEAPS.entrySet().removeIf(e -> {
			// A drone that is missing from the level or dead counts as having jumped. Returning
			// true drops its entry.
			if (!(level.getEntity(e.getKey()) instanceof ConvoyDrone d) || !d.isAlive()) {
				add(new Burst(e.getValue().at(), e.getValue().dir(), frame.time, true, e.getKey()));
				boom(e.getValue().at(), frame.camera);
				return true;
			}
			// A drone that is still alive but not in stage 4 is dropped without a flash.
			if (d.stage() != 4) return true;
			// keep our last read of the leap point for the flash
			e.setValue(new Leap(d.position(), e.getValue().dir()));
			return false;
		});

		if (BURSTS.isEmpty()) return;
		// 42 ticks covers the longest effect: the ring with a 9-tick delay and 26-tick life ends
		// at 35. Bursts born more than 200 ticks in the future are dropped, as happens when the
		// clock moves back.
		BURSTS.removeIf(b -> frame.time - b.born() > 42 || frame.time < b.born() - 200);
		for (var b : BURSTS) {
			double age = frame.time - b.born();
			// Bursts born slightly ahead of the frame are kept but not drawn yet.
			if (age < 0) continue;
			if (b.station()) station(frame, b, age);
			else kick(frame, b, age);
		}
	}

	/** Plays the jump sound, quieter with distance and silent beyond 900 blocks. */
	private static void boom(Vec3 at, Vec3 eye) {
		double d = at.distanceTo(eye);
		if (d > 900) return;
		// Volume is 0.7 up close. At 450 blocks it is 0.5, and from 765 blocks to 900 it holds at
		// 0.15.
		float vol = (float) Mth.clamp(1.0 - d / 900.0, 0.15, 0.7);
		var snd = Minecraft.getInstance().getSoundManager();
		snd.play(SimpleSoundInstance.forUI(ModSounds.of("act.convoy.jump"), 0.55f, vol));
		// A second layer follows three ticks later at a higher pitch and 80% of the volume.
		snd.playDelayed(SimpleSoundInstance.forUI(ModSounds.layer(SoundEvents.BEACON_DEACTIVATE),
				1.4f, vol * 0.8f), 3);
	}

	// ─── the large flash ──────────────────────────────────────────────────────

	/**
	 * The large flash: widening rings scaled with distance, a soft bloom, a
	 * collapsing star, a fan of rays and a shock, depending on quality.
	 */
	private static void station(Stage.Frame f, Burst b, double age) {
		Vec3 at = b.at();
		float dist = (float) at.distanceTo(f.camera);
		// Size is 0.36 times the distance: 36 at 100 blocks, and capped at 220 from about 611
		// blocks.
		float size = Mth.clamp(dist * 0.36f, 30f, 220f);
		// Java's % keeps the sign, so a negative seed gives a roll in -359..359.
		int seed = (b.seed() % 360);
		int layers = Quality.layers(3);
		// up to five widening rings, staggered in start, size and spin
		float spin = seed + (float) age * 2.0f;
		ring(f, at, JET, size, age, 0, 26, 1.0f, spin);
		ring(f, at, CORE, size * 0.985f, age, 0, 26, 0.8f, spin);
		if (layers >= 2) ring(f, at, JET, size * 1.02f, age, 0, 26, 0.9f, seed + 30.0f + (float) age * 2.0f);
		if (layers >= 2) ring(f, at, CORE, size * 0.72f, age, 4, 18, 0.9f, seed + 45.0f - (float) age * 3.0f);
		if (layers >= 3) ring(f, at, PALE, size * 1.3f, age, 9, 26, 0.6f, seed + 20.0f + (float) age * 1.5f);

		// a soft bloom that expands and fades
		if (Quality.glow() && age < 14) {
			float k = ease((float) (age / 10.0));
			f.sign(new Stage.Sign(at, "soft", JET, size * (0.4f + 1.2f * k),
					1.0f - (float) age / 14.0f, 0, false));
			f.sign(new Stage.Sign(at, "soft", CORE, size * 0.3f * (1.0f + k),
					(1.0f - (float) age / 10.0f) * 0.8f, 0, false));
		}

		// a star flash that grows and fades
		if (age < 18) {
			float k = (float) age / 18.0f;
			// The star is at least 12 across, and 0.13 times the distance when farther. It grows
			// 50% over its 18 ticks.
			float s = Math.max(12f, dist * 0.13f) * (1f + k * 0.5f);
			f.star(new Stage.Star(at, CORE, s * 0.6f, (1f - k) * (1f - k)));
			f.star(new Stage.Star(at, JET, s, 1f - k));
		}

		// eight brief rays toward the corners of a frame around the heading (high quality)
		if (Quality.high() && age < 20) {
			float grow = ease((float) (age / 12.0));
			float k = 1f - (float) age / 20f;
			Vec3 dir = b.dir();
			Vec3 side = dir.cross(new Vec3(0, 1, 0));
			// A heading along the vertical gives a near-zero cross product, so a fixed side axis
			// is used instead.
			if (side.lengthSqr() < 1e-4) side = new Vec3(1, 0, 0);
			side = side.normalize();
			Vec3 up = side.cross(dir).normalize();
			for (int i = 0; i < 8; i++) {
				// The three low bits of i pick the signs of dir, side and up, aiming the eight
				// rays at the corners of a cube. Even i points forward and is drawn in CORE.
				double sa = (i & 1) == 0 ? 1 : -1, sb = (i & 2) == 0 ? 1 : -1, sc = (i & 4) == 0 ? 1 : -1;
				Vec3 aim = dir.scale(sa).add(side.scale(sb)).add(up.scale(sc)).normalize();
				Vec3 from = at.add(aim.scale(size * 0.08f));
				Vec3 to = at.add(aim.scale(size * (0.15f + 0.6f * grow)));
				f.ray(new Stage.Ray(from, to, (i % 2 == 0) ? CORE : JET,
						size * 0.012f, size * 0.05f, 0.75f * k));
			}
		}

		// a faint outward shock
		if (Quality.post() && age < 20) {
			f.shock(new Stage.Shock(at, size * 0.5f * ease((float) (age / 20.0)),
					0.7f * (1.0f - (float) age / 20.0f), JET));
		}
	}

	/** The small flash: two rings, a star and an optional glow, gone after 16 ticks. */
	private static void kick(Stage.Frame f, Burst b, double age) {
		if (age > KICK) return;
		float k = 1f - (float) (age / KICK);
		int seed = (b.seed() % 360);
		ring(f, b.at(), JET, 30, age, 0, 16, 1.0f, seed + (float) age * 4.0f);
		ring(f, b.at(), CORE, 29, age, 0, 16, 0.7f, seed + (float) age * 4.0f);
		f.star(new Stage.Star(b.at(), CORE, 6.0f + 6.0f * (1f - k), k * k));
		if (Quality.glow())
			f.sign(new Stage.Sign(b.at(), "soft", JET, 10f + 14f * (1f - k), 0.5f * k,
					0, false));
	}

	private static void ring(Stage.Frame f, Vec3 at, int colour, float baseSize,
			double age, double delay, double life, float brightness, float roll) {
		double t = age - delay;
		if (t < 0 || t > life) return;
		float k = (float) (t / life);
		// Rings start at 12% of their size. Brightness at k = 0.5 is 0.5 * 0.8 = 0.4.
		float size = baseSize * (0.12f + 0.88f * ease(k));
		float bright = brightness * ((1f - k) * (1f - 0.4f * k));
		f.sign(new Stage.Sign(at, "ring", colour, size, bright, roll, false));
	}

	private static float ease(float k) {
		// Cubic ease-out: ease(0.5) = 0.875. Input past 1 holds at 1.
		k = Mth.clamp(k, 0f, 1f);
		return 1f - (1f - k) * (1f - k) * (1f - k);
	}
}

package me.welbevik.unbound.client.sky;

import me.welbevik.unbound.rocket.Worlds;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Venus's surface haze: thick near the ground, lifting as the camera rises above the terrain
 * below it, with a slow drift in its distance over time and across the surface.
 * <p>
 * Drives the environmental fog's start and end directly, every frame, on the client.
 */
public final class VenusHaze {

	/** Clearance above the terrain, in blocks, at which the haze starts to lift. */
	private static final float LOW = 4.0f;

	/** Clearance at which the haze is fully lifted. */
	private static final float HIGH = 52.0f;

	/** How far the far fog is pushed out at full lift, as a fraction of its distance. */
	private static final float LIFT_END = 1.15f;

	/** Blocks the near fog moves out at full lift. */
	private static final float LIFT_START = 40.0f;

	/** Strength of the slow drift in the fog distance, as a fraction of the whole. */
	private static final float BREATH = 0.14f;

	// Smoothed across frames so the fog doesn't jump when the terrain below changes;
	// negative means no value yet.
	private static float lift = -1.0f;
	/**
	 * Only read while lift is non-negative, so the first frame after a reset never uses a stale
	 * time.
	 */
	private static long lastNanos;

	private VenusHaze() {}

	/**
	 * Adjusts the environmental fog over the Venus surface; resets the smoothing anywhere else.
	 */
	public static void fog(@Nullable ClientLevel level, Camera camera, @Nullable FogData data) {
		// Resetting here means a return to Venus starts from the current terrain instead of easing
		// from an old value.
		if (level == null || data == null || !level.dimension().equals(Worlds.VENUS.dimension())) {
			lift = -1.0f;
			return;
		}
		// lift is kept, not reset, so leaving a fluid eases on from the last value.
		if (camera.getFluidInCamera() != FogType.NONE) {
			// Fluids and other in-camera fogs keep their own fog.
			return;
		}

		Vec3 pos = camera.position();
		int surface = level.getHeight(Heightmap.Types.MOTION_BLOCKING, Mth.floor(pos.x), Mth.floor(pos.z));
		float clearance = (float) pos.y - surface;
		// Clearance of 4 blocks or less gives 0, and 52 or more gives 1. At 28 blocks the factor
		// is 0.5, and smoothstep leaves it at 0.5.
		float factor = Mth.clamp((clearance - LOW) / (HIGH - LOW), 0, 1);
		factor = factor * factor * (3 - 2 * factor); // smoothstep

		long now = System.nanoTime();
		if (lift < 0) {
			lift = factor;
		}
		else {
			// The step is capped at 0.25 s so a stall can't snap the haze. At 60 fps, dt ≈ 0.0167
			// closes 2.5% of the gap per frame.
			float dt = Math.min(0.25f, (now - lastNanos) / 1.0e9f);
			lift += (factor - lift) * Math.min(1.0f, dt * 1.5f);
		}
		lastNanos = now;

		// Slow drift over game time and position, stronger the more the haze has lifted.
		double t = level.getGameTime();
		// Waves with periods of 1500 and 2300 game ticks. breath stays within ±1, so drift ranges
		// 0.93–1.07 unlifted and 0.86–1.14 at full lift.
		float breath = (float) (0.6 * Math.sin(t / 1500 * Mth.TWO_PI + pos.x / 260)
			+ 0.4 * Math.sin(t / 2300 * Mth.TWO_PI - pos.z / 310 + 1.7));
		float drift = 1 + BREATH * breath * (0.5f + 0.5f * lift);

		// At full lift and no drift, the far fog is 2.15 times its incoming distance.
		float end = data.environmentalEnd * (1 + LIFT_END * lift) * drift;
		// Never push the far fog past the render-distance fog.
		end = Math.min(end, Math.max(data.environmentalEnd, data.renderDistanceStart));

		// The near fog never passes half of the far one.
		data.environmentalStart = Math.min(data.environmentalStart + LIFT_START * lift, end * 0.5f);
		data.environmentalEnd = end;
	}
}

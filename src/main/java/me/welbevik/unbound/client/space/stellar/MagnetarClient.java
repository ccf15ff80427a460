package me.welbevik.unbound.client.space.stellar;

import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.moment.MomentScene;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.stellar.Magnetar;
import me.welbevik.unbound.space.stellar.StarField;
import me.welbevik.unbound.space.stellar.StarPlace;
import me.welbevik.unbound.space.stellar.StarPlaces;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Client presentation of the magnetar loop: quake warnings, the wave's sounds, particles and
 * screen effects, and the client half of the wave's push on ships. The math all lives in
 * {@link Magnetar}.
 */
public final class MagnetarClient {

	/**
	 * Ticks of aftermath once the front passes the camera. The elapsed time is the front's
	 * distance past the camera divided by 3, the same blocks-per-tick rate the HUD uses.
	 */
	private static final double AFTER = 34.0;
	private static long lastTick = Long.MIN_VALUE;
	private static long passedAt;
	private static boolean shelteredPass;
	private static long warnedQuake;
	private static long flashedQuake;

	static {
		// This registers once, when the class is first initialised.
		MomentScene.source(MagnetarClient::scene);
	}

	private MagnetarClient() {}

	/**
	 * Judged from the camera's position, not the ship's. Returns null outside the star dimension
	 * or away from the magnetar.
	 */
	private static @Nullable StarPlace here(@Nullable ClientLevel level) {
		if (level == null || !StarPlaces.is(level.dimension())) return null;
		Vec3 cam = Minecraft.getInstance().gameRenderer.mainCamera().position();
		StarPlace place = StarPlaces.at(cam.x, cam.z);
		return place == StarPlaces.MAGNETAR ? place : null;
	}

	/** Once per game tick near the magnetar: warnings, the wave's pass, sparks and crackle. */
	public static void tick() {
		Minecraft mc = Minecraft.getInstance();
		ClientLevel level = mc.level;
		StarPlace place = here(level);
		if (place == null || mc.player == null || mc.isPaused()) return;

		long time = level.getGameTime();
		// Limits the body to one run per game tick, however often it is called.
		if (time == lastTick) return;
		lastTick = time;
		Vec3 cam = mc.gameRenderer.mainCamera().position();
		Vec3 center = place.center();
		double camDist = cam.distanceTo(center);
		RandomSource random = level.getRandom();

		// Warning chord ten seconds before the quake, once per quake.
		long untilQuake = Magnetar.untilQuake(time);
		// warnedQuake records which quake has been warned for, so the chord plays once per cycle.
		// 200 ticks is ten seconds at 20 ticks a second.
		long quake = Magnetar.quakeStart(time) + 2400L;
		if (untilQuake == 200L && warnedQuake != quake) {
			warnedQuake = quake;
			play(ModSounds.of("act.magnetar.charge"), 0.5f, 0.9f);         // the charge beginning
			play(ModSounds.layer(SoundEvents.BEACON_POWER_SELECT), 0.5f, 0.8f);
		}
		// Heartbeat once a second over the last three seconds, pitch rising as the quake nears.
		if (untilQuake <= 60L && untilQuake % 20L == 0L) {
			// Beats at 60, 40, 20 and 0 ticks left. The first argument is pitch, rising from 0.6
			// to 0.96.
			play(ModSounds.layer(SoundEvents.WARDEN_HEARTBEAT), 0.6f + (60 - untilQuake) * 0.006f, 1.0f);
		}

		// The quake itself, once per quake.
		long flash = Magnetar.quakeStart(time);
		// Plays only if this exact tick is processed. While paused or away from the magnetar the
		// tick is skipped and this quake's chord is lost.
		if (time - flash == 0L && flashedQuake != flash) {
			flashedQuake = flash;
			play(ModSounds.layer(SoundEvents.BEACON_DEACTIVATE), 0.5f, 1.0f);       // the seal
			play(ModSounds.layer(SoundEvents.AMETHYST_BLOCK_RESONATE), 0.5f, 1.0f); // and its echo
		}
		double front = Magnetar.front(time);
		double previous = Magnetar.front(time - 1);
		// The front reached the camera this tick: it is active and now covers the camera, and on
		// the previous tick it was inactive, had restarted from a larger radius, or had not yet
		// reached it. kick() uses the inverse of this test, so keep the two in step.
		if (front >= 0.0 && camDist <= front && (previous < 0.0 || previous > front || camDist > previous)) {
			passedAt = time;
			// Shelter is judged from the player's position, while the distances above use the
			// camera.
			shelteredPass = Magnetar.sheltered(StarField.of(place), center, mc.player.position());
			// The wave passing: flare, sonic boom and anvil, lower and quieter when sheltered.
			play(ModSounds.of("act.magnetar.flare"), 0.5f, shelteredPass ? 0.5f : 1.0f);
			play(ModSounds.layer(SoundEvents.WARDEN_SONIC_BOOM), 0.6f, shelteredPass ? 0.4f : 0.8f);
			play(ModSounds.layer(SoundEvents.ANVIL_LAND), 0.5f, 0.4f);
			debris(level, cam, center, random, shelteredPass ? 0.35f : 1.0f);
		}

		// A few sparks just beyond the approaching wavefront.
		if (front > 0.0 && camDist > front && camDist - front < 30.0 && Quality.particle(random)) {
			Vec3 out = cam.subtract(center).normalize();
			Vec3 side = new Vec3(random.nextGaussian(), random.nextGaussian(), random.nextGaussian())
					.normalize();
			// Removes the component along out, so side lies across the line from the star to the
			// camera.
			side = side.subtract(out.scale(side.dot(out))).normalize();
			// cam minus out times (camDist - front) lands on the front itself, on the camera's
			// side. The spark is then set 5 to 11 blocks off to the side.
			Vec3 at = cam
					.subtract(out.scale(camDist - front))
					.add(side.scale(5.0 + random.nextDouble() * 6.0));
			level.addParticle(new BossParticle(BossParticle.Kind.SPARK, 0xFFB8DC, 0.8f),
					at.x, at.y, at.z, out.x * 1.2, out.y * 1.2, out.z * 1.2);
		}

		if (camDist >= 820.0) return;
		// 0 at 820 blocks, 0.5 at 470, and capped at 1 from 120 blocks inward.
		float proximity = (float) Math.min(1.0, (820.0 - camDist) / 700.0);

		// Arc crackle near the star, denser closer in.
		if (random.nextFloat() < 0.06f + 0.18f * proximity && Quality.particle(random)) {
			Vec3 spot = cam.add(new Vec3(random.nextGaussian(), random.nextGaussian() * 0.7, random.nextGaussian())
					.normalize().scale(4.5 + random.nextDouble() * 4.0));
			Vec3 away = Magnetar.AXIS.scale(random.nextBoolean() ? 0.25 : -0.25);
			level.addParticle(new BossParticle(BossParticle.Kind.BOLT, random.nextBoolean() ? 0xC88CFF : 0x8CE0FF,
					0.6f + random.nextFloat() * 0.5f), spot.x, spot.y, spot.z, away.x, away.y, away.z);
		}
		// Tried every 37 ticks, with a 40% chance far out rising to 90% close in.
		if (time % 37L == 0L && random.nextFloat() < 0.4f + 0.5f * proximity) {
			play(ModSounds.layer(SoundEvents.SCULK_CLICKING), 0.6f + random.nextFloat() * 0.3f, 0.25f + 0.3f * proximity);
		}
	}

	/** The shot itself: sparks and slag thrown out of the ruptured surface, along the wave. */
	private static void debris(ClientLevel level, Vec3 camera, Vec3 center, RandomSource random, float scale) {
		Vec3 out = camera.subtract(center).normalize();
		// 70 particles for a full pass and round(24.5) = 25 when sheltered, before the quality
		// setting adjusts the count.
		int count = Quality.particles(Math.round(70 * scale));
		// Crossing with an axis nearly parallel to out would give a near-zero vector, so the x
		// axis is used when out is close to vertical.
		var side = out.cross(Math.abs(out.y) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0)).normalize();
		var other = out.cross(side).normalize();
		for (int i = 0; i < count; i++) {
			double angle = random.nextDouble() * Math.PI * 2;
			double spread = 5.0 + random.nextDouble() * 9.0;
			// Spawned 5 to 14 blocks around the view line and 6 to 20 blocks back toward the star,
			// then thrown outward at 1.1 to 2.5 blocks a tick.
			Vec3 at = camera
					.add(side.scale(Math.cos(angle) * spread))
					.add(other.scale(Math.sin(angle) * spread))
					.subtract(out.scale(6.0 + random.nextDouble() * 14.0));
			Vec3 run = out.scale(1.1 + random.nextDouble() * 1.4)
					.add(side.scale(Math.cos(angle) * 0.08))
					.add(other.scale(Math.sin(angle) * 0.08));
			// A particle mix, not one colour: dark slag, embers and a few white-hot sparks.
			int kind = random.nextInt(5);
			// Two in five are slag, two in five embers, one in five white sparks.
			ParticleOptions particle = kind < 2
					? new BossParticle(BossParticle.Kind.SLAG, random.nextBoolean() ? 0x2A1A22 : 0x4A2A30,
							0.9f + random.nextFloat() * 0.8f)
					: kind < 4
					? new BossParticle(BossParticle.Kind.EMBER, random.nextBoolean() ? 0xFF6AA8 : 0xFFB0D8,
							0.7f + random.nextFloat() * 0.6f)
					: new BossParticle(BossParticle.Kind.SPARK, 0xFFFFFF, 0.8f);
			level.addParticle(particle, at.x, at.y, at.z, run.x, run.y, run.z);
		}
	}

	// ───────────────────────────────────────────── Physics ─────────────────────────────────────

	/**
	 * Outward push on a ship the wavefront reached this tick, weaker with distance from the star
	 * and when sheltered.
	 */
	public static Vec3 kick(ShipEntity ship, Vec3 camera) {
		StarPlace place = StarPlaces.at(ship.level(), camera);
		if (place != StarPlaces.MAGNETAR) return Vec3.ZERO;
		long time = ship.level().getGameTime();
		Vec3 center = place.center();
		double camDist = camera.distanceTo(center);
		double front = Magnetar.front(time);
		double previous = Magnetar.front(time - 1);
		// Non-zero only on the tick the front crosses the given point, by the same crossing test
		// tick() uses for the pass.
		if (front < 0.0
				|| camDist > front
				|| (previous >= 0.0 && previous <= front && camDist <= previous)) return Vec3.ZERO;
		// hold runs from 1.0 at the centre to 0.45 from 1700 blocks out. Unsheltered at 850 blocks
		// this gives 0.725 × 1.5 ≈ 1.09, which DeepFlight then decays by 0.93 a frame.
		double hold = 1.0 - 0.55 * Math.min(1.0, camDist / 1700.0);
		double funnel = Magnetar.sheltered(StarField.of(place), center, camera) ? 0.35 : 1.5;
		return camera.subtract(center).normalize().scale(hold * funnel);
	}

	/** Ticks since the wave last passed the camera, or -1 if it has not yet. */
	public static long sincePass(ClientLevel level) {
		// passedAt of 0 stands for no pass yet.
		return passedAt == 0L ? -1L : level.getGameTime() - passedAt;
	}

	public static boolean shelteredPass() {
		return shelteredPass;
	}

	// ──────────────────────────────────────────── Presentation ─────────────────────────────────

	private static void scene(MomentScene.Mix mix, ClientLevel level, Vec3 camera, float partial) {
		if (!StarPlaces.is(level.dimension())) return;
		StarPlace place = StarPlaces.at(camera.x, camera.z);
		if (place != StarPlaces.MAGNETAR) return;

		double time = level.getGameTime() + partial;
		double camDist = camera.distanceTo(place.center());
		boolean post = Quality.post();

		// 1) The swell before the quake: colour grade and a growing rumble.
		float precursor = Magnetar.precursor(time);
		if (precursor > 0f) {
			mix.grade(0.22f * precursor, 0.4f * precursor, 0xFF6AA8);
			mix.rumble(0.18f * precursor * precursor);
		}
		// 2) A short flash as the quake starts.
		double sinceQuake = time - Magnetar.quakeStart((long) Math.floor(time));
		// The flash lasts 30 ticks from the quake start. With post effects it falls off with the
		// square; without them it falls off with the fourth power from a lower peak.
		if (sinceQuake >= 0.0 && sinceQuake < 30.0) {
			float flashStrength = (float) (1.0 - sinceQuake / 30.0);
			mix.flash(post ? 0.5f * flashStrength * flashStrength
					: 0.26f * flashStrength * flashStrength * flashStrength * flashStrength, 0xFFE8F4);
		}
		// 3) The wave arriving: rumble, flash and grade that fade after the front passes.
		double geometricFront = Magnetar.front(time);
		double contactFront = camDist;
		if (geometricFront >= contactFront) {
			double elapsed = (geometricFront - contactFront) / 3.0;
			if (elapsed < AFTER) {
				float t = (float) (1.0 - elapsed / AFTER);
				// Weaker with distance, and weaker again when sheltered.
				float thinning = (float) (1.0 - 0.55 * Math.min(1.0, camDist / 1700.0))
						* (shelteredPass ? 0.4f : 1.0f);
				// thinning uses the shelter flag from the most recent pass, not a fresh test.
				mix.rumble(0.95f * t * thinning);
				mix.flash((post ? 0.6f * t * t : 0.3f * (float) Math.pow(t, 8.0)) * thinning, 0xFF8AC0);
				mix.grade(0.32f * t, 0.5f * t, 0xFF6AA8);
			}
		}
	}

	/**
	 * Argument order is pitch, then volume.
	 */
	private static void play(SoundEvent sound, float pitch, float volume) {
		Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(sound, pitch, volume));
	}
}

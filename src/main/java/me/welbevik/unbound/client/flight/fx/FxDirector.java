package me.welbevik.unbound.client.flight.fx;

import me.welbevik.unbound.space.FxCraft;
import me.welbevik.unbound.util.Num;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * Smoothed, per-frame state for the flight effects: eased gauges, the jump-cinematic curves
 * (charge, tunnel, whiteout, glitch, shake, roll), and the one-shot pulses. {@code tick()} samples
 * the feed on the game thread; {@code frame()} eases every gauge each rendered frame.
 */
final class FxDirector {
	/** 0 = no flight feed, 1 = flying; eases so gauges release smoothly instead of cutting. */
	static float alive;

	/** Eased speed gauges. */
	static float cruise, rush, boost, kick, speed;

	/** Jump-cinematic eased curves. */
	static float charge, tunnel, jump, whiteout;

	/** One-shots: full-frame white flash, burst ring, exit pulse. */
	static float flash;
	/**
	 * Sweep phase from 0 to 1; exactly 0 means idle, so any positive value starts the sweep in
	 * frame().
	 */
	static float ring;
	static float exitPulse;
	static float heat, damage, glitch;

	/** The active cinematic frame, or null when none drives the jump curves. */
	static FlightFx.@Nullable Cinema cinema;

	/** 0 = gravity, 1 = open space. */
	static float space;

	/** 0 = grounded, 1 = in space; eased with the climb through the atmosphere. */
	static float climb;
	/**
	 * Eased camera roll in degrees, the negated FlightFx.cameraRoll of the craft's roll.
	 */
	static float bank;

	/** Flight road and atmosphere band in effect; together they pick this frame's palette. */
	static FlightFx.Road road = FlightFx.Road.PLANETS;
	static int atmosphere;

	/** The road and colour tinting the re-entry glow, taken from the last crossing. */
	static FlightFx.Road heatRoad = FlightFx.Road.PLANETS;

	/**
	 * Colour of the last crossing; 0 means none was given, and the overlay then uses its own rift
	 * tint.
	 */
	static int heatColor;

	/** Last jump spool and speed reported through {@code deck(float, float)}. */
	private static float deckJump, deckSpeed, deckWas;
	// Halved so FlightFx.ticks() - deckAt cannot overflow.
	private static long deckAt = Long.MIN_VALUE / 2;

	/** Eases toward 1 while deck reports keep arriving without a flight feed. */
	static float deck;

	/** Braking spike read from a falling deck speed. */
	static float deckBrake;

	/** Ground rumble from takeoff and landing, and the landing settle. */
	static float rumble, settle;

	/** Jump flow phase, advancing faster as the jump progresses. */
	static float flow;

	/** Shared animation clock in seconds (wrapped hourly) and this frame's delta. */
	static float seconds, dt;

	/**
	 * Negative until the first frame, which then uses a 0.016 s delta.
	 */
	private static double last = -1;
	private static boolean wasLanded = true, wasSpace, wasBoosting;
	private static float wasJump;
	private static boolean seen;

	/** Re-entry glow timer in seconds, counting down after an atmosphere crossing. */
	private static float entryGlow;

	/** One-shot accent from the latest atmosphere entry. */
	private static float bang;

	/** Noise phase, updated only while shaking; see {@link #shake()}. */
	private static float shakePhase;

	/** Seconds of re-entry glow left by a full-strength crossing. */
	private static final float ENTRY_SECONDS = 3.6f;

	/** Client FPS probe — written by the render loop. */
	static long frames, frameNanos;
	/**
	 * 0 until the first frame; gaps of a second or more are left out of the FPS probe.
	 */
	private static long lastNanos;

	/** Disables the FOV scaling while set. */
	static boolean fovOff;

	private FxDirector() {
	}

	/** A takeoff: ground rumble, dust burst off the pad, and the takeoff sound. */
	static void takeoff(Vec3 at, @Nullable BlockState ground) {
		// Max rather than assign, so a stronger rumble still decaying is not cut short.
		rumble = Math.max(rumble, 1.0f);
		FxParticles.groundBurst(at, ground, 1.0f, true);
		FxSounds.takeoff(at);
	}

	/** A landing: the settle thump with a dust ring from the ground below. */
	static void landing(Vec3 at, @Nullable BlockState ground) {
		rumble = Math.max(rumble, 0.7f);
		settle = 1.0f;
		FxParticles.groundBurst(at, ground, 0.8f, false);
		FxSounds.landing(at);
	}

	/** An atmosphere exit: a light flash, and a half-strength glow when leaving a non-planet road. */
	static void exitToSpace(FlightFx.Road road, int atmoColor) {
		flash = Math.max(flash, 0.25f);
		if (road != FlightFx.Road.PLANETS) glow(road, atmoColor, 0.5f);
		FxSounds.exitToSpace();
	}

	/** An atmosphere entry: full re-entry glow in the road's colours, an accent and a flash. */
	static void enterAtmosphere(FlightFx.Road road, int atmoColor) {
		flash = Math.max(flash, 0.55f);
		glow(road, atmoColor, 1.0f);
		bang = 1.0f;
		FxSounds.enterAtmosphere(road);
	}

	/**
	 * An atmosphere crossing reported with its strength; the glow, accent and flash scale with it.
	 */
	static void passage(FlightFx.Road road, int atmoColor, float heat) {
		float h = Mth.clamp(heat, 0f, 1f);
		glow(road, atmoColor, h);
		bang = Math.max(bang, h);
		flash = Math.max(flash, 0.4f * h);
		FxSounds.enterAtmosphere(road);
	}

	/**
	 * Keeps the longer remaining glow, but the road and colour always follow the latest call.
	 * Example: heat 0.5 gives 1.8 s.
	 */
	private static void glow(FlightFx.Road road, int atmoColor, float heat) {
		entryGlow = Math.max(entryGlow, ENTRY_SECONDS * heat);
		heatRoad = road;
		heatColor = atmoColor;
	}

	/** Remembers the jump spool and velocity so the deck effects can run without a flight feed. */
	static void deck(float jump, float velocity) {
		deckAt = FlightFx.ticks();
		deckJump = Mth.clamp(jump, 0f, 1f);
		deckSpeed = Math.max(0f, velocity);
	}

	/** A hull hit: the glitch scaled by the blow, plus the hit sound. */
	static void hit(float strength) {
		glitch = Math.max(glitch, Mth.clamp(strength, 0f, 1f));
		FxSounds.hit(strength);
	}

	/** A jolt: the glitch scaled by its strength, plus the jolt sound. */
	static void jolt(float strength) {
		glitch = Math.max(glitch, Mth.clamp(strength, 0f, 1f));
		FxSounds.jolt(strength);
	}

	/** A burst: flash, a fresh ring, and an exit pulse scaled by the strength. */
	static void burst(float strength) {
		flash = Math.max(flash, strength);
		// Nonzero so frame() starts advancing it; this also restarts a ring already mid-sweep.
		ring = 0.001f;
		exitPulse = Math.max(exitPulse, 0.7f * strength);
	}

	/** The jump exit: a full flash, a fresh ring and a full exit pulse. */
	static void jumpExit() {
		flash = 1.0f;
		ring = 0.001f;
		exitPulse = 1.0f;
		FxSounds.jumpExit();
	}

	/** Samples the feed from the game thread (~20 Hz). */
	static void tick() {
		FlightFx.Feed feed = FlightFx.source();
		Minecraft mc = Minecraft.getInstance();
		// Clearing seen makes the first feed after a gap only record state, so no stale transition
		// fires.
		if (feed == null || mc.level == null) {
			seen = false;
			// Without a feed, the deck sound plays while deck reports are recent.
			if (mc.level != null && FlightFx.ticks() - deckAt <= 3) FxSounds.deck(deckJump, deckSpeed);
			else FxSounds.stop();
			return;
		}
		// Transitions compare against the previous tick's sample, which only exists once seen is
		// set.
		if (seen) {
			if (feed.landed != wasLanded && feed.craft != null) {
				Vec3 at = feed.craft.position();
				BlockState ground = mc.level.getBlockState(feed.craft.blockPosition().below());
				if (feed.landed) landing(at, ground);
				else takeoff(at, ground);
			}
			if (feed.space != wasSpace) {
				if (feed.space) exitToSpace(feed.road, feed.atmosphere);
				else if (feed.atmosphere == 0 && feed.road == FlightFx.Road.PLANETS) flash = Math.max(flash, 0.2f);
				else enterAtmosphere(feed.road, feed.atmosphere);
			}
			// A jump that passed 60% and then reset ends with the exit effects, unless a cinema
			// drives the curves.
			if (wasJump > 0.6f && feed.jumpProgress <= 0f && cinema == null) jumpExit();
			if (feed.boosting && !wasBoosting) {
				kick = 1.0f;
				FxSounds.ignite();
			}
		}
		seen = true;
		wasLanded = feed.landed;
		wasSpace = feed.space;
		wasJump = feed.jumpProgress;
		wasBoosting = feed.boosting;
		FxParticles.tick(feed);
		FxSounds.tick(feed);
	}

	/** Eases every gauge toward this frame's truth (render thread), and advances the looping clocks. */
	static void frame() {
		long now = Util.getNanos();
		if (lastNanos != 0 && now - lastNanos < 1_000_000_000L) {
			frames++;
			frameNanos += now - lastNanos;
		}
		lastNanos = now;

		// Game seconds at 20 ticks per second, including the partial tick for smooth motion
		// between ticks.
		double gameSeconds = (FlightFx.ticks() + Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false)) / 20.0;
		// Clamp the delta so a stall cannot leap the curves.
		dt = (last < 0) ? 0.016f : (float) Mth.clamp(gameSeconds - last, 0.0, 0.1);
		last = gameSeconds;
		// Modulo so a long flight keeps float precision.
		seconds = (float) (gameSeconds % 3_600.0);

		FlightFx.Feed feed = FlightFx.source();
		// No cinema without a feed.
		cinema = feed == null ? null : FlightFx.cinemaFrame();
		// Rates are per second. Example: at dt 0.016 and rate 3, a gauge closes 4.8% of the gap
		// per frame.
		alive = approach(alive, feed != null ? 1.0f : 0.0f, 3.0f);
		flash *= decay(4.0f);
		glitch *= decay(5.0f);
		kick *= decay(3.2f);
		exitPulse *= decay(2.6f);
		bang *= decay(3.0f);
		rumble *= decay(1.6f);
		settle *= decay(2.2f);
		if (ring > 0) {
			// Sweeps from 0 to 1 in about 0.95 s, then returns to idle.
			ring += dt / 0.95f;
			if (ring >= 1.0f) ring = 0;
		}
		entryGlow = Math.max(0, entryGlow - dt);

		// The deck effects run while there is no feed and deck reports arrived within the last few ticks.
		boolean deckLive = feed == null && FlightFx.ticks() - deckAt <= 3;
		deck = approach(deck, deckLive ? 1.0f : 0.0f, 3.0f);
		if (deckLive && dt > 0) {
			// The speed drop between reads, as a braking spike.
			float brake = Math.max(0f, (deckWas - deckSpeed) / Math.max(dt, 0.016f));
			deckBrake = Math.max(deckBrake * decay(2.5f), Mth.clamp(brake / 120f, 0f, 1f));
			deckWas = deckSpeed;
		} else {
			deckBrake *= decay(2.5f);
			// A fresh run of deck reports starts without a previous speed.
			if (!deckLive) deckWas = 0f;
		}
		if (feed == null) {
			bank = approach(bank, 0.0f, 3.0f);
			cruise = approach(cruise, 0.0f, 2.0f);
			rush = approach(rush, 0.0f, 2.0f);
			boost = approach(boost, 0.0f, 2.0f);
			charge = approach(charge, 0.0f, 3.0f);
			tunnel = approach(tunnel, 0.0f, 3.0f);
			whiteout = approach(whiteout, 0.0f, 3.0f);
			heat = approach(heat, 0.0f, 1.5f);
			damage = approach(damage, 0.0f, 1.5f);
			// The rate grows with speed. Example: at speed 50 and dt 0.016, dt·rate is 1.6, so the
			// gauge snaps straight to 0.
			speed = approach(speed, 0.0f, 2.0f * Math.max(1, speed));
			// Set outright, not eased, so jump-driven curves end together.
			jump = 0.0f;
			return;
		}
		road = feed.road;
		atmosphere = feed.atmosphere;

		// Fraction of cruise speed; max(1, …) keeps a zero cruise from dividing by zero. Example:
		// speed 30 at cruise 60 gives 0.5.
		float cruiseTarget = (float) Mth.clamp(feed.speed / Math.max(1, feed.cruise), 0, 1);
		// Only when boost exceeds cruise by more than 1, which keeps the divisor away from zero.
		// Example: speed 90, cruise 60, boost 120 gives 0.5.
		float rushTarget = feed.boost > feed.cruise + 1
				? (float) Mth.clamp((feed.speed - feed.cruise) / (feed.boost - feed.cruise), 0, 1) : 0.0f;
		cruise = approach(cruise, cruiseTarget, 3.0f);
		rush = approach(rush, rushTarget, 3.0f);
		boost = approach(boost, feed.boosting ? 1.0f : 0.0f, feed.boosting ? 6.0f : 2.4f);
		speed = Mth.lerp(Math.min(1f, dt * 6f), speed, (float) feed.speed);

		// The charge releases while a cinema runs.
		charge = approach(charge, cinema != null ? 0.0f : Mth.clamp(feed.jumpCharge, 0, 1), 6.0f);
		jump = Mth.clamp(cinema != null ? cinema.jump : feed.jumpProgress, 0, 1);
		// Advances at 1.1/s at the start, up to 4.7/s by 35% of the jump; wrapped at 64 so it
		// stays bounded, and reset at 0.
		flow = jump > 0f ? (flow + dt * (1.1f + 3.6f * Num.smoothstep(0f, 0.35f, jump))) % 64f : 0f;
		// Ramps in between 2% and 17% of the jump, then drops to 25% over the last 10%.
		float tunnelTarget = jump <= 0 ? 0
			: Num.smoothstep(0.02f, 0.17f, jump) * (1f - 0.75f * Num.smoothstep(0.9f, 1f, jump));
		tunnel = approach(tunnel, cinema != null ? cinema.tunnel : tunnelTarget, 9.0f);
		whiteout = approach(whiteout, cinema != null ? cinema.whiteout
			: jump <= 0 ? 0 : Num.smoothstep(0.84f, 1f, jump), 9.0f);
		space = approach(space, feed.space ? 1.0f : 0.0f, 1.2f);
		// The climb follows the altitude, and stays full once in space.
		climb = approach(climb, feed.space ? 1.0f : Mth.clamp(feed.toSpace, 0, 1), 2.0f);
		// Re-entry heat: the feed's reading, or the glow left by a recent crossing; rises fast, cools slowly.
		float dive = Math.max(Mth.clamp(feed.reentry, 0, 1),
			Num.smoothstep(0f, 1.2f, entryGlow) * Math.min(1f, entryGlow / ENTRY_SECONDS * 1.6f));
		heat = approach(heat, dive, dive > heat ? 4.0f : 1.2f);
		// Damage builds as the hull falls below 40%, easing in and out.
		damage = approach(damage, Mth.clamp((0.4f - feed.hull) / 0.4f, 0, 1), 1.5f);
		if (cinema != null) glitch = Math.max(glitch, cinema.glitch);

		// Without a reported roll, read it off the craft's orientation.
		float roll = feed.roll;
		// An exact 0 roll counts as none reported.
		if (roll == 0 && feed.craft instanceof FxCraft probe) {
			Quaternionf orientation = probe.fxOrientation(1f, new Quaternionf());
			Vector3f windward = orientation.transform(new Vector3f(-1, 0, 0));
			Vector3f overhead = orientation.transform(new Vector3f(0, 1, 0));
			// Tilt of the local left axis against the up axis; 0 for a level craft.
			roll = (float) Math.toDegrees(Math.atan2(-windward.y, overhead.y));
		}
		bank = approach(bank, -FlightFx.cameraRoll(roll), 5.0f);
	}

	/** Pixel-shake amplitude for this frame, or 0 when nothing asks for it. */
	static float shakeAmount() {
		// Feed-driven terms fade with alive; the deck shake below does not, as it runs without a
		// feed.
		float base = kick * 0.45f
			+ boost * rush * 0.12f
			+ heat * 0.75f
			+ bang * 0.9f
			+ tunnel * 0.16f
			+ charge * charge * 0.22f
			+ exitPulse * 1.1f
			+ glitch * 0.9f
			+ rumble * 0.35f
			+ (cinema != null ? cinema.shake : 0.0f);
		// Deck shake: a low rumble while the jump spools, a sharper shudder while braking.
		float deckShake = deck * (deckJump > 0 ? 0.12f : 0.0f) + deck * deckBrake * 0.5f;
		return (base * alive + deckShake) * distortion();
	}

	/** This frame's shake offset, or null while idle. */
	static @Nullable Vec2 shake() {
		float amount = shakeAmount();
		// Below this the phase is left untouched and no offset is returned.
		if (amount < 0.002f) return null;
		shakePhase = seconds;
		// Three out-of-step sines per axis.
		float time = shakePhase;
		// Weights sum to 1, so each axis stays within ±amount.
		float sx = (Mth.sin(time * 37.0f) * 0.5f + Mth.sin(time * 23.3f + 1.3f) * 0.3f + Mth.sin(time * 61.7f + 0.4f) * 0.2f) * amount;
		float sy = (Mth.sin(time * 41.0f + 2.1f) * 0.5f + Mth.sin(time * 19.1f + 0.7f) * 0.3f + Mth.sin(time * 57.3f + 2.9f) * 0.2f) * amount;
		return new Vec2(sx, sy);
	}

	/** Extra camera roll in degrees: the bank, plus tunnel and heat sway. */
	static float roll() {
		float sway = tunnel * 1.2f * Mth.sin(seconds * 0.9f) + heat * 0.8f * Mth.sin(seconds * 13.0f);
		// Sway follows the distortion option; the bank does not.
		return (sway * distortion() + bank) * alive;
	}

	/** FOV multiplier: cruise pull, the boost kick, the tunnel stretch, and the pulses. */
	static float fovScale() {
		// Returns exactly 1 when faded out or switched off.
		if (alive <= 0f || fovOff) return 1f;
		float pull = (0.05f * cruise + 0.13f * rush * boost + 0.06f * kick + 0.30f * tunnel
			- 0.05f * charge - 0.14f * exitPulse + 0.05f * heat) * alive * fovEffects();
		float eased = 1f + pull;
		// The cinematic's FOV multiplies on top while present.
		return cinema == null ? eased : eased * (1f + (cinema.fov - 1f) * alive * fovEffects());
	}

	/** Chase-camera distance scale (1 = neutral). */
	static float cameraDistance() {
		// Shortens by at most 30% at full boost·rush, tunnel and charge.
		return 1f - (0.10f * boost * rush + 0.15f * tunnel + 0.05f * charge) * alive;
	}

	/** The screen-effect scale option: scales shake and roll. */
	static float distortion() {
		Minecraft mc = Minecraft.getInstance();
		// Falls back to 1 before the options exist.
		return mc.options == null ? 1f : mc.options.screenEffectScale().get().floatValue();
	}

	/** The FOV-effect scale option: scales only the FOV changes. */
	static float fovEffects() {
		Minecraft mc = Minecraft.getInstance();
		return mc.options == null ? 1f : mc.options.fovEffectScale().get().floatValue();
	}

	/**
	 * Linear step by dt·rate, capped at 1 so a large delta lands on the target without
	 * overshooting.
	 */
	static float approach(float from, float to, float rate) {
		return from + (to - from) * Math.min(1f, dt * rate);
	}

	/**
	 * Per-second exponential decay, independent of frame rate. Example: rate 4 halves a value in
	 * about 0.17 s.
	 */
	static float decay(float rate) {
		return (float) Math.exp(-dt * rate);
	}
}

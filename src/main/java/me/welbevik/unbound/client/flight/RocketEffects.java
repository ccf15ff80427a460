package me.welbevik.unbound.client.flight;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.entity.RocketEntity;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.rocket.FlightPath;
import me.welbevik.unbound.rocket.Fuel;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/// Client-side flight effects for rockets: countdown cues for the rider, and the looping roar and particles while the engine burns. Each route has its own look and sound: space rockets exhaust flame, rift rockets throw sparks, and vent rockets stir the lava around them.
public final class RocketEffects {
	/// Motes drawn in toward a rift rocket instead of flame.
	private static final BossParticle VOID_SPARK = new BossParticle(BossParticle.Kind.GLEAM, 0xC08CFF, 1.3f);

	private static final BossParticle VOID_GLINT = new BossParticle(BossParticle.Kind.MOTE, 0xF0E0FF, 0.9f);

	private static final BossParticle VOID_CRUMB = new BossParticle(BossParticle.Kind.VOID_MOTE, 0xB070FF, 1.0f);

	/// The lava stirred up around a vent rocket.
	private static final BossParticle LAVA_STEAM = new BossParticle(BossParticle.Kind.STEAM, 0xF0E4D8, 0.9f);

	private static final BossParticle LAVA_DROP = new BossParticle(BossParticle.Kind.MOLTEN_DROP, 0xFF9A30, 1.8f);

	private static final BossParticle HOT_SMOKE = new BossParticle(BossParticle.Kind.SMOKE, 0x4A4038, 0.6f);

	private static final BossParticle LAVA_EMBER = new BossParticle(BossParticle.Kind.CINDER, 0xFFB050, 2.2f);

	private static final BossParticle FLAME = new BossParticle(BossParticle.Kind.JET, 0xFFA040, 1.5f);

	private static final BossParticle HELIUM_FLAME = new BossParticle(BossParticle.Kind.JET, 0x7FD8FF, 1.5f);

	/// The bright core inside the flame.
	private static final BossParticle FLAME_CORE = new BossParticle(BossParticle.Kind.SPARK, 0xFFF0C8, 1.1f);

	private static final BossParticle TRAIL = new BossParticle(BossParticle.Kind.SMOKE, 0xC8C4BC, 2.2f);

	private static final BossParticle PAD_SMOKE = new BossParticle(BossParticle.Kind.SMOKE, 0xD8D4CC, 1.8f);

	private static final BossParticle PAD_DUST = new BossParticle(BossParticle.Kind.SMOKE, 0x7A7068, 1.5f);

	private static final BossParticle PAD_SPARK = new BossParticle(BossParticle.Kind.CINDER, 0xFFB050, 2.6f);

	/**
	 * One entry per rocket with a roar playing. put returning null is what starts the sounds, and
	 * Roar removes the entry once it has faded out. Weak keys let a rocket that is gone drop out
	 * on its own.
	 */
	private static final Map<RocketEntity, Boolean> ROARING = new WeakHashMap<>();

	/// The last roar started for each rocket, so a roar the sound engine dropped on its own can be replaced.
	private static final Map<RocketEntity, WeakReference<Roar>> ROARS = new WeakHashMap<>();

	/**
	 * The liftoff burst fires once per launch. The entry is set on the first eligible ascent tick
	 * and cleared again during every countdown tick.
	 */
	private static final Map<RocketEntity, Boolean> LIFTED = new WeakHashMap<>();

	/// The phase in which each rocket last crossed a lava surface, so each crossing fires once.
	private static final Map<RocketEntity, FlightPath.Phase> PLUNGED = new WeakHashMap<>();

	private RocketEffects() {
	}

	/// Runs every client tick: clears the rider's overlay at the start of a phase, plays the countdown cues, and starts the roar and route particles while the engine burns.
	public static void tick(final RocketEntity rocket) {
		final var phase = rocket.phase();
		final var phaseTicks = rocket.phaseTicks();
		final var client = Minecraft.getInstance();
		// A window of phase ticks up to 2 rather than one exact tick, and only for the player
		// riding this rocket.
		if (phaseTicks <= 2 && client.player != null && client.player.getVehicle() == rocket) {
			client.gui.hud.setOverlayMessage(Component.empty(), false);
		}

		if (phase == FlightPath.Phase.COUNTDOWN) {
			RocketEffects.countdown(rocket, phaseTicks);
		}
		if (!rocket.burning()) {
			return;
		}
		final var last = RocketEffects.ROARS.get(rocket);
		final var heard = last == null ? null : last.get();
		if (last != null && (heard == null || !Minecraft.getInstance().getSoundManager().isActive(heard))) {
			RocketEffects.ROARING.remove(rocket);
		}
		// put returns the previous value, so only the first burning tick with no roar playing
		// starts sounds. Later ticks find true and skip.
		if (RocketEffects.ROARING.put(rocket, true) == null) {
			switch (rocket.tier().route()) {
				case SPACE -> {
					// The engine roar layered with fire.
					Minecraft.getInstance().getSoundManager()
							.play(new Roar(rocket, ModSounds.of("act.rocket.roar"), 0.45f));
					Minecraft.getInstance().getSoundManager()
							.play(new Roar(rocket, ModSounds.layer(SoundEvents.FIRE_AMBIENT), 0.6f));
				}
				case RIFT ->
						Minecraft.getInstance().getSoundManager()
								.play(new Roar(rocket, ModSounds.of("act.rocket.roar.rift"), 0.5f));
				case VENT ->
					// A course that surfaces gets its own homeward roar.
						Minecraft.getInstance().getSoundManager()
								.play(new Roar(rocket, ModSounds.of(rocket.course().surfaces() ? "act.rocket.roar.vent.home" : "act.rocket.roar.vent"), 0.7f));
			}
		}
		switch (rocket.tier().route()) {
			case SPACE -> RocketEffects.exhaust(rocket, phase, phaseTicks);
			case RIFT -> RocketEffects.sparks(rocket, phase, phaseTicks);
			case VENT -> RocketEffects.splash(rocket, phase, phaseTicks);
		}
	}

	/// Rift rockets: a strand of light at the launch mouth during countdown and early ascent, a burst at liftoff, and steady sparks drawn in around the hull.
	private static void sparks(final RocketEntity rocket, final FlightPath.Phase phase, final int phaseTicks) {
		final var level = rocket.level();
		final var random = level.getRandom();
		final var x = rocket.getX();
		final var y = rocket.getY();
		final var z = rocket.getZ();
		final var base = rocket.base();
		// The strand fades in over the countdown, then fades out as the rocket climbs away from the mouth.
		if ((phase == FlightPath.Phase.COUNTDOWN || phase == FlightPath.Phase.ASCENT) && level instanceof final ClientLevel client) {
			final var mouth = new Vec3(base.getX() + 0.5, base.getY() + 0.05, base.getZ() + 0.5);
			final var climbed = y - base.getY();
			if (phase == FlightPath.Phase.COUNTDOWN) {
				// A new climb begins: reset the once-per-launch liftoff flash.
				RocketEffects.LIFTED.remove(rocket);
				// Opacity is 1 minus the remaining ticks over 30, reaching 1 as the countdown
				// ends. With 15 ticks left it is 0.5.
				FlashFx.strand(client, mouth, base.below(), y, 1.0f - (FlightPath.Phase.COUNTDOWN.ticks() - phaseTicks) / (float) 30, 0.0f);
			} else if (climbed < 72.0) {
				// Full strength up to 42 blocks of climb, then gone by 72. At 57 blocks it is 0.5.
				FlashFx.strand(client, mouth, base.below(), y, 0.0f, (float) Mth.clamp((72.0 - climbed) / 30.0, 0.0, 1.0));
			}
			// Liftoff shows only in the first 20 ascent ticks, and the LIFTED entry stops it from
			// repeating on later ticks in that window.
			if (phase == FlightPath.Phase.ASCENT && phaseTicks < 20 && RocketEffects.LIFTED.put(rocket, true) == null) {
				FlashFx.liftoff(client, mouth, base.below());
				for (var i = 0; i < 36; i++) {
					// Each particle takes a random spot inside its own 1/36 slice of the circle,
					// so the ring stays even but not regular.
					final var angle = Math.PI * 2 * (i + random.nextDouble()) / 36;
					final var speed = 0.22 + random.nextDouble() * 0.26;
					level.addAlwaysVisibleParticle(
							i % 3 == 0 ? RocketEffects.VOID_GLINT : RocketEffects.VOID_SPARK, true,
							x + Math.cos(angle) * 0.7, base.getY() + 0.15, z + Math.sin(angle) * 0.7,
							Math.cos(angle) * speed, 0.01 + random.nextDouble() * 0.05, Math.sin(angle) * speed);
				}
				for (var i = 0; i < 12; i++) {
					level.addAlwaysVisibleParticle(
							RocketEffects.VOID_CRUMB, true,
							x + spread(random, 1.2), base.getY() + 0.3, z + spread(random, 1.2),
							spread(random, 0.08), 0.12 + random.nextDouble() * 0.2, spread(random, 0.08));
				}
			}
		}

		// Motes drawn inward and downward around the hull.
		for (var i = 0; i < 4; i++) {
			final var angle = random.nextDouble() * Math.PI * 2;
			final var radius = 0.5 + random.nextDouble() * 0.5;
			level.addAlwaysVisibleParticle(
					RocketEffects.VOID_SPARK, true,
					x + Math.cos(angle) * radius, y + random.nextDouble() * 1.5, z + Math.sin(angle) * radius,
					-Math.cos(angle) * 0.05, -0.16 - random.nextDouble() * 0.12, -Math.sin(angle) * 0.05);
		}
		if (random.nextInt(3) == 0) {
			level.addAlwaysVisibleParticle(
					RocketEffects.VOID_GLINT, true,
					x + spread(random, 0.4), y - 0.3, z + spread(random, 0.4),
					spread(random, 0.02), -0.15 - random.nextDouble() * 0.1, spread(random, 0.02));
		}
		// During descent, every fourth tick a mote rises from above the top of the structure.
		if (phase == FlightPath.Phase.DESCENT && phaseTicks % 4 == 0) {
			level.addAlwaysVisibleParticle(
					RocketEffects.VOID_CRUMB, true,
					x + spread(random, 0.3), y + rocket.structure().height() + 0.5, z + spread(random, 0.3),
					0.0, 0.2, 0.0);
		}
	}

	/// Vent rockets: lava steam and drops around the base while the rocket passes through lava, hot smoke otherwise, a one-time splash at each lava crossing, and a periodic chain clank.
	private static void splash(final RocketEntity rocket, final FlightPath.Phase phase, final int phaseTicks) {
		final var level = rocket.level();
		final var random = level.getRandom();
		final var x = rocket.getX();
		final var y = rocket.getY();
		final var z = rocket.getZ();
		final var base = rocket.base();
		final var climbed = y - base.getY();
		// In lava on a sinking course during countdown, ascent or departure, and on a surfacing course during descent or arrival.
		final var sinking =
				rocket.course().sinks()
						&& (phase == FlightPath.Phase.ASCENT || phase == FlightPath.Phase.DEPARTING || phase == FlightPath.Phase.COUNTDOWN)
						|| rocket.course().surfaces()
						&& (phase == FlightPath.Phase.DESCENT || phase == FlightPath.Phase.ARRIVING);
		if (level instanceof final ClientLevel client) {
			RocketEffects.plunge(client, rocket, phase, base, y, random);
		}
		// Below 1 block of climb the hull is at or under the base, where the lava is stirred.
		if (sinking && climbed < 1.0) {
			// Math.min keeps the drops at the base while the hull is above it, and lets them sink
			// with it below. A climb of -2 gives base - 1.9, and 0.5 gives base + 0.1.
			final var heave = base.getY() + Math.min(0.0, climbed) + 0.1;
			for (var i = 0; i < 3; i++) {
				final var angle = random.nextDouble() * Math.PI * 2;
				level.addAlwaysVisibleParticle(
						RocketEffects.LAVA_STEAM, true,
						x + Math.cos(angle) * 0.9, base.getY() + 0.3, z + Math.sin(angle) * 0.9,
						Math.cos(angle) * 0.04, 0.08 + random.nextDouble() * 0.04, Math.sin(angle) * 0.04);
			}
			if (random.nextInt(2) == 0) {
				level.addAlwaysVisibleParticle(
						RocketEffects.LAVA_DROP, true,
						x + spread(random, 0.9), heave + 0.4, z + spread(random, 0.9),
						spread(random, 0.06), 0.22 + random.nextDouble() * 0.14, spread(random, 0.06));
			}
		} else if (random.nextInt(2) == 0) {
			level.addAlwaysVisibleParticle(
					RocketEffects.HOT_SMOKE, true,
					x + spread(random, 0.6), y + 0.2, z + spread(random, 0.6),
					0.0, 0.03, 0.0);
		}
		// A clank every 12 ticks, with pitch varied between 0.6 and 0.9.
		if (phaseTicks % 12 == 0 && rocket.burning()) {
			level.playLocalSound(
					x, y + 2.0, z, ModSounds.layer(SoundEvents.CHAIN_STEP), SoundSource.BLOCKS,
					0.7f, 0.6f + random.nextFloat() * 0.3f, false);
		}
	}

	/// The one-time crossing of a lava surface below the base: a flash, plunge or emerge sounds, and a ring of lava drops with embers.
	private static void plunge(final ClientLevel level, final RocketEntity rocket, final FlightPath.Phase phase, final BlockPos base, final double y, final RandomSource random) {
		final var course = rocket.course();
		final var departing = course.sinks() && phase == FlightPath.Phase.ASCENT;
		final var arriving = course.surfaces() && phase == FlightPath.Phase.DESCENT;
		// && binds tighter than ||: this returns when the phase is neither a sinking ascent nor a
		// surfacing descent, or when this phase already fired.
		if (!departing && !arriving || RocketEffects.PLUNGED.get(rocket) == phase) {
			return;
		}
		var surface = (BlockPos) null;
		// Takes the topmost lava block within 8 blocks below the base. With none there, no
		// crossing effect plays.
		for (var below = 1; below <= 8 && surface == null; below++) {
			if (level.getFluidState(base.below(below)).is(FluidTags.LAVA)) {
				surface = base.below(below);
			}
		}
		if (surface == null) {
			return;
		}
		// The top face of the lava block, where the hull meets the surface.
		final var crossing = surface.getY() + 1.0;
		// Wait until the rocket is actually at the surface before firing.
		if (departing ? y > crossing + 0.1 : y < crossing - 0.5) {
			return;
		}
		RocketEffects.PLUNGED.put(rocket, phase);
		final var mouth = new Vec3(base.getX() + 0.5, crossing, base.getZ() + 0.5);
		FlashFx.plunge(level, mouth, surface);
		level.playLocalSound(
				mouth.x, mouth.y, mouth.z, ModSounds.of(departing ? "act.rocket.plunge" : "act.rocket.emerge"), SoundSource.BLOCKS,
				1.2f, departing ? 0.6f : 0.8f, false);
		level.playLocalSound(mouth.x, mouth.y, mouth.z, ModSounds.layer(SoundEvents.LAVA_POP), SoundSource.BLOCKS, 1.0f, 0.7f, false);
		for (var i = 0; i < 28; i++) {
			// Same slicing as the liftoff ring: 28 equal slices, one drop at a random spot in
			// each.
			final var angle = Math.PI * 2 * (i + random.nextDouble()) / 28;
			final var speed = 0.16 + random.nextDouble() * 0.2;
			level.addAlwaysVisibleParticle(
					RocketEffects.LAVA_DROP, true,
					mouth.x + Math.cos(angle) * 0.8, crossing + 0.1, mouth.z + Math.sin(angle) * 0.8,
					Math.cos(angle) * speed, 0.25 + random.nextDouble() * 0.2, Math.sin(angle) * speed);
		}
		for (var i = 0; i < 14; i++) {
			level.addAlwaysVisibleParticle(
					RocketEffects.LAVA_EMBER, true,
					mouth.x + spread(random, 1.0), crossing + 0.2, mouth.z + spread(random, 1.0),
					spread(random, 0.05), 0.15 + random.nextDouble() * 0.2, spread(random, 0.05));
		}
	}

	/// Countdown cues for the rider only: a tick each second for the last three seconds, plus route-specific sounds at 30 ticks and 1 tick before launch.
	private static void countdown(final RocketEntity rocket, final int phaseTicks) {
		if (Minecraft.getInstance().player == null || Minecraft.getInstance().player.getVehicle() != rocket) {
			return;
		}
		// Ticks left before launch. Cues key off this, not elapsed ticks.
		final var remaining = FlightPath.Phase.COUNTDOWN.ticks() - phaseTicks;
		// Fires at 60, 40 and 20 ticks left, one second apart at 20 ticks per second, and never at
		// 0.
		if (remaining > 0 && remaining % 20 == 0 && remaining <= 60) {
			rocket.level().playLocalSound(
					rocket.getX(), rocket.getY(), rocket.getZ(),
					ModSounds.of("act.rocket.count"), SoundSource.BLOCKS, 1.0f, 0.9f, false);
		}
		final var route = rocket.tier().route();
		switch (route) {
			case SPACE -> {
				// 30 ticks left is a second and a half before launch.
				if (remaining == 30) {
					rocket.level().playLocalSound(
							rocket.getX(), rocket.getY(), rocket.getZ(),
							ModSounds.of("act.rocket.ignite"), SoundSource.BLOCKS, 2.0f, 0.5f, false);
				}
				if (remaining == 1) {
					rocket.level().playLocalSound(
							rocket.getX(), rocket.getY(), rocket.getZ(),
							ModSounds.of("act.rocket.liftoff"), SoundSource.BLOCKS, 1.6f, 0.55f, false);
				}
			}
			case RIFT -> {
				if (remaining == 30) {
					rocket.level().playLocalSound(
							rocket.getX(), rocket.getY(), rocket.getZ(),
							ModSounds.of("act.rocket.thread"), SoundSource.BLOCKS, 1.2f, 0.6f, false);
				}
				if (remaining == 1) {
					rocket.level().playLocalSound(
							rocket.getX(), rocket.getY(), rocket.getZ(),
							ModSounds.of("act.rocket.rift"), SoundSource.BLOCKS, 1.4f, 0.5f, false);
				}
			}
			case VENT -> {
				if (remaining == 30) {
					rocket.level().playLocalSound(
							rocket.getX(), rocket.getY(), rocket.getZ(),
							ModSounds.of("act.rocket.winch"), SoundSource.BLOCKS, 1.2f, 0.5f, false);
				}
				if (remaining == 1) {
					rocket.level().playLocalSound(
							rocket.getX(), rocket.getY(), rocket.getZ(),
							ModSounds.of("act.rocket.chain"), SoundSource.BLOCKS, 1.4f, 0.5f, false);
				}
			}
		}
	}

	/// Space rockets: the exhaust flame and its core, a smoke trail once clear of the pad, and pad smoke and sparks near the ground.
	private static void exhaust(final RocketEntity rocket, final FlightPath.Phase phase, final int phaseTicks) {
		final var level = rocket.level();
		final var random = level.getRandom();
		final var base = rocket.base();
		final var x = rocket.getX();
		final var y = rocket.getY();
		final var z = rocket.getZ();
		final var climbed = y - base.getY();
		// Helium burns blue.
		final var blue = rocket.tier().fuel() == Fuel.HELIUM;
		final var jet = blue ? RocketEffects.HELIUM_FLAME : RocketEffects.FLAME;
		for (var i = 0; i < 6; i++) {
			level.addAlwaysVisibleParticle(
					jet, true,
					x + spread(random, 0.25), y - 0.4 - random.nextDouble() * 1.5, z + spread(random, 0.25),
					spread(random, 0.04), -0.5 - random.nextDouble() * 0.4, spread(random, 0.04));
		}
		// A tighter bright core along the flame's axis.
		level.addAlwaysVisibleParticle(
				RocketEffects.FLAME_CORE, true,
				x + spread(random, 0.15), y - 0.5 - random.nextDouble(), z + spread(random, 0.15),
				spread(random, 0.03), -0.4, spread(random, 0.03));
		// Smoke trail once above the pad, except while descending.
		if (climbed > 3.0 && phase != FlightPath.Phase.DESCENT) {
			for (var i = 0; i < 3; i++) {
				level.addAlwaysVisibleParticle(
						RocketEffects.TRAIL, true,
						x + spread(random, 0.5), y - 2.5 - random.nextDouble() * 3.0, z + spread(random, 0.5),
						spread(random, 0.03), -0.12, spread(random, 0.03));
			}
		}

		// Pad smoke fades out over the first 14 blocks of height.
		if (climbed < 14.0) {
			// Pad effects shrink as the rocket climbs. At 7 blocks fade is 0.5, giving 5 smoke
			// puffs instead of 10.
			final var fade = (float) (1.0 - climbed / 14.0);
			final var count = Mth.ceil(10.0f * fade);

			for (var i = 0; i < count; i++) {
				final var angle = random.nextDouble() * Math.PI * 2;
				final var reach = 0.25 + random.nextDouble() * 0.35;
				// Outward speed drops with fade, so the smoke also spreads less as the rocket
				// rises.
				final var speed = reach * fade;
				level.addAlwaysVisibleParticle(
						random.nextInt(3) == 0 ? RocketEffects.PAD_DUST : RocketEffects.PAD_SMOKE, true,
						x + Math.cos(angle) * 0.8, base.getY() + 0.2 + random.nextDouble() * 0.4, z + Math.sin(angle) * 0.8,
						Math.cos(angle) * speed, 0.02 + random.nextDouble() * 0.06, Math.sin(angle) * speed);
			}
			if (random.nextInt(2) == 0) {
				level.addAlwaysVisibleParticle(
						RocketEffects.PAD_SPARK, true,
						x + spread(random, 1.0), base.getY() + 0.3, z + spread(random, 1.0),
						spread(random, 0.12), 0.25 + random.nextDouble() * 0.2, spread(random, 0.12));
			}
		}
	}

	private static double spread(final RandomSource random, final double radius) {
		// Uniform in [-radius, radius), centred on zero.
		return (random.nextDouble() - 0.5) * 2.0 * radius;
	}

	/// The looping engine sound: follows the rocket while it burns, louder when the player is closer, pitched up over the phase, and fades out once the burn stops or the rocket is removed.
	private static final class Roar extends AbstractTickableSoundInstance {
		private final RocketEntity rocket;

		private final float pitchBase;

		Roar(final RocketEntity rocket, final SoundEvent sound, final float pitchBase) {
			super(sound, SoundSource.BLOCKS, SoundInstance.createUnseededRandom());
			this.rocket = rocket;
			this.pitchBase = pitchBase;
			RocketEffects.ROARS.put(rocket, new WeakReference<>(this));
			// Looping keeps the roar alive for the whole burn. tick stops it by fading.
			this.looping = true;
			this.delay = 0;
			// Starts near silent and ramps up in tick, so the roar fades in.
			this.volume = 0.05f;
			this.pitch = pitchBase;
			this.x = rocket.getX();
			this.y = rocket.getY();
			this.z = rocket.getZ();
			// No built-in falloff. tick sets the volume from distance instead.
			this.attenuation = Attenuation.NONE;
		}

		@Override
		public void tick() {
			if (this.rocket.isRemoved() || !this.rocket.burning()) {
				// Fade out, then free the rocket so a new roar can start.
				this.volume -= 0.08f;
				if (this.volume <= 0.0f) {
					// The entry is removed before stop so the next burn of this rocket finds no
					// entry and starts a fresh roar.
					RocketEffects.ROARING.remove(this.rocket);
					this.stop();
				}
				return;
			}
			this.x = this.rocket.getX();
			this.y = this.rocket.getY();
			this.z = this.rocket.getZ();
			// Loudness falls off linearly with distance: 1.6 at the rocket, 0.8 at 80 blocks,
			// silent from 160. With no player it counts as distance 0, so full loudness.
			final float close = 1.6f * (float) Mth.clamp(1.0 - (Minecraft.getInstance().player == null ? 0.0 : Math.sqrt(Minecraft.getInstance().player.distanceToSqr(this.rocket))) / 160.0, 0.0, 1.0);
			// Rises 0.06 per tick up to the distance cap, but falls to the cap at once when the
			// player moves away.
			this.volume = Math.min(close, this.volume + 0.06f);
			// Pitch climbs phaseTicks/400, capped at +0.25, which is reached after 100 ticks of
			// the phase.
			this.pitch = this.pitchBase + Mth.clamp(this.rocket.phaseTicks() / 400f, 0.0f, 0.25f);
		}

		@Override
		public boolean canStartSilent() {
			return true;
		}
	}
}

/*
 * Static factories that turn addon-facing arguments into Effect values. Each built-in factory
 * checks its arguments and maps enums now, but builds the WorldEvent effect only inside a
 * supplier. So lookups such as Env.key, ModAttributes.get, a particle type's get or a sound lookup
 * happen each time the supplier runs, not when the factory is called. The local Op, Course and
 * Motion enums mirror WorldEvent enums by constant name. custom is the only factory that yields
 * the callback form of Effect.
 */
package me.welbevik.unbound.api.worldevent;

import java.util.Objects;
import java.util.function.Supplier;

import me.welbevik.unbound.event.Events;
import me.welbevik.unbound.event.WorldEvent;
import me.welbevik.unbound.mc.env.Env;
import me.welbevik.unbound.mc.env.EnvKey;
import me.welbevik.unbound.registry.ModAttributes;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

public final class Effects {
	private Effects() {
	}

	/**
	 * Each constant is converted with valueOf on its name, so renaming one without a same-named
	 * constant in WorldEvent.Scale.Op makes scale throw IllegalArgumentException.
	 */
	public enum Op {
		MULTIPLY,
		ADD,
		MAXIMUM,
		MINIMUM
	}

	public static Effect scale(Identifier attribute, Op op, float value) {
		Objects.requireNonNull(attribute, "attribute");
		// The name mapping runs at call time, so an unmatched constant fails here and not later
		// inside the supplier.
		WorldEvent.Scale.Op apply = WorldEvent.Scale.Op.valueOf(op.name());
		return new Effect(() -> new WorldEvent.Scale(Env.key(attribute, EnvKey.Kind.NUMBER), apply, value));
	}

	public static Effect tint(Identifier attribute, int color, boolean absolute) {
		Objects.requireNonNull(attribute, "attribute");
		return new Effect(() -> new WorldEvent.Tint(Env.key(attribute, EnvKey.Kind.RGB), color, absolute));
	}

	public static Effect recolor(Identifier attribute, int color, float amount) {
		Objects.requireNonNull(attribute, "attribute");
		return new Effect(() -> new WorldEvent.Recolor(Env.key(attribute, EnvKey.Kind.RGB), color, amount));
	}

	public static Effect flag(Identifier attribute, boolean on) {
		Objects.requireNonNull(attribute, "attribute");
		return new Effect(() -> new WorldEvent.Flag(Env.key(attribute, EnvKey.Kind.FLAG), on));
	}

	/**
	 * Sky and fog use a fixed amount of 0.85F; use recolor for any other value.
	 */
	public static Effect skyColor(int color) {
		return new Effect(() -> new WorldEvent.Recolor(Env.SKY_COLOR, color, 0.85F));
	}

	/**
	 * Uses the same fixed 0.85F blend amount as skyColor.
	 */
	public static Effect fogColor(int color) {
		return new Effect(() -> new WorldEvent.Recolor(Env.FOG_COLOR, color, 0.85F));
	}

	public static Effect daylight(float level) {
		return new Effect(() -> new WorldEvent.Scale(Env.SKY_LIGHT_LEVEL, WorldEvent.Scale.Op.MULTIPLY, level));
	}

	public static Effect fogDistance(float multiplier) {
		return new Effect(() -> new WorldEvent.Scale(Env.FOG_END_DISTANCE, WorldEvent.Scale.Op.MULTIPLY, multiplier));
	}

	/**
	 * Adds delta to heat with the result bounded to -1.0F..1.0F by the extra Scale arguments;
	 * lightning below passes no such bounds.
	 */
	public static Effect heat(float delta) {
		return new Effect(() -> new WorldEvent.Scale(ModAttributes.HEAT.get(), WorldEvent.Scale.Op.ADD, delta, -1.0F, 1.0F));
	}

	public static Effect lightning(float rate) {
		return new Effect(() -> new WorldEvent.Scale(ModAttributes.LIGHTNING.get(), WorldEvent.Scale.Op.ADD, rate));
	}

	/**
	 * The entity id is resolved to a string once, up front.
	 */
	public static Effect swarm(Identifier entity, int min, int max, boolean hostile, int radius) {
		String id = Events.id(Objects.requireNonNull(entity, "entity"));
		// min, max and radius are each raised to at least 1 on their own, and max is not forced to
		// be at least min. For example, swarm(id, 0, 0, true, -5) gives min 1, max 1, radius 1.
		return new Effect(() -> new WorldEvent.Swarm(id, Math.max(1, min), Math.max(1, max), hostile, Math.max(1, radius)));
	}

	public static Effect fall(Identifier item, int chance, int batch) {
		String id = Events.id(Objects.requireNonNull(item, "item"));
		// chance and batch are both floored at 1, so a chance of 0 behaves like 1.
		return new Effect(() -> new WorldEvent.Fall(id, Math.max(1, chance), Math.max(1, batch)));
	}

	public enum Course {
		FIXED,
		WANDERING,
		HEXAGON
	}

	public static Effect wind(float strength, Course course, float turbulence, boolean vehicles) {
		WorldEvent.Wind.Course apply = WorldEvent.Wind.Course.valueOf(course.name());
		return new Effect(() -> new WorldEvent.Wind(strength, apply, turbulence, vehicles));
	}

	public static Effect whirls(float threshold) {
		return new Effect(() -> new WorldEvent.Whirls(threshold));
	}

	/**
	 * Only damageType is null-checked; the sound is resolved through sound() when the supplier
	 * runs.
	 */
	public static Effect hail(float minSize, float maxSize, Identifier damageType, Identifier sound) {
		String id = Events.id(Objects.requireNonNull(damageType, "damageType"));
		return new Effect(() -> new WorldEvent.Pelt(minSize, maxSize, id, sound(sound)));
	}

	public enum Motion {
		FALL,
		FLOAT,
		GROUND,
		WIND,
		VIRGA,
		SPARK,
		SWIRL
	}

	public static Effect drift(String look, float size, Motion motion) {
		Objects.requireNonNull(look, "look");
		WorldEvent.Drift.Motion apply = WorldEvent.Drift.Motion.valueOf(motion.name());
		return new Effect(() -> new WorldEvent.Drift(look, size, apply));
	}

	/**
	 * type.get() runs inside the supplier, so the particle type is only needed once the effect is
	 * built, not at registration.
	 */
	public static Effect particles(Supplier<? extends ParticleOptions> type, float chance, boolean roof) {
		Objects.requireNonNull(type, "particle");
		return new Effect(() -> new WorldEvent.Particles(type.get(), chance, roof));
	}

	public static Effect skyShow(String painter, int density) {
		Objects.requireNonNull(painter, "painter");
		return new Effect(() -> new WorldEvent.SkyShow(painter, density));
	}

	public static Effect haze(float alpha) {
		return new Effect(() -> new WorldEvent.Haze(alpha));
	}

	public static Effect flash(float chance, int life) {
		return new Effect(() -> new WorldEvent.Flash(chance, life));
	}

	public static Effect ambience(Identifier sound, float chance, float range, int spread) {
		Objects.requireNonNull(sound, "sound");
		// spread is floored at 1; chance and range pass through unchanged.
		return new Effect(() -> new WorldEvent.Ambience(sound(sound), chance, range, Math.max(1, spread)));
	}

	public static Effect compass(float amount) {
		return new Effect(() -> new WorldEvent.Compass(amount));
	}

	/**
	 * Builds the callback form, which WorldEvents.parts registers under its own key.
	 */
	public static Effect custom(int everyTicks, CustomEffect effect) {
		// A period of 0 or less is rejected, e.g. custom(0, fx) throws.
		if (everyTicks < 1) {
			throw new IllegalArgumentException("every must be at least 1 tick");
		}

		return new Effect(Objects.requireNonNull(effect, "effect"), everyTicks);
	}

	/**
	 * Uses the registered sound when the id is known; otherwise it creates a variable-range event
	 * for that id, so unknown ids do not fail.
	 */
	private static SoundEvent sound(Identifier id) {
		return BuiltInRegistries.SOUND_EVENT.getOptional(id).orElseGet(() -> SoundEvent.createVariableRangeEvent(id));
	}
}

package me.welbevik.unbound.event;

import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.attribute.EnvironmentAttribute;
import net.minecraft.world.level.Level;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * A timed event in one dimension: how often it can roll, an optional anchor,
 * how long it runs, how its strength ramps, and the effects it applies.
 */
public record WorldEvent(
        String id,
        ResourceKey<Level> dimension,
        Shape shape,
        int minDays,
        int maxDays,
        int anchor,
        int duration,
        int ramp,
        List<Effect> effects) implements Phenomenon {
    /** Ticks in one day. */
    public static final int DAY = 24000;

    /**
     * Plateau rises into the moment, holds, and falls back out; peak climbs to a
     * single summit and down again.
     */
    public enum Shape {
        PLATEAU,
        PEAK
    }

    /** One thing an event does. */
    public sealed interface Effect permits Scale, Tint, Recolor, Flag, Swarm, Fall, Hook, Particles, Wind, Whirls, Pelt, Drift, SkyShow, Haze, Flash, Ambience, Compass {}

    /**
     * Adjusts a float attribute by the event's strength; the result is clamped
     * to {@code low} and {@code high}.
     */
    public record Scale(
            EnvironmentAttribute<Float> attribute,
            Op op,
            float value,
            float low,
            float high) implements Effect {
        public enum Op {
            MULTIPLY, ADD, MAXIMUM, MINIMUM, GATE
        }

        public Scale(EnvironmentAttribute<Float> attribute, Op op, float value) {
            // The default bounds span the whole finite float range, so any finite result passes
            // through unchanged.
            this(attribute, op, value, -3.4028235E38f, Float.MAX_VALUE);
        }

        public float apply(float input, float t) {
            float result = switch (op) {
                // The factor moves from 1 toward value. With value 0.45 and t 0.5, the factor is
                // 0.725.
                case MULTIPLY -> input * Mth.lerp(t, 1.0f, value);
                case ADD -> input + value * t;
                // Never goes below input, and an input already above value stays put. Input 0.2,
                // value 0.9, t 0.5 gives 0.55.
                case MAXIMUM -> Math.max(input, Mth.lerp(t, Math.min(input, value), value));
                // Mirror of MAXIMUM, never above input. Fog end 100 with value 40 at t 0.5 gives
                // 70.
                case MINIMUM -> Math.min(input, Mth.lerp(t, Math.max(input, value), value));
                // Zero at no strength, input * value at full strength.
                case GATE -> input * value * t;
            };
            // The clamp applies after every op, including GATE.
            return Mth.clamp(result, low, high);
        }
    }

    /**
     * Lays a colour over an attribute: multiplied toward the tint, or blended
     * toward it when {@code blend} is set.
     */
    public record Tint(EnvironmentAttribute<Vector3fc> attribute, int rgb, boolean blend) implements Effect {
        public Tint(EnvironmentAttribute<Vector3fc> attribute, int rgb) {
            this(attribute, rgb, false);
        }

        public Vector3fc apply(Vector3fc color, float t) {
            // Reads rgb as 0xRRGGBB, with each channel scaled to 0..1; bits above the low 24 are
            // ignored.
            float r = ((rgb >> 16) & 255) / 255f;
            float g = ((rgb >> 8) & 255) / 255f;
            float b = (rgb & 255) / 255f;

            if (blend) {
                return new Vector3f(
                        Mth.lerp(t, color.x(), r),
                        Mth.lerp(t, color.y(), g),
                        Mth.lerp(t, color.z(), b));
            }
            // Each channel factor moves from 1 toward the tint channel, which is at most 1. So a
            // non-negative colour is only darkened, and 0x000000 at full strength gives black.
            return new Vector3f(
                    color.x() * Mth.lerp(t, 1f, r),
                    color.y() * Mth.lerp(t, 1f, g),
                    color.z() * Mth.lerp(t, 1f, b));
        }
    }

    /**
     * Shifts a colour toward {@code rgb} scaled to the colour's own brightness,
     * by {@code amount} times the strength.
     */
    public record Recolor(EnvironmentAttribute<Vector3fc> attribute, int rgb, float amount) implements Effect {
        public Vector3fc apply(Vector3fc color, float t) {
            // The target keeps the colour's brightest channel. For (0.2, 0.4, 0.8) and 0xFF0000
            // the target is (0.8, 0, 0). Amount times strength is clamped to 0..1, so an amount
            // above 1 reaches the target early.
            float bright = Math.max(color.x(), Math.max(color.y(), color.z()));
            float strength = Mth.clamp(amount * t, 0f, 1f);
            return new Vector3f(
                    Mth.lerp(strength, color.x(), bright * (((rgb >> 16) & 255) / 255f)),
                    Mth.lerp(strength, color.y(), bright * (((rgb >> 8) & 255) / 255f)),
                    Mth.lerp(strength, color.z(), bright * ((rgb & 255) / 255f)));
        }
    }

    /** Sets a boolean attribute while the moment holds. */
    public record Flag(EnvironmentAttribute<Boolean> attribute, boolean value) implements Effect {}

    /**
     * Spawns {@code count} of an entity every {@code every} ticks, up to
     * {@code cap}; {@code air} marks airborne spawns.
     */
    public record Swarm(String entity, int count, int every, boolean air, int cap) implements Effect {}

    /** Drops {@code count} of an item every {@code every} ticks. */
    public record Fall(String item, int every, int count) implements Effect {}

    /** A named hook run every {@code every} ticks. */
    public record Hook(String name, int every) implements Effect {}

    /** Ambient particles at a chance, {@code falling} when they pour down. */
    public record Particles(ParticleOptions particle, float chance, boolean falling) implements Effect {}

    /** Wind with a base {@code power}, a course, a heading, and whether it douses. */
    public record Wind(float power, Course course, float heading, boolean douses) implements Effect {
        public enum Course {
            FIXED, WANDERING, HEXAGON
        }
    }

    /** Whirls of a given power while the moment holds. */
    public record Whirls(float power) implements Effect {}

    /** Things pelting down at a chance, with damage, a damage type and a knock sound. */
    public record Pelt(float chance, float damage, String damageType, SoundEvent knock) implements Effect {}

    /** Visual drift of a given look, density and motion. */
    public record Drift(String look, float density, Motion motion) implements Effect {
        public enum Motion {
            FALL, FLOAT, GROUND, WIND, VIRGA, SPARK, SWIRL
        }
    }

    /** A compass swing while the moment holds. */
    public record Compass(float swing) implements Effect {}

    /** Flashes at a rate per minute in a colour. */
    public record Flash(float perMinute, int color) implements Effect {
        public Flash(float perMinute) {
            this(perMinute, 0xDCE6FF);
        }
    }

    /** A named sky painter with a colour. */
    public record SkyShow(String painter, int color) implements Effect {}

    /** Haze of a given amount. */
    public record Haze(float amount) implements Effect {}

    /** A sound played at a volume and pitch every {@code every} ticks. */
    public record Ambience(SoundEvent sound, float volume, float pitch, int every) implements Effect {}

    /**
     * Days until the next roll, between {@code minDays} and {@code maxDays}.
     */
    public int daysUntilNext(RandomSource random) {
        // nextInt's bound is exclusive, so this gives minDays to maxDays inclusive; 3 and 7 give
        // nextInt(5), so 3 to 7. If maxDays is below minDays the bound becomes 1, and the result
        // is always minDays.
        return minDays + random.nextInt(Math.max(1, maxDays - minDays + 1));
    }
}

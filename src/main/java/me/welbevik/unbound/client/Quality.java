package me.welbevik.unbound.client;

import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.util.RandomSource;

/**
 * The player's graphics quality in one dial of three levels. Effects read it
 * when they emit, so a change applies at once. Read on any thread.
 */
public final class Quality {
    public enum Level {
        LOW, MEDIUM, HIGH;

        /** The spelling used where text stores this level. */
        public String key() {
            // Locale.ROOT keeps the stored spelling the same on every system locale.
            return name().toLowerCase(java.util.Locale.ROOT);
        }

        /**
         * Matching ignores case. A null or unknown key returns the fallback.
         */
        public static Level of(String key, Level fallback) {
            for (Level level : values()) {
                if (level.key().equalsIgnoreCase(key)) return level;
            }
            return fallback;
        }
    }

    /** Where a player starts. */
    public static final Level DEFAULT = Level.MEDIUM;

    /**
     * Volatile, so a change made on one thread is seen by readers on others.
     */
    private static volatile Level level = DEFAULT;
    /** Minecraft's own particle option as a factor: 1 for all, 0.5 decreased,
        0.25 minimal. */
    private static volatile float vanillaParticles = 1F;
    /** Bumped on every real change, so cached structures can rebuild. */
    private static volatile int version;

    private Quality() {}

    public static Level level() {
        return level;
    }

    public static boolean low() {
        return level == Level.LOW;
    }

    public static boolean high() {
        return level == Level.HIGH;
    }

    public static boolean atLeast(Level floor) {
        // This depends on the declaration order LOW, MEDIUM, HIGH. Reordering the constants
        // changes every atLeast answer.
        return level.ordinal() >= floor.ordinal();
    }

    public static int version() {
        return version;
    }

    public static void set(Level level) {
        // Setting the same level again leaves the version alone, so caches keyed on it stay valid.
        if (level != Quality.level) {
            Quality.level = level;
            version++;
        }
    }

    /** Follows Minecraft's particle option; bumps the version on a change. */
    public static void vanillaParticles(float factor) {
        if (factor != vanillaParticles) {
            vanillaParticles = factor;
            version++;
        }
    }

    // ---- particles -------------------------------------------------------

    /**
     * The particle factor: the level's share (LOW a quarter, MEDIUM half, HIGH
     * all) times Minecraft's own particle option.
     */
    public static float particles() {
        float own = switch (level) {
            case LOW -> 0.25F;
            case MEDIUM -> 0.5F;
            case HIGH -> 1F;
        };
        // Example: MEDIUM with Minecraft's particles at DECREASED gives 0.5 × 0.5 = 0.25.
        return own * vanillaParticles;
    }

    /** A whole count of independent particles, scaled, rounded unbiased. */
    public static int particles(int count) {
        if (count <= 0) return 0;
        float expected = count * particles();
        int whole = (int) expected;
        // Rounds up with probability equal to the fraction, so the mean stays exact. For example,
        // 10 at factor 0.25 gives 2.5, which yields 2 or 3 with equal odds. ThreadLocalRandom
        // makes this usable from any thread.
        return whole + (ThreadLocalRandom.current().nextFloat() < expected - whole ? 1 : 0);
    }

    /** Whether to emit one particle, decided with the caller's random. */
    public static boolean particle(RandomSource random) {
        float factor = particles();
        // The factor never exceeds 1. At exactly 1 no random number is drawn.
        return factor >= 1F || random.nextFloat() < factor;
    }

    /** {@link #particle(RandomSource)} with the calling thread's own random. */
    public static boolean particle() {
        float factor = particles();
        return factor >= 1F || ThreadLocalRandom.current().nextFloat() < factor;
    }

    /**
     * The factor for continuous cues: the level's share (LOW half, MEDIUM three
     * quarters, HIGH all), discounted by half of Minecraft's particle option.
     */
    public static float cues() {
        float own = switch (level) {
            case LOW -> 0.5F;
            case MEDIUM -> 0.75F;
            case HIGH -> 1F;
        };
        // Only half of the particle option's discount applies to cues.
        return own * (0.5F + 0.5F * vanillaParticles);
    }

    /** One continuous-cue decision with the caller's random. */
    public static boolean cue(RandomSource random) {
        float factor = cues();
        return factor >= 1F || random.nextFloat() < factor;
    }

    /** A whole number of continuous-cue particles, scaled by {@link #cues()}. */
    public static int cues(int count) {
        if (count <= 0) return 0;
        // Example: LOW with MINIMAL gives 0.5 × (0.5 + 0.125) = 0.3125, so 8 cues become 2 or 3.
        float expected = count * cues();
        int whole = (int) expected;
        return whole + (ThreadLocalRandom.current().nextFloat() < expected - whole ? 1 : 0);
    }

    // ---- posteffects -----------------------------------------------------

    /** Whether the post passes run: not on LOW and not under a shader pack. */
    public static boolean post() {
        return level != Level.LOW && !RenderCompat.shaderPack();
    }

    /** The strength of the post passes: none when they are off, half on MEDIUM,
        full on HIGH. */
    public static float postScale() {
        if (!post()) return 0F;
        // The LOW branch is never reached here because post() is false on LOW. It is required only
        // to make the switch exhaustive.
        return switch (level) {
            case LOW -> 0F;
            case MEDIUM -> 0.5F;
            case HIGH -> 1F;
        };
    }

    /**
     * How many of a set of layers to render: at most two on LOW, all but one
     * (yet at least two) on MEDIUM, all on HIGH.
     */
    public static int layers(int total) {
        return switch (level) {
            case LOW -> Math.min(total, 2);
            // Examples: 5 layers give 4, 3 give 2, 2 give 2, 1 gives 1.
            case MEDIUM -> Math.max(Math.min(total, 2), total - 1);
            case HIGH -> total;
        };
    }

    /**
     * The thinning of a count: LOW keeps 45%, MEDIUM keeps 70%, HIGH all of it,
     * and at least one is kept whenever there is any.
     */
    public static int count(int total) {
        return switch (level) {
            // Rounding could drop a small count to zero; the max keeps one. Examples on LOW: 1
            // gives 1 (0.45 rounds to 0), 10 gives 5, 0 gives 0.
            case LOW -> Math.max(Math.min(total, 1), Math.round(total * 0.45F));
            case MEDIUM -> Math.max(Math.min(total, 1), Math.round(total * 0.70F));
            case HIGH -> total;
        };
    }

    /** Whether additive glow layers are drawn at all: not on LOW. */
    public static boolean glow() {
        return level != Level.LOW;
    }

    /**
     * The far draw limits as a fraction of the authored ones: LOW half, MEDIUM
     * three quarters, HIGH all.
     */
    public static float distance() {
        return switch (level) {
            case LOW -> 0.5F;
            case MEDIUM -> 0.75F;
            case HIGH -> 1F;
        };
    }

    /** {@code far} scaled by {@link #distance()}. */
    public static double far(double far) {
        return far * distance();
    }

    /** Whether the sky moves: not on LOW. */
    public static boolean skyMotion() {
        return level != Level.LOW;
    }

    /** The sky's step interval: 6 on LOW, 2 on MEDIUM, 1 on HIGH. */
    public static int skyEvery() {
        // A larger number means the sky steps less often.
        return switch (level) {
            case LOW -> 6;
            case MEDIUM -> 2;
            case HIGH -> 1;
        };
    }

}

package me.welbevik.unbound.api.life;

/**
 * A local climate: its {@code heat} and the {@code share} of it that applies.
 */
public record LocalClimate(float heat, float share) {
    /** The given heat, with a full share. */
    public static LocalClimate unchanged(float heat) {
        // A share of 1 applies the heat in full.
        return new LocalClimate(heat, 1f);
    }
}

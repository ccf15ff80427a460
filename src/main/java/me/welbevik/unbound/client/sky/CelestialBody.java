package me.welbevik.unbound.client.sky;

import net.minecraft.resources.Identifier;

/** A sky body, optionally drawn with a cycle of phase sprites. */
public record CelestialBody(
    Identifier sprite,
    float size,
    float period,
    float phase,
    float tilt,
    float heading,
    float brightness,
    int phases
) {
    /** The sprite for the phase given by the angle difference, or the plain sprite when there are no phases. */
    public Identifier spriteFor(float cycle, float offset) {
        if (this.phases == 0) return this.sprite;
        // Rounds to the nearest phase, wrapping negative differences. Example with 8 phases (45
        // degrees each): 100 gives index 2, -100 gives index 6.
        int index = Math.floorMod(Math.round((cycle - offset) / (360.0F / this.phases)), this.phases);
        return this.sprite.withSuffix("_" + index);
    }

    /** Angle in degrees at the given time; a zero period keeps it fixed at the phase. */
    public float angle(double cycle) {
        if (this.period == 0.0F) return this.phase;
        // A negative period turns the other way. Example: period 24000, cycle 30000 gives a
        // quarter turn, +90; period -24000 gives -90.
        double revolutions = (cycle % Math.abs(this.period)) / this.period;
        return (float) (this.phase + revolutions * 360.0);
    }
}

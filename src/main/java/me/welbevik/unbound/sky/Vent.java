package me.welbevik.unbound.sky;

import org.joml.Vector3f;

/**
 * A pulsing vent at a fixed point on the sphere, striking in its own repeating rhythm.
 *
 * @param id the vent's key
 * @param azimuth the vent's fixed point on the sphere
 * @param altitude the vent's fixed point on the sphere
 * @param degrees its width
 * @param tint its color
 * @param beats the gaps between its strikes, repeating as one cycle
 * @param strikes its strike count
 */
public record Vent(String id, float azimuth, float altitude, float degrees, int tint, float[] beats, int strikes) {

	/**
	 * The progress key of this vent.
	 *
	 * @return the key
	 */
	public String progressId() {
		// For example, "forge" gives "vent/forge".
		return "vent/" + id;
	}

	/**
	 * Where the vent sits.
	 *
	 * @return the direction
	 */
	public Vector3f direction() {
		return SkyFrame.direction(azimuth, altitude);
	}

	/**
	 * A point below the vent, three quarters of its width down.
	 *
	 * @return the direction
	 */
	public Vector3f below() {
		// For example, forge at altitude -38 and width 16 gives -50.
		return SkyFrame.direction(azimuth, altitude - degrees * 0.75F);
	}

	/**
	 * The length of one full cycle of beats.
	 *
	 * @return the sum of the beats
	 */
	public float cycle() {
		// Beats must be non-empty with a positive sum; a zero period makes the floor divisions
		// below yield NaN. For example, forge's cycle is 1.6 and lament's is 2.5.
		float period = 0F;
		for (var beat : beats) period += beat;
		return period;
	}

	/**
	 * The signed distance from {@code t} to the nearest strike, across the cycle's wrap.
	 *
	 * @param t the event clock
	 * @return signed distance to the nearest strike
	 */
	public float toBeat(float t) {
		float period = cycle();
		// Keeps the phase in [0, period) even for negative t.
		float local = t - period * (float) Math.floor(t / period);
		// Check each strike of this cycle and of the one before; the last pass
		// covers the first strike of the next cycle.
		float best = Float.MAX_VALUE;
		float offset = 0F;
		for (int i = 0; i <= beats.length; i++) {
			for (var candidate : new float[]{offset - period, offset}) {
				float delta = candidate - local;
				// A strict comparison keeps the earlier strike on a tie. A negative result means
				// the nearest strike has already passed.
				if (Math.abs(delta) < Math.abs(best)) best = delta;
			}
			if (i < beats.length) offset += beats[i];
		}
		return best;
	}

	/**
	 * Which strike, counted across cycles, is nearest to {@code t}.
	 *
	 * @param t the event clock
	 * @return the strike count since t = 0
	 */
	public long beatAt(float t) {
		float cycle = cycle();
		float phase = t + toBeat(t);
		// The 0.001 nudge makes a strike that lands on a cycle boundary count in the new cycle
		// rather than at the end of the previous one.
		long cycles = (long) Math.floor((phase + 0.001F) / cycle);
		float local = phase - cycles * cycle;
		int index = 0;
		float offset = 0F;
		for (int i = 0; i < beats.length; i++) {
			// If no offset lies within 0.01, the index stays 0.
			if (Math.abs(offset - local) < 0.01F) {
				index = i;
				break;
			}
			offset += beats[i];
		}
		// For example, ash has beats 0.45 and 1.35 (cycle 1.8). At t = 2.3 the nearest strike is
		// 2.25, which is cycle 1, index 1, so the result is 1 × 2 + 1 = 3.
		return cycles * beats.length + index;
	}

	/**
	 * The time from {@code t} to its {@code index}-th upcoming strike.
	 *
	 * @param t     the event clock
	 * @param index how many strikes come first (0 = next)
	 * @return time until then, or one cycle if not found within three cycles
	 */
	public float upcoming(float t, int index) {
		float period = cycle();
		// Floor keeps the phase in [0, period) even for negative t.
		float local = t - period * (float) Math.floor(t / period);
		float offset = 0F;
		int fromCycle = 0;
		// Walk up to three cycles ahead.
		for (int i = 0; i < beats.length * 3; i++) {
			// A strike exactly at t counts, so index 0 can return 0.
			if (offset >= local) {
				if (fromCycle == index) return offset - local;
				fromCycle++;
			}
			offset += beats[i % beats.length];
		}
		// This is reached when index is at least the number of strikes left in the three cycles
		// walked.
		return period;
	}
}

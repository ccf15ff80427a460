package me.welbevik.unbound.client.observe;

import net.minecraft.util.Mth;
import net.minecraft.util.Util;

/**
 * How much of the cloud blanket to draw: eased away while an observation is active, and eased back once it ends.
 *
 * A pinned value overrides the easing entirely.
 */
public final class CloudVeil {

    /** How long the blanket takes to be fully gone, or fully drawn back. */
    public static final float SECONDS = 0.6F;

    /** How far the blanket has been hidden: 0 is fully drawn, 1 is fully gone. */
    private static float hidden;

    /**
     * Set at class load, so the first call after a long idle is held to the 0.1 second cap below.
     */
    private static long lastFrame = Util.getMillis();

    /** A pinned visibility 0..1, or any negative number to leave the blanket to the observation state. */
    private static float pinned = -1.0F;

    private CloudVeil() {
    }

    /** Fix (or, with a negative argument, release) the fraction of the blanket that remains, 0..1. */
    public static void pin(final float value) {
	pinned = value;
    }

    /**
     * The fraction of the blanket to draw right now, 0..1, stepped towards the observation state by at most a tenth of a second's worth of
     * time per call &mdash; a long hitch is skipped past, not paid out as a burst of cloud returning at once.
     */
    public static float visibility() {
	// A pinned value is returned as given, with no clamping or smoothstep, and the easing does not
	// advance while pinned.
	if (pinned >= 0.0F) {
	    return pinned;
	}

	final long now = Util.getMillis();
	final float dt = Math.min(0.1F, (now - lastFrame) / 1_000.0F);
	lastFrame = now;

	final float target = Observation.active() ? 1.0F : 0.0F;
	// Moves hidden towards the target by dt / SECONDS; at 60 fps that is about 0.028 a frame, so
	// roughly 36 frames end to end. signum is 0 once the target is reached.
	hidden = Mth.clamp(hidden + Math.signum(target - hidden) * dt / SECONDS, 0.0F, 1.0F);

	// Smoothstep the result, so the blanket does not snap in or out.
	final float away = 1.0F - hidden;
	// For example, hidden 0.25 gives away 0.75 and a result of 0.84375.
	return away * away * (3.0F - 2.0F * away);
    }
}

package me.welbevik.unbound.client.observe;

import me.welbevik.unbound.client.gui.Ui;
import me.welbevik.unbound.sky.SkyFrame;
import me.welbevik.unbound.space.far.FarPlace;
import me.welbevik.unbound.space.far.deep.DeepPulse;

import net.minecraft.util.Mth;

/**
 * Extra sky markings for a few deep places picked out by their distance: one whose echo arrives late, one shown with an offset shadow, and
 * one drawn faint.
 */
final class DeepEchoes {

    /** Distances of the places that get special treatment. */
    private static final float LATE_DISTANCE = 2_800.0F;
    private static final float SHADOW_DISTANCE = 3_500.0F;
    private static final float FAINT_DISTANCE = 5_800.0F;

    /** The lag of the late place, in seconds. */
    static final float LATE = 1.2F;

    private static final int PALE = 0xFFB8B0C8;
    /**
     * Scratch output for view.project, overwritten by every projection and read straight after it.
     */
    private static final float[] AT = new float[2];

    /** The shadow's offset, in degrees. */
    static final float SHADOW = 15.0F;

    /** The elapsed time, set once a frame in {@link #before}. */
    private static float since;

    private DeepEchoes() {}

    /** The lag for a place at this distance &mdash; {@link #LATE} for the late place, 0 for every other. */
    static float lag(final float distance) {
	// Exact float comparison, so a place is matched only when its distance equals the constant
	// exactly.
	return distance == LATE_DISTANCE ? LATE : 0.0F;
    }

    /** A scale on the whole disc: below full for the faint place. */
    static float faint(final FarPlace place) {
	return place.distance() == FAINT_DISTANCE ? 0.42F : 1.0F;
    }

    /** The azimuth offset for the shadow place: {@link #SHADOW} degrees, its sign alternating with the pulse's beat. */
    static float shift(final FarPlace place) {
	if (place.distance() != SHADOW_DISTANCE) {
	    return 0.0F;
	}

	// Uses the time stored by the latest before call, or 0 if before has not run yet.
	final float since = DeepEchoes.since - DeepSigns.echo(place.distance());
	// floorMod keeps negative beats alternating as well, where % would give -1.
	return Math.floorMod(DeepPulse.near(DeepPulse.of(place), Math.max(0.0F, since)).beat(), 2L) == 0L ? -SHADOW : SHADOW;
    }

    /**
     * A row of dots spanning {@link #SHADOW} degrees either side of the place, with larger dots at both ends, fading in over 0.6 seconds
     * before the echo.
     */
    private static void shadow(final SkyBrush brush, final SkyView view, final FarPlace place, final float since, final float opacity) {
	final float past = since - DeepSigns.echo(place.distance());
	if (past < -0.6F) {
	    return;
	}

	// Ramps from 0 at 0.6 seconds before the echo to full at the echo; for example, past -0.3
	// gives half of opacity.
	final float fade = opacity * Mth.clamp((past + 0.6F) / 0.6F, 0.0F, 1.0F);
	final float altitude = -90.0F + DeepSigns.radius(place.distance());

	// Thirteen dots, SHADOW / 6 = 2.5 degrees apart.
	for (int i = -6; i <= 6; i++) {
	    if (!view.project(SkyFrame.direction(place.azimuth() + SHADOW * i / 6.0F, altitude), AT)) {
		continue;
	    }
	    // True only for the two end dots, i = -6 and i = 6.
	    final boolean centre = Math.abs(i) == 6;
	    brush.disc(AT[0], AT[1], centre ? 3.5F : 1.5F, Ui.alpha(centre ? 0xFFFFE0B0 : PALE, (centre ? 0.9F : 0.45F) * fade));
	}
    }

    /** Every detail that belongs in front of the object, drawn before it. */
    static void before(final SkyBrush brush, final SkyView view, final FarPlace place, final float since, final float opacity) {
	DeepEchoes.since = since;

	if (place.distance() == SHADOW_DISTANCE) {
	    shadow(brush, view, place, since, opacity);
	}

	final float lag = lag(place.distance());
	if (lag <= 0.0F) {
	    return;
	}

	// Shown from the start of the lag until half a second after it ends.
	final float tellUntil = lag + 0.5F;
	// Zero when the lag starts, at echo minus lag.
	final float seen = since - (DeepSigns.echo(place.distance()) - lag);
	if (seen < 0.0F || seen > tellUntil || !view.project(DeepSigns.where(place), AT)) {
	    return;
	}

	// Rings, a glow and a progress arc that fills over the lag, fading out in the last half second.
	final float bright = seen < lag ? 1.0F : 1.0F - (seen - lag) / 0.5F;
	final float fade = opacity * bright;
	// Reaches 1 after half a second, growing the outer ring from 14 to 48 while it fades out.
	final float dawn = Math.min(1.0F, seen / 0.5F);
	brush.arc(AT[0], AT[1], 14.0F, 0.0F, Mth.TWO_PI, 1.5F, Ui.alpha(PALE, 0.5F * fade));
	brush.arc(AT[0], AT[1], 14.0F + 34.0F * dawn, 0.0F, Mth.TWO_PI, 1.0F, Ui.alpha(PALE, 0.35F * (1.0F - dawn) * fade));
	brush.centered("observatory/glow", AT[0], AT[1], 44, Ui.alpha(PALE, 0.12F * fade));
	brush.arc(AT[0], AT[1], 20.0F, -Mth.HALF_PI, -Mth.HALF_PI + Mth.TWO_PI * Math.min(1.0F, seen / lag), 2.0F,
		Ui.alpha(0xFF000000 | place.tint(), 0.7F * fade));
    }
}

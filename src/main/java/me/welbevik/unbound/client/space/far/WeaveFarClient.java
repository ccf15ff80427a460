/*
 * Adjusts ship velocity, draws HUD hints and a ruler, shows a full-screen fall overlay and builds
 * animated sign points for three weave places: the Sheer, the Sampler and the First Thread. `pull`
 * receives the hull centre from its caller and keeps two decaying impulse vectors, `drift` and
 * `shove`, which are cleared when a different ship arrives. On the Sheer, `pull` leaves velocity
 * alone but stores `speed`, which the Sheer HUD then reads. `since` and `value` read per-key float
 * arrays from `FarClient.placeAll`. The `SEEN` map records when each array first appeared, so
 * hints and gusts can be timed from their arrival.
 */
package me.welbevik.unbound.client.space.far;

import me.welbevik.unbound.client.gui.Ui;
import me.welbevik.unbound.client.space.ShipHints;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.far.FarPlace;
import me.welbevik.unbound.space.far.weave.WeavePlaces;

import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** Client flight pulls, HUD hints and overlays for the Underweave places. */
public final class WeaveFarClient {
    private WeaveFarClient() {
    }

    /**
     * Maps each key to a pair: the last array seen for it and the millisecond time it was first
     * seen.
     */
    private static final java.util.Map<String, Object[]> SEEN = new java.util.HashMap<>();

    /** Seconds since the current values for `key` arrived, or -1 when there are none. */
    public static float since(String key) {
        float[] p = me.welbevik.unbound.client.space.far.FarClient.placeAll(key);
        if (p == null) return -1f;
        Object[] e = SEEN.get(key);
        // The check compares object identity, not contents, so a freshly delivered array restarts
        // the clock even when its numbers are unchanged.
        if (e == null || e[0] != (Object) p) {
            e = new Object[]{p, net.minecraft.util.Util.getMillis()};
            SEEN.put(key, e);
        }
        // For example, an entry stored at 10,000 ms and read at 12,500 ms gives 2.5 seconds.
        return (net.minecraft.util.Util.getMillis() - (long) e[1]) / 1000f;
    }

    /** Element `i` of the current values for `key`, or 0. */
    public static float value(String key, int i) {
        float[] p = me.welbevik.unbound.client.space.far.FarClient.placeAll(key);
        // Returns 0 both when no array exists for the key and when `i` is past its end, so callers
        // need no null check.
        return p != null && i < p.length ? p[i] : 0f;
    }

    // =====================================================================================
    // #region Flight
    // =====================================================================================

    /** Leftover drift in the Sampler's lanes. */
    private static Vec3 drift = Vec3.ZERO;

    /** Leftover impulses at the First Thread. */
    private static Vec3 shove = Vec3.ZERO;

    /** Which hull the impulses belong to; a new ship starts from still water. */
    private static @Nullable ShipEntity ship;

    /** Client-side speed in blocks/sec on the Sheer, for its HUD. */
    public static double speed;

    /** Bends the ship's velocity according to the weave place it flies through. */
    public static Vec3 pull(ShipEntity ship, Vec3 velocity, Vec3 c, FarPlace place) {
        // Impulses left over from another hull would carry into this one, so switching ships
        // starts both accumulators from zero.
        if (ship != WeaveFarClient.ship) {
            WeaveFarClient.ship = ship;
            drift = Vec3.ZERO;
            shove = Vec3.ZERO;
        }
        final double max = ship.form().space().cruisePerTick();

        if (place == WeavePlaces.SHEER) {
            // Velocity is in blocks per tick, and there are 20 ticks per second, so 1.5 blocks per
            // tick shows as 30. The Sheer applies no pull of its own.
            speed = velocity.length() * 20.0;
            return velocity;
        }
        if (place == WeavePlaces.SAMPLER) {
            // Weave 1 drifts the ship along the diagonal and back toward the centre height;
            // weaves 2 and 3 cap its speed.
            final int w = me.welbevik.unbound.space.far.weave.Sampler.weaveAt(place, c);
            Vec3 pull = Vec3.ZERO;
            double cap = Double.MAX_VALUE;
            if (w == 1) {
                final double dy = c.y - place.center().y;
                // No vertical pull is applied within 8 blocks of the centre height, and the pull
                // reaches full strength at 20 blocks. For example, dy = 14 gives (14 - 8) / 12 =
                // 0.5, so up = -0.5, which pulls back down.
                final double up = -Math.signum(dy) * Mth.clamp((Math.abs(dy) - 8.0) / 12.0, 0.0, 1.0);
                // The nudge scales with the engine's acceleration.
                final me.welbevik.unbound.space.ShipForm.Flight nf = ship.form().flight(ship.inSpace());
                // In space the weighting is 0.6 times the acceleration. Elsewhere it is 1.6 times
                // the acceleration, capped at 1.
                final double weighting = ship.inSpace()
                    ? nf.accel() * 0.6
                    : Math.min(1.0, nf.accel() * 1.6);
                // The direction points mostly along the x/z diagonal, with a small vertical share.
                // Its length is the cruise speed times 0.2 times the weighting times 0.04.
                pull = new Vec3(0.7, 0.15 * up, 0.7).normalize()
                    .scale(nf.cruisePerTick() * 0.2 * weighting * 0.04);
            } else if (w == 3) {
                cap = max * 0.5;
            } else if (w == 2 && Math.abs(c.y - place.center().y) < 10.0 + ship.getBbHeight() * 0.5) {
                cap = max * 0.4;
            }
            // Drift keeps 96% of its value each tick and adds the new pull. A steady pull
            // therefore builds up toward 25 times its size (pull / 0.04).
            drift = drift.scale(0.96).add(pull);
            Vec3 v = velocity.add(drift);
            final double len = v.length();
            // Weaves 0 and 1 leave the cap at `Double.MAX_VALUE`, so only weaves 2 and 3 clip
            // speed. The length guard avoids dividing by a near-zero length.
            if (len > cap && len > 1.0E-6) v = v.scale(cap / len);
            return v;
        }
        if (place == WeavePlaces.FIRST_THREAD) {
            Vec3 gust = Vec3.ZERO;

            // Close to the thread, the ship is pushed away from it.
            final double c2 = me.welbevik.unbound.space.far.weave.FirstThread.distance(place, c);
            // The lower bound keeps `normalize` away from a near-zero vector when the hull sits
            // right on the thread.
            if (c2 < 10.0 && c2 > 0.01) {
                // The push lies in the y-z plane, away from the block-centred thread line. Its
                // size falls linearly from 0.08 at the line to 0 at 10 blocks; at 5 blocks it is
                // 0.04.
                gust = gust.add(new Vec3(0, c.y - place.center().y - 0.5, c.z - place.center().z - 0.5)
                    .normalize().scale(0.08 * (1.0 - c2 / 10.0)));
            }
            // A spreading wave pushes the ship outward at its front.
            final float age = since("wave");
            if (age >= 0 && age < 30.0f) {
                // The wave's origin sits on the thread. A stored value of 0 maps to 640 blocks
                // before the centre, 0.5 to the centre, and 1 to 640 blocks past it.
                final Vec3 front = place.center().add(value("wave", 0) * 2.0 * 640.0 - 640.0, 0.5, 0.5);
                // The ring grows at 80 blocks per second, so it has reached 2400 blocks when it
                // stops after 30 seconds.
                final double r = age * 80.0;
                final Vec3 out = c.subtract(front);
                final double d = out.length();
                // The push applies only within 14 blocks of the ring's radius. `out.scale(0.09 /
                // d)` makes it a radial vector of length 0.09.
                if (Math.abs(d - r) < 14.0 && d > 1.0) gust = gust.add(out.scale(0.09 / d));
            }
            // The shove keeps 93% of its value each tick, so a constant gust settles at about 14
            // times its size.
            shove = shove.scale(0.93).add(gust);
            return velocity.add(shove);
        }
        return velocity;
    }
    // #endregion

    // =====================================================================================
    // #region HUD
    // =====================================================================================

    private static Component text(String key, Object... args) {
        return me.welbevik.unbound.space.far.weave.WeaveHazards.text(key, args);
    }

    public static void draw(net.minecraft.client.gui.GuiGraphicsExtractor g, me.welbevik.unbound.client.gui.Ui.View view,
                            ShipEntity ship, FarPlace place) {
        // `piloting` gates the pilot-only hints further down; other riders still see the warning
        // hints.
        final boolean piloting = me.welbevik.unbound.client.space.ShipHud.piloting(ship);
        // Hints are measured from the hull's vertical centre, the same point `WeaveFlight` passes
        // to `pull`.
        final Vec3 c = ship.position().add(0, ship.getBbHeight() * 0.5, 0);
        // Flips every 350 ms, giving a blink of about 1.4 Hz that all warning colours share.
        final boolean blink = Util.getMillis() / 350 % 2 == 0;
        final me.welbevik.unbound.progress.Progress p = me.welbevik.unbound.client.ClientProgress.get();

        // Places other than these three draw no weave HUD.
        if (place == WeavePlaces.SHEER) sheer(ship, place, c, piloting, blink, p);
        else if (place == WeavePlaces.SAMPLER) sampler(place, c, piloting, blink, p);
        else if (place == WeavePlaces.FIRST_THREAD) thread(g, view, ship, place, c, piloting, blink, p);
    }

    private static void sheer(ShipEntity ship, FarPlace place, Vec3 c, boolean piloting, boolean blink,
                              me.welbevik.unbound.progress.Progress p) {
        final Vec3 centre = place.center();
        final double dx = c.x - centre.x;
        final double dz = c.z - centre.z;
        // Clearance between the hull and the wave surface.
        final double clear = Math.abs(c.y - centre.y - me.welbevik.unbound.space.far.weave.Sheer.wave(dx, dz))
            - ship.getBbHeight() * 0.5;

        // The speed hint appears within 1350 blocks horizontally of the centre and within 40
        // blocks of the wave surface. Above 34 blocks per second it blinks red and gold, against
        // the limit of 40 shown in the text.
        if (dx * dx + dz * dz < 1350.0 * 1350.0 && clear < 40.0) {
            final int mph = (int) Math.round(speed);
            final boolean fast = speed > 34.0;
            ShipHints.add(10, text("sheer.hint.speed", Math.max(0, (int) clear), mph, 40),
                fast ? (blink ? 0xFFFF6050 : Ui.GOLD) : me.welbevik.unbound.client.gui.Ui.alpha(0xFFBFE0FF, 0.90f));
        }

        // The remaining hints are only for the pilot.
        if (!piloting) return;
        // Looks for a window within 12 blocks of the hull's horizontal position; the result is
        // null when there is none.
        final var w = me.welbevik.unbound.space.far.weave.Sheer.window(dx, dz, 12.0);
        // The scan prompt takes priority. The window tally below is shown only when the prompt is
        // not.
        if (w != null && me.welbevik.unbound.space.far.weave.Sheer.visible(p, w)
            && !p.has(me.welbevik.unbound.space.far.weave.Sheer.tapestry(w.world()))) {
            ShipHints.add(40, text("sheer.hint.scan",
                me.welbevik.unbound.space.far.weave.Sheer.worldName(w.world()),
                me.welbevik.unbound.client.ModKeys.name(me.welbevik.unbound.client.ModKeys.SHIP_SCAN)),
                me.welbevik.unbound.client.gui.Ui.alpha(0xFFD8ECFF, 0.95f));
        } else {
            // Counted over visible windows only.
            int have = 0, total = 0;
            for (var v : me.welbevik.unbound.space.far.weave.Sheer.WINDOWS) {
                if (me.welbevik.unbound.space.far.weave.Sheer.visible(p, v)) {
                    total++;
                    if (p.has(me.welbevik.unbound.space.far.weave.Sheer.tapestry(v.world()))) have++;
                }
            }
            // If no window is visible, total is 0 and no hint is shown. Once every visible
            // tapestry is owned, the hint also disappears.
            if (have < total) {
                ShipHints.add(44, text("sheer.hint.windows", have, total), Ui.TEXT_FAINT);
            }
        }
    }

    /** Hint colour for each Sampler weave. */
    private static final int[] WEAVE_TONES = {0xFFE8DCC0, 0xFF8CA8FF, 0xFFE8F0FF, 0xFFE8C070};

    private static void sampler(FarPlace place, Vec3 c, boolean piloting, boolean blink,
                                me.welbevik.unbound.progress.Progress p) {
        final int w = me.welbevik.unbound.space.far.weave.Sampler.weaveAt(place, c);
        // A negative weave means the hull is in none of them. A non-negative value indexes both
        // `WEAVES` and `WEAVE_TONES`.
        if (w >= 0) {
            ShipHints.add(16, text("sampler.hint." + me.welbevik.unbound.space.far.weave.Sampler.WEAVES[w]),
                me.welbevik.unbound.client.gui.Ui.alpha(WEAVE_TONES[w], 0.95f));
        }

        if (!piloting) return;
        final double yardDist = c.distanceTo(me.welbevik.unbound.space.far.weave.Sampler.cardCenter(place));
        // Within 180 blocks of the card, the loom hints replace the distant "loom" pointer.
        if (yardDist < 180.0) {
            // The woven message lasts while element 1 of "loom" plus the seconds since arrival
            // stays under 20. For example, a value of 5 that arrived just now shows for 15 more
            // seconds. A negative element 1 skips the message.
            if (since("loom") >= 0.0f && value("loom", 1) >= 0.0f
                && value("loom", 1) + since("loom") < 20.0f) {
                ShipHints.add(30, text("sampler.hint.woven"), blink ? Ui.GOLD : 0xFFFFF0C0);
            } else {
                // Element 0 is a zero-based card index, shown to the player as "card N of 3".
                final int card = (int) value("loom", 0);
                ShipHints.add(30, text("sampler.hint.card", card + 1, 3,
                        me.welbevik.unbound.client.ModKeys.name(me.welbevik.unbound.client.ModKeys.SHIP_BEAM)),
                    me.welbevik.unbound.client.gui.Ui.alpha(0xFFF0D080, 0.95f));
            }
        } else if (!p.has("underweave/sampler/woven")) {
            // This hint shows only when the ship is away from the loom and the sampler is not yet
            // woven.
            ShipHints.add(44, text("sampler.hint.loom"), Ui.TEXT_FAINT);
        }

        // The overall swatches flag hides the tally. Until it is set, the tally counts each
        // weave's own swatch flag.
        if (!p.has("underweave/sampler/swatches")) {
            int done = 0;
            for (String t : me.welbevik.unbound.space.far.weave.Sampler.WEAVES) {
                if (p.has("underweave/sampler/swatches/" + t)) done++;
            }
            ShipHints.add(46, text("sampler.hint.swatches", done,
                    me.welbevik.unbound.space.far.weave.Sampler.WEAVES.length,
                    me.welbevik.unbound.client.ModKeys.name(me.welbevik.unbound.client.ModKeys.SHIP_BEAM)),
                Ui.TEXT_FAINT);
        }
    }

    private static void thread(net.minecraft.client.gui.GuiGraphicsExtractor g, me.welbevik.unbound.client.gui.Ui.View view,
                               ShipEntity ship, FarPlace place, Vec3 c, boolean piloting, boolean blink,
                               me.welbevik.unbound.progress.Progress p) {
        // The warning starts inside 40 blocks. The number shown is the distance minus 5 blocks,
        // floored at 0.
        final double cut = me.welbevik.unbound.space.far.weave.FirstThread.distance(place, c);
        if (cut < 40.0) {
            ShipHints.add(8, text("thread.hint.cut", (int) Math.max(0.0, cut - 5.0)),
                blink ? 0xFFFF6050 : Ui.GOLD);
        }
        final float wave = since("wave");
        // The wave warning covers the first 12 seconds of a wave that `pull` moves the ship with
        // for 30 seconds.
        if (wave >= 0.0f && wave < 12.0f) {
            ShipHints.add(9, text("thread.hint.wave"), blink ? 0xFFFF9060 : Ui.GOLD);
        }

        // Any value above one half counts as quiet, which switches both the hint text and its
        // colour.
        final boolean quietTone = value("quiet", 0) > 0.5f;
        if (c.distanceTo(me.welbevik.unbound.space.far.weave.FirstThread.frayed(place)) < 400.0) {
            ShipHints.add(20, text(quietTone ? "thread.hint.quiet" : "thread.hint.shades"),
                quietTone ? me.welbevik.unbound.client.gui.Ui.alpha(0xFFFFE8B0, 0.90f) : 0xFFC080FF);
        }

        if (!piloting) return;

        // The ruler follows the hull's own beam.
        final net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        // The beam is traced only while the hull is beaming and a local player exists. Otherwise
        // `aim` stays null and no ruler is drawn.
        final net.minecraft.world.phys.BlockHitResult aim = ship.kit().beaming() && mc.player != null
            ? me.welbevik.unbound.space.ship.ShipBeam.trace(ship, mc.player, 1.0f) : null;
        double fraction = -1;
        if (aim != null && ship.level().getBlockState(aim.getBlockPos())
            .is(me.welbevik.unbound.registry.ModWeave.STRING_CORE.get())) {
            final double off = aim.getBlockPos().getX() + 0.5 - place.center().x;
            // Maps the hit's x offset from -640..640 onto 0..1: -640 gives 0, 0 gives 0.5, and 320
            // gives 0.75. Hits outside that span leave fraction at -1.
            if (Math.abs(off) < 640.0) fraction = (off + 640.0) / 1280.0;
        }
        // Element 1 holds a bit mask, and the hint shows how many bits are set; a mask of 5
        // (binary 101) shows 2.
        int got = Integer.bitCount((int) value("tone", 1)); // float-array carrier
        // With no "tone" array, `value` returns 0 anyway; the explicit reset keeps the count at
        // zero when there is no data.
        if (since("tone") < 0.0f) got = 0;

        // While the beam is on the string, the ruler and tuning count replace the generic tune
        // prompt, and the return skips it.
        if (fraction >= 0) {
            ruler(g, view, fraction, blink);
            ShipHints.add(28, text("thread.hint.tuning", got), me.welbevik.unbound.client.gui.Ui.alpha(0xFFFFE0A0, 0.95f));
            return;
        }
        if (!p.has("underweave/first_thread/chord")) {
            ShipHints.add(42, text("thread.hint.tune",
                me.welbevik.unbound.client.ModKeys.name(me.welbevik.unbound.client.ModKeys.SHIP_BEAM)), Ui.TEXT_FAINT);
        }
    }

    /** The beam's position along the string, drawn as a ruler with a marker. */
    private static void ruler(net.minecraft.client.gui.GuiGraphicsExtractor g, me.welbevik.unbound.client.gui.Ui.View view,
                              double fraction, boolean blink) {
        // The ruler is 40% of the screen width but never more than 360 pixels. It is centred
        // horizontally and sits 72% of the way down.
        final float w = Math.min(360, view.width() * 0.4f);
        final float x = (view.width() - w) * 0.5f;
        final float y = view.height() * 0.72f;

        // A wide, faint glow sits under a thin bright line, with a disc marking each end of the
        // string.
        me.welbevik.unbound.client.gui.Ui.line(g, x, y, x + w, y, 6, me.welbevik.unbound.client.gui.Ui.alpha(0xFFFFB070, 0.18f));
        me.welbevik.unbound.client.gui.Ui.line(g, x, y, x + w, y, 2, me.welbevik.unbound.client.gui.Ui.alpha(0xFFFFE8C0, 0.85f));
        me.welbevik.unbound.client.gui.Ui.disc(g, x, y, 5, me.welbevik.unbound.client.gui.Ui.alpha(0xFF6A4A9A, 0.95f), 2);
        me.welbevik.unbound.client.gui.Ui.disc(g, x + w, y, 5, me.welbevik.unbound.client.gui.Ui.alpha(0xFF6A4A9A, 0.95f), 2);

        // A fraction of 0 puts the marker on the left disc, 1 on the right, and 0.5 at the middle.
        final float hx = x + (float) fraction * w;
        me.welbevik.unbound.client.gui.Ui.ring(g, hx, y, 5, 7.5f, me.welbevik.unbound.client.gui.Ui.alpha(Ui.GOLD, blink ? 1.0f : 0.75f), 6);
        me.welbevik.unbound.client.gui.Ui.line(g, hx, y - 12, hx, y + 12, 1.5f, me.welbevik.unbound.client.gui.Ui.alpha(0xFFFFFFFF, 0.8f));

        me.welbevik.unbound.client.gui.Ui.textCentered(g, text("thread.ruler"), Math.round(view.width() * 0.5f),
            Math.round(y + 14), me.welbevik.unbound.client.gui.Ui.alpha(0xFFFFE8C0, 0.8f), 1);
    }
    // #endregion

    // =====================================================================================
    // #region Overlay - the fall from the Sheer
    // =====================================================================================

    /** The fall cue last seen, and when it arrived. */
    private static float @Nullable [] fallCue;

    /**
     * Millisecond time at which the current `fallCue` array was first seen; the overlay's timeline
     * counts from it.
     */
    private static long fallAt;

    /**
     * Draws nothing until a "sheer_fall" array exists, and again once 4 seconds have passed since
     * a new array arrived.
     */
    public static void overlay(net.minecraft.client.gui.GuiGraphicsExtractor g, me.welbevik.unbound.client.gui.Ui.View view) {
        final float[] cue = me.welbevik.unbound.client.space.far.FarClient.placeAll("sheer_fall");
        if (cue == null) return;
        // As in `since`, identity marks a new cue, so each delivered array replays the whole
        // animation.
        if (cue != fallCue) {
            fallCue = cue;
            fallAt = Util.getMillis();
        }
        final float t = (Util.getMillis() - fallAt) / 1000f;
        if (t > 4.0f) return;

        // A bright veil that fades out over the first moments of the fall.
        float veil = Mth.clamp(1.0f - t / 1.4f, 0.0f, 1.0f);
        // The veil starts at 85% opacity and fades linearly to nothing at 1.4 s; at 0.7 s it is
        // about 42%.
        if (veil > 0) {
            g.fill(0, 0, view.width(), view.height(),
                me.welbevik.unbound.client.gui.Ui.alpha(0xFFE8F4FF, veil * 0.85f));
        }

        // Light streaks sweeping up the screen, from a fixed seed.
        long x = 0x3D1L;
        // A 64-bit linear congruential step from a fixed seed gives the same 40 streaks every
        // frame. Only time moves them, so they do not flicker.
        for (int i = 0; i < 40; i++) {
            x = x * 6364136223846793005L + 1442695040888963407L;
            // Different bit ranges of the same state pick each streak's x position, speed, start
            // height and slant.
            final float sx = ((x >>> 33) % 10_000) / 10_000f * view.width();
            // Each streak rises at 0.7 to 1.3 times 60% of the screen height per second.
            final float fall = (0.7f + ((x >>> 13) % 1000) / 1000f * 0.6f) * t * view.height() * 0.6f;
            // Streaks start between 60% and just under 100% of the screen height, then move up by
            // `fall`.
            final float sy = view.height() * (0.6f + ((x >>> 23) % 1000) / 2500f) - fall;
            // Each streak is 18 pixels tall and leans up to 15 pixels either way. All streaks fade
            // out together by 3.5 s.
            me.welbevik.unbound.client.gui.Ui.line(g, sx, sy, sx + (((x >>> 41) % 100) / 100f - 0.5f) * 30,
                sy + 18, 1.5f, me.welbevik.unbound.client.gui.Ui.alpha(0xFFD8ECFF,
                0.8f * Mth.clamp(1.0f - t / 3.5f, 0f, 1f)));
        }

        // The caption fades in from 0.3 to 0.7 s and fades out from 3.2 to 4.0 s. At t = 0.5 the
        // first term gives 0.5, which is the smaller one.
        final float tt = Mth.clamp(Math.min((t - 0.3f) / 0.4f, (4.0f - t) / 0.8f), 0f, 1f);
        if (tt > 0) {
            me.welbevik.unbound.client.gui.Ui.textCentered(g, text("sheer.torn"), view.width() / 2,
                view.height() / 3, me.welbevik.unbound.client.gui.Ui.alpha(0xFFFFFFFF, tt), 3);
        }
    }
    // #endregion

    // =====================================================================================
    // #region Signs
    // =====================================================================================

    /**
     * Points of the animated sign for a weave place at the given time, or null for
     * other places.
     */
    public static float @Nullable [][] sign(FarPlace place, float time) {
        // Eight points form a wobbling ring, each with its own sine phase, and the ninth point is
        // the centre.
        if (place == WeavePlaces.SHEER) {
            final int count = 9;
            final float[][] p = new float[count][];
            for (int i = 0; i < count - 1; i++) {
                // Points are spaced evenly around the circle with a 0.4 radian offset. The radius
                // varies between 5.4 and 7.6, and y is squashed to 90%.
                final float a = i / (float) (count - 1) * (float) (Math.PI * 2) + 0.4f;
                final float r = 6.5f + 1.1f * Mth.sin(time * 1.3f + i * 1.7f);
                p[i] = new float[]{Mth.cos(a) * r, Mth.sin(a) * r * 0.9f};
            }
            p[count - 1] = new float[]{0, 0};
            return p;
        }
        if (place == WeavePlaces.SAMPLER) {
            final int count = 8;
            final float[][] p = new float[count][];
            final float x = 1.3f * Mth.sin(time * 0.8f);
            for (int i = 0; i < count; i++) {
                // Integer division alternates steps in x and y, building a staircase: (-9,-6),
                // (-5,-6), (-5,-2), (-1,-2), and so on. The whole stair then slides diagonally by
                // up to 1.3.
                p[i] = new float[]{-9 + (i + 1) / 2 * 4.0f + x, -6 + i / 2 * 4.0f + x};
            }
            return p;
        }
        if (place == WeavePlaces.FIRST_THREAD) {
            final int count = 9;
            final float[][] p = new float[count][];
            for (int i = 0; i < count; i++) {
                final float t = i / (float) (count - 1);
                // Nine points run from x = -12 to 12 in steps of 3. Even points stay on the axis,
                // while odd points swing in opposite pairs (i = 1 and 5 one way, 3 and 7 the
                // other), so the string vibrates.
                p[i] = new float[]{-12 + 24 * t, i % 2 == 0 ? 0 : 3.2f * Mth.sin(time * 2.6f) * (i % 4 == 1 ? 1 : -1)};
            }
            return p;
        }
        // Callers must handle null for places that are not weave places.
        return null;
    }
    // #endregion
}

/*
 * Draws the client-side hints and the darning task for places on the weave road. draw sends the
 * sargasso and the scarfield to their own helpers and every other weave place to WeaveFarClient.
 * The scarfield helper warns about nearby scars that are open or about to open. While piloting,
 * darning aims at the nearest weak, undarned scar and keeps its grip and progress in static fields
 * from one call to the next. Once the aim has followed the scar's line almost to its end, it sends
 * a darn action to the server and then pauses for three seconds.
 */
package me.welbevik.unbound.client.space.far;

import me.welbevik.unbound.client.ClientProgress;
import me.welbevik.unbound.client.ModKeys;
import me.welbevik.unbound.client.gui.Ui;
import me.welbevik.unbound.client.observe.SkyView;
import me.welbevik.unbound.client.space.ShipHints;
import me.welbevik.unbound.client.space.ShipHud;
import me.welbevik.unbound.network.FarActionPayload;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.far.FarPlace;
import me.welbevik.unbound.space.far.FarRoads;
import me.welbevik.unbound.space.far.weave.WeaveField;
import me.welbevik.unbound.space.far.weave.WeaveHazards;
import me.welbevik.unbound.space.far.weave.WeavePlaces;
import me.welbevik.unbound.space.far.weave.WeaveWork;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * Client side of the weave road's places: their hints, and the darning of weak scars, where the aim takes hold of
 * one end of a scar's line and follows it to the other end before the scar opens.
 */
public final class WeaveWorkClient {
    /**
     * Search radius for target: only scars nearer than this are considered, so a scar at exactly
     * 220 is skipped.
     */
    private static final double DARN_REACH = 220.0;
    /** Degrees the aim must come within the start of the line to take hold of it. */
    private static final float GRIP = 3.5f;
    /** Degrees the aim may stray from the line before the thread breaks. */
    private static final float SLIP = 5.5f;

    /**
     * ARGB colours for the undrawn thread and for the bright, already drawn part.
     */
    private static final int THREAD = 0xFFF0A0B8;
    private static final int LIGHT = 0xFFFFF0F6;

    /**
     * Index of the scar being darned, or -1 when none; a change of index drops grip and progress.
     */
    private static int scar = -1;
    /**
     * True when the line runs from the scar's to end back to its from end; it is chosen only while
     * not taken, so the direction stays fixed while the line is followed.
     */
    private static boolean reversed;
    private static boolean taken;
    /**
     * Fraction of the line followed so far, from 0 to 1.
     */
    private static float done;
    /**
     * Time in milliseconds of the last darn sent, or -1 before any; darning is skipped for 3000 ms
     * after it.
     */
    private static long sentAt = -1;
    /**
     * Time and progress of the last break, used for the fading ring at the break point.
     */
    private static long brokeAt = -1;
    private static float brokeAtDone;

    private WeaveWorkClient() {
    }

    /** Draws the hints and work for the weave road's places. */
    public static void draw(GuiGraphicsExtractor g, Ui.View view, SkyView sky, ShipEntity ship, FarPlace place) {
        // No hints at all while the ship is jumping.
        if (place.road() != FarRoads.WEAVE || ship.jumping()) {
            return;
        }
        boolean piloting = ShipHud.piloting(ship);
        if (place == WeavePlaces.SARGASSO) {
            sargasso(ship, place, piloting);
        } else if (place == WeavePlaces.SCARFIELD) {
            scarfield(g, view, sky, ship, place, piloting);
        } else {
            WeaveFarClient.draw(g, view, ship, place);
        }
    }

    private static Component text(String key, Object... args) {
        return WeaveHazards.text(key, args);
    }

    /** Hints for the sargasso: the snare, the haze above and below, and the next step of its progress. */
    private static void sargasso(ShipEntity ship, FarPlace place, boolean piloting) {
        float snare = FarClient.place("snare");
        // Flips every 400 ms, so the snare hint alternates between full and 70% gold.
        boolean blink = Util.getMillis() / 400 % 2 == 0;
        // The snare value shows as a percent, so 0.37 reads as 37.
        if (snare > 0.04f) {
            ShipHints.add(12, text("hint.snare", Math.round(snare * 100), ModKeys.name(ModKeys.SHIP_BEAM)),
                    blink ? Ui.GOLD : Ui.alpha(Ui.GOLD, 0.7f));
        }
        // Uses the vertical middle of the ship's box: past 172 above or below zero, the haze hint
        // shows.
        if (Math.abs(ship.getY() + ship.getBbHeight() * 0.5) > 172.0) {
            ShipHints.add(14, text("hint.haze"), Ui.alpha(0xFFC8A0FF, 0.9f));
        }
        Vec3 c = place.center();
        // Horizontal distance only; height does not count toward the 240 radius.
        double radius = Math.hypot(ship.getX() - c.x, ship.getZ() - c.z);
        if (!piloting) {
            return;
        }
        // Progress hints go in order: spawn first, then larva once spawn is recorded; outside the
        // radius, rings shows until eye is recorded.
        if (radius < 240.0) {
            if (!ClientProgress.get().has("underweave/sargasso/spawn")) {
                ShipHints.add(40, text("hint.spawn", ModKeys.name(ModKeys.SHIP_SCAN)), Ui.alpha(0xFFBFF6FF, 0.9f));
            } else if (!ClientProgress.get().has("underweave/sargasso/larva")) {
                ShipHints.add(42, text("hint.larva", ModKeys.name(ModKeys.SHIP_BEAM)), Ui.alpha(0xFFBFF6FF, 0.8f));
            }
        } else if (!ClientProgress.get().has("underweave/sargasso/eye")) {
            ShipHints.add(44, text("hint.rings"), Ui.TEXT_FAINT);
        }
    }

    private static void scarfield(GuiGraphicsExtractor g, Ui.View view, SkyView sky, ShipEntity ship,
            FarPlace place, boolean piloting) {
        Minecraft mc = Minecraft.getInstance();
        long tick = ship.level().getGameTime();
        Vec3 eye = mc.gameRenderer.mainCamera().position();
        WeaveField field = WeaveField.of(place);

        boolean blink = Util.getMillis() / 300 % 2 == 0;
        for (WeaveField.Scar s : field.scars()) {
            // Darned weak scars give no warnings; scars that are not weak always can.
            if (s.weak && ClientProgress.get().has(WeaveWork.darned(s.index))) {
                continue;
            }
            Vec3 mouth = s.fistulaPoint();
            if (mouth.distanceTo(eye) > 110.0) {
                continue;
            }
            // An open scar gives a gust warning; a closed one within 60 ticks of opening gives a
            // countdown.
            if (s.open(tick) > 0f) {
                ShipHints.add(8, text("hint.gust"), blink ? Ui.GOLD : 0xFFFF8060);
            } else if (s.untilOpen(tick) < 60) {
                // Ticks are rounded up to whole seconds: 41 ticks gives (41 + 19) / 20 = 3.
                ShipHints.add(9, text("hint.opening", (s.untilOpen(tick) + 19) / 20),
                        blink ? Ui.GOLD : Ui.alpha(Ui.GOLD, 0.6f));
            }
        }
        if (WeaveFlight.pulling > 0.55f) {
            ShipHints.add(16, text("hint.drag"), Ui.alpha(THREAD, 0.9f));
        }
        if (!piloting) {
            return;
        }
        darning(g, view, sky, field, eye, tick);
    }

    /**
     * Nearest weak scar that is not yet darned and lies within DARN_REACH, or null if there is
     * none.
     */
    private static WeaveField.@Nullable Scar target(WeaveField field, Vec3 eye) {
        WeaveField.Scar best = null;
        double at = DARN_REACH;
        for (WeaveField.Scar s : field.scars()) {
            if (!s.weak || ClientProgress.get().has(WeaveWork.darned(s.index))) {
                continue;
            }
            double d = s.distance(eye, null);
            if (d < at) {
                at = d;
                best = s;
            }
        }
        return best;
    }

    private static void darning(GuiGraphicsExtractor g, Ui.View view, SkyView sky, WeaveField field, Vec3 eye, long tick) {
        WeaveField.Scar scar = target(field, eye);
        if (scar == null) {
            // Losing the target clears the grip without the break effect; done is reset the next
            // time a line is taken.
            WeaveWorkClient.scar = -1;
            taken = false;
            return;
        }
        if (scar.index != WeaveWorkClient.scar) {
            WeaveWorkClient.scar = scar.index;
            taken = false;
            done = 0f;
        }
        // The check for sentAt > 0 skips the initial -1; during the 3 s wait nothing is drawn and
        // no darn hint shows.
        if (sentAt > 0 && Util.getMillis() - sentAt < 3000) {
            return;
        }

        // The line starts at whichever end is nearer the aim; you can come in from either side.
        if (!taken) {
            Vec3 aim = aim(sky);
            reversed = angle(eye, aim, scar.to) < angle(eye, aim, scar.from);
        }
        Vec3 a = reversed ? scar.to : scar.from;
        Vec3 b = reversed ? scar.from : scar.to;
        Vec3 aim = aim(sky);
        boolean open = scar.open(tick) > 0f;
        // A scar that opens while its line is held breaks the thread.
        if (open && taken) {
            broke();
        }
        if (!taken) {
            // Taking the line needs a closed scar and an aim within GRIP degrees of the start end
            // a.
            if (!open && angle(eye, aim, a) < GRIP) {
                taken = true;
                done = 0f;
                Minecraft.getInstance().getSoundManager()
                        .play(SimpleSoundInstance.forUI(ModSounds.layer(SoundEvents.UI_LOOM_SELECT_PATTERN), 0.7f, 0.6f));
            }
        } else {
            double[] nearest = closest(eye, aim, a, b);
            // Breaks when the aim strays more than SLIP degrees from the line, or moves back by
            // more than 0.2: with done at 0.5, a nearest t of 0.25 breaks.
            if ((float) nearest[1] > SLIP || nearest[0] < done - 0.2) {
                broke();
            } else if (nearest[0] <= done + 0.12) {
                // Progress only counts when it follows on from what is already drawn.
                done = (float) Math.max(done, nearest[0]);
            }
            // At 97% it sends action 8, "darn", with the scar index; taken is cleared, so this
            // frame draws the line as untaken and the wait starts on the next call.
            if (done >= 0.97f) {
                Services.NETWORK.sendToServer(new FarActionPayload(8, "darn", scar.index));
                sentAt = Util.getMillis();
                taken = false;
                done = 0f;
            }
        }

        // Seconds that wrap every 100 s; they drive the dash scroll and the pulse.
        float now = Util.getMillis() % 100_000 / 1000f;
        float[] prev = null;
        int segs = 24;
        Vec3 side = scar.side();
        // Takes 25 samples for 24 segments, each raised along up by 0.9 of the radius; a segment
        // is drawn only when both of its ends project.
        for (int i = 0; i <= segs; i++) {
            float t = (float) i / segs;
            Vec3 p = a.lerp(b, t).add(scar.up().scale(scar.radius * 0.9));
            float[] s = project(sky, eye, p);
            if (s != null && prev != null) {
                // A segment counts as drawn when its far end t is no more than done plus a small
                // margin, so a t equal to done is included.
                if (taken && t <= done + 0.001f) {
                    // The drawn part: a wide glow under a bright thread.
                    Ui.line(g, prev[0], prev[1], s[0], s[1], 8f, Ui.alpha(THREAD, 0.25f));
                    Ui.line(g, prev[0], prev[1], s[0], s[1], 2.5f, Ui.alpha(LIGHT, 0.95f));
                    // A tick across the line at each drawn segment.
                    float[] t0 = project(sky, eye, p.add(side.scale(scar.radius + 3.0)));
                    float[] t1 = project(sky, eye, p.subtract(side.scale(scar.radius + 3.0)));
                    if (t0 != null && t1 != null) {
                        Ui.line(g, t0[0], t0[1], t1[0], t1[1], 1.5f, Ui.alpha(LIGHT, 0.8f));
                    }
                } else {
                    Ui.dashes(g, prev[0], prev[1], s[0], s[1], 1.6f, Ui.alpha(THREAD, 0.55f), 7f, 5f, now * 10f);
                }
            }
            prev = s;
        }

        // The start of the line pulses until it is taken; the end gets a dot.
        float[] hook = project(sky, eye, a.add(scar.up().scale(scar.radius * 0.9)));
        float[] end = project(sky, eye, b.add(scar.up().scale(scar.radius * 0.9)));
        // Swings between 0 and 1 at 8 radians per second.
        float pulse = 0.5f + 0.5f * Mth.sin(now * 8f);
        if (hook != null && !taken) {
            Ui.ring(g, hook[0], hook[1], 8f + pulse * 3f, 9.5f + pulse * 3f, Ui.alpha(Ui.GOLD, 0.85f), 6);
        }
        if (end != null) {
            // The end dot stays at radius 3 when idle and pulses between 3 and 5 while the line is
            // held.
            float r = 3f + (taken ? pulse * 2f : 0f);
            Ui.disc(g, end[0], end[1], r, Ui.alpha(taken ? Ui.GOLD : THREAD, 0.8f), 2);
        }
        // Where the thread broke, a ring that grows and fades.
        if (brokeAt > 0 && Util.getMillis() - brokeAt < 700) {
            // age falls from 1 to 0 over 700 ms while the ring grows by up to 30 and fades.
            float age = 1f - (Util.getMillis() - brokeAt) / 700f;
            // The ring sits at the fraction reached at the break, measured along the current a to
            // b.
            float[] b2 = project(sky, eye, a.lerp(b, brokeAtDone).add(scar.up().scale(scar.radius * 0.9)));
            if (b2 != null) {
                Ui.ring(g, b2[0], b2[1], 6f + (1f - age) * 30f, 8f + (1f - age) * 30f, Ui.alpha(0xFFFF7060, age), 6);
            }
        }

        int secs = (scar.untilOpen(tick) + 19) / 20;
        // The open warning wins; otherwise the percent done and the seconds left show while held,
        // or just the seconds when idle.
        ShipHints.add(30, open ? text("hint.darn_open")
                : taken ? text("hint.darn_on", Math.round(done * 100), secs)
                : text("hint.darn", secs), open ? 0xFFFF8060 : Ui.alpha(THREAD, 0.95f));
    }

    /**
     * Plays the break sound and records the break only if the line was held; it always clears grip
     * and progress.
     */
    private static void broke() {
        if (taken) {
            brokeAt = Util.getMillis();
            brokeAtDone = done;
            Minecraft.getInstance().getSoundManager()
                    .play(SimpleSoundInstance.forUI(ModSounds.layer(SoundEvents.WOOL_BREAK), 0.6f, 0.8f));
        }
        taken = false;
        done = 0f;
    }

    /** Degrees between the aim and the direction from the eye to a point. */
    private static double angle(Vec3 eye, Vec3 aim, Vec3 point) {
        // Treats the dot product as the cosine, so aim must be unit length; the clamp keeps acos
        // defined when rounding pushes the value past ±1.
        return Math.toDegrees(Math.acos(Mth.clamp(point.subtract(eye).normalize().dot(aim), -1.0, 1.0)));
    }

    /** [t along the line, degrees off it] for the sampled point on the line nearest to where you are looking. */
    private static double[] closest(Vec3 eye, Vec3 aim, Vec3 a, Vec3 b) {
        // Checks 65 evenly spaced samples; because the test is strict, a tie keeps the smaller t.
        double best = 0.0;
        double bestAngle = 180.0;
        int steps = 64;
        for (int i = 0; i <= steps; i++) {
            double t = (double) i / steps;
            double ang = angle(eye, aim, a.lerp(b, t));
            if (ang < bestAngle) {
                bestAngle = ang;
                best = t;
            }
        }
        return new double[] { best, bestAngle };
    }

    private static Vec3 aim(SkyView sky) {
        Vector3f v = sky.aim();
        return new Vec3(v.x(), v.y(), v.z());
    }

    /**
     * Gives screen coordinates for the direction to the point, or null when the point is almost at
     * the eye or sky.project refuses it.
     */
    private static float[] project(SkyView sky, Vec3 eye, Vec3 point) {
        Vec3 d = point.subtract(eye);
        if (d.lengthSqr() < 1.0e-6) {
            return null;
        }
        d = d.normalize();
        float[] out = new float[2];
        return sky.project(new Vector3f((float) d.x, (float) d.y, (float) d.z), out) ? out : null;
    }

    /**
     * Gives text such as "scar 3 taken 45%" or "scar -1 idle".
     */
    public static String state() {
        return "scar " + scar + (taken ? " taken " + Math.round(done * 100) + "%" : " idle");
    }
}

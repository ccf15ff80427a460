/*
 * drives a timed galaxy jump on the client, from spool-up through breach and the galaxy run to
 * arrival. shot() reduces the demo record, the ridden ship's jump progress, or the time since
 * arrival into one Shot, where s counts seconds into the 10 s jump and since counts seconds after
 * arrival, and shot() sets the other to -1. camera effects, stage rays, cockpit darkening, the HUD
 * overlay and the sounds each call now() every frame or tick and derive their output from that
 * Shot alone, so they stay in step without separate timers. shared static state covers the demo,
 * the skip flag, the beacon mark, the last live jump's kind and heading, and three looping hums.
 * loading the class registers stage and cinema as sources.
 */
package me.welbevik.unbound.client.space.stellar;

import java.util.Locale;

import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.flight.fx.FlightFx;
import me.welbevik.unbound.client.gui.Ui;
import me.welbevik.unbound.client.moment.Stage;
import me.welbevik.unbound.client.space.ShipJumpClient;
import me.welbevik.unbound.client.space.WayfarerFx;
import me.welbevik.unbound.client.space.cockpit.CockpitView;
import me.welbevik.unbound.client.space.far.BerthFx;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.stellar.StarPlace;
import me.welbevik.unbound.space.stellar.StarPlaces;
import me.welbevik.unbound.util.Num;
import me.welbevik.unbound.worldgen.Hashing;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

/**
 * choreography of a galaxy jump. one timeline (demo then shot()),
 * everything else asks now: flight FX, stage rays, cockpit panel, hud overlay, audio.
 */
public final class StarJump {
    private StarJump() {
    }

    /**
     * OUT has a destination, HOME has none (to is null), and BEACON is set by the demo flag or by
     * a recent beacon() mark.
     */
    enum Kind {
        OUT, HOME, BEACON
    }

    /**
     * jump length in seconds, so s runs from 0 to TOTAL.
     */
    private static final float TOTAL = 10.0F;
    /**
     * s at which a normal jump breaks into the galaxy view; streaks, shake ramps, beta and the
     * countdown all end here.
     */
    private static final float BREACH = 3.4F;
    /**
     * the beacon jump breaches earlier, at s = 3.
     */
    private static final float BEACON_BREACH = 3F;
    /**
     * s at which GalaxyView starts drawing and the drone starts; channel() measures the run from
     * here.
     */
    private static final float GALAXY = 3.45F;

    /**
     * per-system times, indexed by SKY_MARKS..READOUTS, at which cockpit systems flicker and go
     * dark and the deactivate cue plays.
     */
    private static final float[] DIE = {0.45F, 1.1F, 1.75F, 2.4F};
    /**
     * beacon version of DIE, not in ascending order, so systems fail out of turn.
     */
    private static final float[] BEACON_DIE = {1.25F, 0.5F, 2.05F, 0.85F};
    /**
     * seconds after arrival at which each system starts waking, indexed like DIE.
     */
    private static final float[] WAKE = {3.1F, 2.75F, 2.05F, 2.4F};
    /**
     * countdown ticks before BREACH; channel() counts how many are still ahead.
     */
    private static final float[] COUNT = {0.7F, 1.6F, 2.5F};
    /**
     * beacon stall centres, read through pulses() with a 0.12 s half-width.
     */
    private static final float[] STALLS = {0.8F, 1.55F, 2.3F};
    /**
     * beacon tear centres, mostly after the breach, read through pulses() with a 0.1 s half-width.
     */
    private static final float[] TEARS = {3.35F, 4.1F, 4.55F, 5.5F, 6.15F, 7.2F, 7.9F, 8.7F, 9.2F};

    /**
     * base ray count, scaled by Quality.cues().
     */
    private static final int STREAKS = 220;
    /**
     * distance from the camera at which rays and stars are placed.
     */
    private static final double SKY = 180.0;
    /**
     * tint used when the destination is null, that is for a home jump.
     */
    private static final int SUN = 0xFFE8B0;

    // cockpit systems that go dark during a jump
    public static final int SKY_MARKS = 0;
    public static final int ZOOM = 1;
    public static final int RETICLE = 2;
    public static final int READOUTS = 3;

    /**
     * when set, shot() builds every Shot from this record and ignores the live ship.
     */
    @Nullable
    private static Demo demo;
    /**
     * set by skip() on a keypress; while true and no demo runs, now() returns null, so every
     * effect cuts out together.
     */
    private static boolean skipped;
    /**
     * key state of the previous tick for edge detection; starting true means a key already held on
     * the first tick is not taken as a press.
     */
    private static boolean keysBefore = true;

    /**
     * ship id and millis from beacon(); the start value sits so far in the past that now -
     * beaconAt never falls under 15000.
     */
    private static int beaconShip = -1;
    private static long beaconAt = -(1L << 62);

    /**
     * written on every live jump frame, so the arrival phase can still tell a beacon jump and aim
     * its rays after the jump target is gone.
     */
    private static Kind lastKind = Kind.OUT;
    private static long lastAt = -(1L << 62);
    private static Vec3 lastForward = new Vec3(0, 0, -1);

    /**
     * last s and since seen by tick(), -1 for none; one-shot cues fire when a threshold lies
     * between the stored and the current value.
     */
    private static float heard = -1F;
    private static float heardSince = -1F;

    /**
     * looping sound layers, kept alive or replaced by keep() on every tick.
     */
    @Nullable
    private static Hum spool;
    @Nullable
    private static Hum wind;
    @Nullable
    private static Hum drone;

    /**
     * start is game time in ticks; frozen >= 0 pins the elapsed seconds; arrival skips straight to
     * the arrival phase.
     */
    private record Demo(@Nullable StarPlace from,
                @Nullable StarPlace to,
                boolean beacon,
                double start,
                float frozen,
                boolean arrival,
                Vec3 forward) {
    }

    /**
     * jumping() tests s >= 0; shot() always gives -1 to whichever of s and since does not apply.
     */
    record Shot(Kind kind,
             @Nullable StarPlace from,
             @Nullable StarPlace to,
             float s,
             float since,
             Vec3 forward) {
        /**
         * destination colour without its alpha byte; SUN when heading home.
         */
        int tint() {
            return to == null ? SUN : to.tint() & 0xFFFFFF;
        }

        boolean jumping() {
            return s >= 0F;
        }

        /**
         * beacon jumps take the glitching variant of every effect.
         */
        boolean sick() {
            return kind == Kind.BEACON;
        }

        /**
         * the breach time for this kind, used by streaks, sounds and the channel text.
         */
        float breach() {
            return sick() ? BEACON_BREACH : BREACH;
        }
    }

    /**
     * a skip silences only live jumps and arrivals; a running demo ignores it.
     */
    @Nullable
    static Shot now(float partial) {
        if (skipped && demo == null) {
            return null;
        }
        return shot(partial);
    }

    /**
     * order of precedence is demo, then the live jump, then the arrival window.
     */
    @Nullable
    private static Shot shot(float partial) {
        Minecraft mc = Minecraft.getInstance();
        if (disabled || mc.player == null || mc.level == null) {
            return null;
        }
        Demo demo = StarJump.demo;
        if (demo != null) {
            Kind kind = demo.beacon ? Kind.BEACON : demo.to == null ? Kind.HOME : Kind.OUT;
            // ticks divided by 20 give seconds; adding partial keeps motion smooth between ticks.
            double elapsed = demo.frozen >= 0.0F ? demo.frozen : (mc.level.getGameTime() + partial - demo.start) / 20.0;
            // an arrival-only demo runs 9 s of arrival and then ends.
            if (demo.arrival) {
                if (elapsed > 9.0) {
                    return null;
                }
                return new Shot(kind, demo.from, demo.to, -1.0F, (float) elapsed, demo.forward);
            }
            if (elapsed < TOTAL) {
                return new Shot(kind, demo.from, demo.to, (float) elapsed, -1.0F, demo.forward);
            }
            // after the full jump the demo holds the last frame for 0.4 s, with s pinned just
            // under TOTAL, then plays 9 s of arrival; e.g. elapsed 10.2 gives t = -0.2 (hold),
            // elapsed 12 gives since 1.6.
            float t = (float) (elapsed - TOTAL - 0.4);
            if (t > 9.0F) {
                return null;
            }
            return t < 0.0F
                    ? new Shot(kind, demo.from, demo.to, TOTAL - 0.001F, -1.0F, demo.forward)
                    : new Shot(kind, demo.from, demo.to, -1.0F, t, demo.forward);
        }
        if (mc.player.getVehicle() instanceof ShipEntity ship) {
            SpaceMap.Body target = ship.jumpTarget();
            // when BerthFx claims this jump, the whole sequence stands down, with no fallback to
            // the arrival branch.
            if (target != null && StarPlaces.isTarget(target) && BerthFx.claims(ship, target)) {
                return null;
            }
            if (target != null && StarPlaces.isTarget(target)) {
                StarPlace from = StarPlaces.origin(target);
                StarPlace to = StarPlaces.destination(target);
                long now = Util.getMillis();
                // beacon kind only for the ship marked by beacon() within the last 15 s.
                Kind kind = ship.getId() == beaconShip && now - beaconAt < 15000L
                        ? Kind.BEACON
                        : to == null ? Kind.HOME : Kind.OUT;
                // heading from the camera to the target centre, normalised for axes().
                Vec3 forward = target.center().subtract(mc.gameRenderer.mainCamera().position()).normalize();
                lastKind = kind;
                lastAt = now;
                lastForward = forward;
                // the ship's jump progress is scaled by TOTAL to give seconds.
                return new Shot(kind, from, to, ship.jumpProgress(partial) * TOTAL, -1.0F, forward);
            }
        }
        // the arrival phase lasts the first 9 s after StarClient reports an arrival.
        float since = StarClient.sinceArrival();
        if (since >= 0.0F && since < 9.0F) {
            StarPlace arrivedAt = StarPlaces.byId(StarClient.arrivedPlace());
            // the beacon kind carries over when the last live jump frame was a beacon jump less
            // than 15 s before the arrival.
            Kind kind = lastKind == Kind.BEACON && StarClient.arrivedAt() - lastAt < 15000L
                    ? Kind.BEACON
                    : arrivedAt == null ? Kind.HOME : Kind.OUT;
            Vec3 forward;
            // while still riding, the rays follow the ship's facing; otherwise they keep the
            // heading last seen in flight.
            if (mc.player.getVehicle() instanceof ShipEntity vehicle) {
                forward = Vec3.directionFromRotation(vehicle.getXRot(), vehicle.getYRot());
            } else {
                forward = lastForward;
            }
            return new Shot(kind, null, arrivedAt, -1.0F, since, forward);
        }
        return null;
    }

    /**
     * for callers that are not handed a frame partial.
     */
    private static float partial() {
        return Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
    }

    /**
     * true only while jumping; the arrival phase does not count.
     */
    public static boolean owns() {
        Shot shot = now(partial());
        return shot != null && shot.jumping();
    }

    /**
     * marks a ship so that its jump within the next 15 s plays as a beacon jump.
     */
    public static void beacon(int id) {
        beaconShip = id;
        beaconAt = Util.getMillis();
    }

    /**
     * returns false and leaves out untouched when there is no shot. on arrival fov starts at 1.3
     * and eases to 1 over since 0.25..3.05, e.g. since 1.65 gives bloom 0.5, and hush fades out
     * over 1.6..4.6.
     */
    private static boolean cinema(FlightFx.Cinema out, float partial) {
        Shot shot = now(partial);
        if (shot == null) {
            return false;
        }
        float since;
        if (!shot.jumping()) {
            since = shot.since();
            float bloom = Mth.clamp((since - 0.25F) / 2.8F, 0.0F, 1.0F);
            out.fov = 1.0F + 0.3F * (1.0F - Ui.easeOut(bloom));
            out.hush = 1.0F - Num.smoothstep(1.6F, 4.6F, since);
            if (shot.sick()) {
                out.glitch = 0.55F * (1.0F - Num.smoothstep(0.4F, 2.6F, since)) * (0.5F + 0.5F * Mth.sin(since * 23.0F));
                out.shake = 0.5F * (1.0F - Num.smoothstep(0.0F, 2.2F, since));
            }
            return true;
        }
        float s = shot.s;
        // the jump's progress as a fraction, 0..1.
        out.jump = shot.s / TOTAL;
        if (!shot.sick()) {
            // since is reused as breach progress 0..1 and every effect ramps quadratically; e.g. s
            // = 1.7 gives 0.5 and shake 0.12 + 0.95 * 0.25 = 0.3575.
            since = Mth.clamp(s / BREACH, 0.0F, 1.0F);
            if (s < BREACH) {
                out.shake = 0.12F + 0.95F * since * since;
                out.blur = 0.55F * since * since;
                out.aberration = 0.55F * since * since;
                out.fov = 1.0F + 0.14F * since * since;
            } else {
                // past the breach only hush is set; the other fields keep whatever the caller put
                // in out.
                out.hush = 0.7F;
            }
            return true;
        }
        // beacon: stalls jolt shake and glitch before the breach and tears after it; the tunnel
        // fades in over 3..3.6 and drops to 25% by the end, and whiteout rises over 8.4..10.
        since = Mth.clamp(s / BEACON_BREACH, 0.0F, 1.0F);
        float stall = pulses(STALLS, 0.12F, s);
        float tear = pulses(TEARS, 0.1F, s);
        boolean inside = s >= BEACON_BREACH;
        out.tunnel = inside ? Num.smoothstep(BEACON_BREACH, 3.6F, s) * (1.0F - 0.75F * Num.smoothstep(9.0F, TOTAL, s)) : 0.0F;
        out.whiteout = Num.smoothstep(8.4F, TOTAL, s);
        out.glitch = inside ? 0.2F + 0.8F * tear : 0.12F + 0.8F * stall;
        out.shake = 0.3F + 0.8F * since + 0.9F * stall + (inside ? 0.25F + 0.7F * tear : 0.0F);
        out.blur = inside ? 0.0F : 0.45F * since * since * (1.0F - 0.6F * stall);
        out.aberration = 0.35F * since + 0.6F * stall + 0.5F * tear;
        out.fov = 1.0F + (inside ? 0.0F : 0.1F * since * since - 0.07F * stall);
        return true;
    }

    static {
        Stage.source(StarJump::stage);
        FlightFx.cinemaSource(StarJump::cinema);
    }

    /**
     * rays draw during the jump until just past the breach, and the arrival burst draws from since
     * 0.2 to 3.
     */
    private static void stage(Stage.Frame frame) {
        Shot shot = now(frame.partial);
        if (shot == null) {
            return;
        }
        if (shot.jumping()) {
            if (shot.s() < shot.breach() + 0.05F) {
                streaks(frame, shot);
            }
        } else if (shot.since() >= 0.2F && shot.since() < 3.0F) {
            arrival(frame, shot);
        }
    }

    /**
     * the apparent fraction of light speed. normal jumps rise as (s/BREACH)^1.25 to 0.999, e.g. s
     * = 1.7 gives about 0.42; beacon jumps cap at 0.97 and sag by up to 45% at each stall.
     */
    private static float beta(Shot shot, float s) {
        if (shot.sick()) {
            return 0.97F * (float) Math.pow(Mth.clamp(s / BEACON_BREACH, 0.0F, 1.0F), 1.3)
                    * (1.0F - 0.45F * pulses(STALLS, 0.12F, s));
        }
        return 0.999F * (float) Math.pow(Mth.clamp(s / BREACH, 0.0F, 1.0F), 1.25);
    }

    /**
     * every star i keeps a fixed direction from its hash. its head is aberrated by the current
     * beta and its tail by the beta of 0.35 s earlier, so the streak length shows how fast the
     * stars crowd forward.
     */
    private static void streaks(Stage.Frame frame, Shot shot) {
        float s = shot.s();
        boolean sick = shot.sick();
        float breach = shot.breach();
        float beta = beta(shot, s);
        float beta0 = beta(shot, Math.max(0.0F, s - 0.35F));
        // only normal jumps twist the streaks, over s 3.0..BREACH.
        float emerge = sick ? 0.0F : Num.smoothstep(3.0F, BREACH, s);
        // fades in over the first 0.35 s and out across the breach.
        float vis = Num.smoothstep(0.0F, 0.35F, s) * (1.0F - Num.smoothstep(breach - 0.08F, breach + 0.03F, s));
        int count = Math.round(STREAKS * Quality.cues());
        Vec3[] frame$ = axes(shot.forward());
        Vec3 camera = frame.camera;
        // beta stays at most 0.999, so 1 - beta^2 is positive and gamma is real.
        double gamma = Math.sqrt(1.0 - beta * beta);
        for (int i = 0; i < count; i++) {
            // cosine uniform in [-1, 1] plus a uniform azimuth spreads the stars evenly over the
            // sphere.
            double z1 = 1.0 - 2.0 * hash(i, 1);
            double phi = hash(i, 2) * Math.PI * 2.0;
            // aberrated cosine; stars still more than about 98 degrees from forward are skipped.
            double head = aberrate(z1, beta);
            if (head < -0.15) {
                continue;
            }
            double thetaHead = Math.acos(head);
            // the tail is kept at least 0.003 rad outside the head, so every streak has some
            // length.
            double tail = Math.max(Math.acos(aberrate(z1, beta0)), thetaHead + 0.003);
            double twist = emerge * emerge * 2.6;
            Vec3 a = camera.add(direction(frame$, thetaHead, phi + twist).scale(SKY));
            Vec3 b = camera.add(direction(frame$, tail, phi + twist * 0.55).scale(SKY));
            // about 1.56 dead ahead at beta 0.42 and 0.91 side-on; it drives brightness, width and
            // beacon colour.
            double dopp = gamma / (1.0 - beta * head);
            // a per-star base of 0.35..1 times dopp^0.7 clamped to 0.4..1.5, capped at 1, then
            // faded by vis.
            float bright = Math.min(1.0F, (0.35F + 0.65F * (float) hash(i, 3)) * Mth.clamp((float) Math.pow(dopp, 0.7), 0.4F, 1.5F)) * vis;
            int color = sick ? sickTone(dopp, i) : streakTone(thetaHead, beta);
            if (sick) {
                // beacon: a hash reseeded 9 times a second drops about 18% of streaks, rising to
                // 68% at a stall peak.
                bright *= hash(i, Mth.floor(s * 9.0F) + 7) < 0.18 + 0.5 * pulses(STALLS, 0.12F, s) ? 0.0F : 1.0F;
            }
            float width = 0.45F + 0.65F * Mth.clamp((float) dopp * 0.4F, 0.0F, 1.0F);
            // the ray runs from tail b to head a, thin at the tail and full width at the head.
            frame.ray(new Stage.Ray(b, a, color, width * 0.3F, width, bright));
        }
        // the forward star grows with (s/breach)^2 and, on normal jumps, with emerge; it vanishes
        // within 0.05 s after the breach.
        float t = Mth.clamp(s / breach, 0.0F, 1.0F);
        float front = t * t;
        Vec3 head = camera.add(shot.forward().scale(SKY));
        frame.star(new Stage.Star(head, sick ? 0xFFB070 : 0xB8D4FF, 3.0F + 30.0F * front + 20.0F * emerge, (0.25F + 0.75F * front) * (1.0F - Num.smoothstep(breach, breach + 0.05F, s))));
        if (Quality.glow()) {
            frame.star(new Stage.Star(head, 0xFFFFFF, 1.5F + 12.0F * front + 26.0F * emerge * emerge, 0.3F + 0.7F * front));
        }
    }

    /**
     * the reverse of streaks(): spread starts at 0.985 and eases to 0 over since 0.25..2.45, so
     * stars bunched ahead open out to their true places. tails use a spread 0.3 s behind, which
     * keeps them nearer forward than the ends.
     */
    private static void arrival(Stage.Frame frame, Shot shot) {
        float since = shot.since();
        float spread = 0.985F * (1.0F - Ui.easeOut(Mth.clamp((since - 0.25F) / 2.2F, 0.0F, 1.0F)));
        float spread1 = 0.985F * (1.0F - Ui.easeOut(Mth.clamp((since - 0.55F) / 2.2F, 0.0F, 1.0F)));
        float vis = Num.smoothstep(0.2F, 0.5F, since) * (1.0F - Num.smoothstep(1.9F, 2.95F, since));
        int count = Math.round(STREAKS * 0.7F * Quality.cues());
        Vec3[] frame$ = axes(shot.forward());
        Vec3 camera = frame.camera;
        int tint = shot.tint();
        for (int i = 0; i < count; i++) {
            double z = 1.0 - 2.0 * hash(i, 11);
            double phi = hash(i, 12) * Math.PI * 2.0;
            double end = Math.acos(aberrate(z, spread));
            // directions more than 1.75 rad from forward are not drawn.
            if (end > 1.75) {
                continue;
            }
            // the tail stays at least 0.003 rad nearer forward than the end and never below 0.
            double tail0 = Math.min(Math.acos(aberrate(z, spread1)), end - 0.003);
            Vec3 a = camera.add(direction(frame$, end, phi).scale(SKY));
            Vec3 b = camera.add(direction(frame$, Math.max(0.0, tail0), phi).scale(SKY));
            // about 45% of rays are white and the rest take the destination tint.
            int color = hash(i, 13) < 0.45 ? 0xFFFFFF : tint;
            float bright = (0.4F + 0.6F * (float) hash(i, 14)) * vis;
            if (shot.sick()) {
                // beacon arrivals drop about 30% of rays, reshuffled 8 times a second.
                bright *= hash(i, Mth.floor(since * 8.0F) + 3) < 0.3 ? 0.0F : 1.0F;
            }
            frame.ray(new Stage.Ray(b, a, color, 0.08F, 0.38F, bright));
        }
    }

    /**
     * relativistic aberration of a direction cosine, which maps [-1, 1] onto itself for beta in
     * [0, 1); e.g. cos 0 at beta 0.6 becomes 0.6.
     */
    private static double aberrate(double cosA, double beta) {
        return (cosA + beta) / (1.0 + beta * cosA);
    }

    /**
     * orthonormal frame of forward, u and v; the reference switches to x when forward is nearly
     * vertical so the cross product does not vanish. forward must be unit length.
     */
    private static Vec3[] axes(Vec3 forward) {
        Vec3 ref = Math.abs(forward.y) > 0.95 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        Vec3 u = forward.cross(ref).normalize();
        Vec3 v = u.cross(forward).normalize();
        return new Vec3[]{forward, u, v};
    }

    /**
     * spherical coordinates about frame[0], with theta measured from forward and phi around it.
     */
    private static Vec3 direction(Vec3[] frame, double theta, double phi) {
        double s = Math.sin(theta);
        return frame[0].scale(Math.cos(theta)).add(frame[1].scale(s * Math.cos(phi))).add(frame[2].scale(s * Math.sin(phi)));
    }

    /**
     * colour bands by angle, with t = theta / 0.95: blue-violet at the centre, white to about 0.4
     * rad, orange, then red beyond about 0.67 rad. the result blends from white toward that band
     * by beta * 1.6, reaching the full band at beta 0.625.
     */
    private static int streakTone(double theta, float beta) {
        float t = (float) (theta / 0.95);
        int color;
        if (t < 0.18F) {
            color = lerp(0x7C70FF, 0x86B0FF, t / 0.18F);
        } else if (t < 0.42F) {
            color = lerp(0x86B0FF, 0xF2F4FF, (t - 0.18F) / 0.24F);
        } else if (t < 0.7F) {
            color = lerp(0xF2F4FF, 0xFF9A48, (t - 0.42F) / 0.28F);
        } else {
            color = lerp(0xFF9A48, 0xE0301C, Math.min(1.0F, (t - 0.7F) / 0.3F));
        }
        return lerp(0xF2F4FF, color, Math.min(1.0F, beta * 1.6F));
    }

    /**
     * about 12% of streaks stay near-white; the rest run from dark red to orange as the doppler
     * factor goes 0..2.5.
     */
    private static int sickTone(double doppler, int i) {
        if (hash(i, 5) < 0.12) {
            return 0xFFF0E0;
        }
        float t = (float) Mth.clamp(doppler / 2.5, 0.0, 1.0);
        return lerp(0xB0301A, 0xFFB050, t);
    }

    /**
     * Ui.mix works on ARGB, so the alpha is forced opaque for mixing and stripped again.
     */
    private static int lerp(int a, int b, float t) {
        return Ui.mix(0xFF000000 | a, 0xFF000000 | b, t) & 0xFFFFFF;
    }

    /**
     * called each client tick for the ridden ship. skip() runs before now(), so a fresh skip
     * already mutes this tick. without a shot the hums are not fed and fade out on their own, and
     * the markers reset so the next shot starts without catch-up cues.
     */
    public static void tick(ShipEntity ship) {
        SpaceMap.Body target = ship.jumpTarget();
        if (StarPlaces.isTarget(target) || StarPlaces.isTarget(ShipJumpClient.charging()) || demo != null) {
            // warms the galaxy view while a star jump is targeted, charging or shown as a demo.
            GalaxyView.prepare();
        }
        skip();
        Shot shot = now(0.0F);
        if (shot == null) {
            heard = -1.0F;
            heardSince = -1.0F;
            return;
        }
        // switching phase clears the other marker, so its cues need a fresh first sample.
        if (shot.jumping()) {
            jumpSounds(shot, heard, shot.s());
            heard = shot.s();
            heardSince = -1.0F;
        } else {
            arrivalSounds(shot, heardSince, shot.since());
            heardSince = shot.since();
            heard = -1.0F;
        }
    }

    /**
     * a rising edge of move, jump or attack with no screen open skips a live shot. the window is s
     * 0.5..TOTAL-0.3 or since 0.3..3.0. skipped clears when no live shot remains or a new jump is
     * in its first 0.25 s; a demo is never skipped.
     */
    private static void skip() {
        Minecraft mc = Minecraft.getInstance();
        Options opts = mc.options;
        boolean any = mc.gui.screen() == null && (opts.keyUp.isDown() || opts.keyDown.isDown() || opts.keyLeft.isDown()
                || opts.keyRight.isDown() || opts.keyJump.isDown() || opts.keyAttack.isDown());
        boolean press = any && !keysBefore;
        keysBefore = any;
        // calls shot() directly, because now() would already hide a skipped shot.
        Shot shot = demo != null ? null : shot(0.0F);
        if (shot == null || (shot.jumping() && shot.s() < 0.25F)) {
            skipped = false;
            return;
        }
        if (!skipped && press && (shot.jumping() ? !(shot.s() < 0.5F) && !(shot.s() > TOTAL - 0.3F) : !(shot.since() < 0.3F) && !(shot.since() > 3.0F))) {
            skipped = true;
            if (shot.jumping()) {
                FlightFx.burst(0.45F);
            }
            Ui.play(ModSounds.of("act.jump.spool"), 1.8F, 0.25F);
        }
    }

    /**
     * true on the one sample where the value passes v; the prev < v test stops repeats.
     */
    private static boolean crossed(float prev, float s, float v) {
        return prev < v && s >= v;
    }

    /**
     * the hums are fed every tick: spool climbs to volume 0.9 and pitch 2.0 by the breach and then
     * stops; wind swells over 1.4..3.2; the drone plays after GALAXY (normal) or after the breach,
     * dipping at tears (beacon).
     */
    private static void jumpSounds(Shot shot, float prev, float s) {
        boolean sick = shot.sick();
        float breach = shot.breach();
        float count = Mth.clamp(s / breach, 0.0F, 1.0F);
        boolean before = s < breach;
        float wobble = sick ? 0.25F * Mth.sin(s * 9.0F) - 0.4F * pulses(STALLS, 0.12F, s) : 0.0F;
        spool = keep(
                spool,
                ModSounds.layer(SoundEvents.BEACON_AMBIENT),
                before ? 0.25F + 0.65F * count : 0.0F,
                0.5F + 1.5F * count + wobble
        );
        wind = keep(wind, ModSounds.layer(SoundEvents.ELYTRA_FLYING), before ? 0.75F * Num.smoothstep(1.4F, 3.2F, s) : 0.0F, 0.8F + 0.5F * count);
        float droneTarget = 0.0F;
        if (sick) {
            if (s >= breach) {
                float tear = pulses(TEARS, 0.1F, s);
                droneTarget = 0.45F * (1.0F - 0.8F * tear);
            }
        } else if (s >= GALAXY) {
            droneTarget = 0.5F * (1.0F - Num.smoothstep(9.2F, 9.8F, s));
        }
        drone = keep(drone, ModSounds.layer(SoundEvents.CONDUIT_AMBIENT), droneTarget, sick ? 0.55F : 0.6F + 0.1F * Num.smoothstep(8.0F, 9.6F, s));
        // the first sample after a reset only sets the loops, so no cues fire retroactively.
        if (prev < 0.0F) {
            return;
        }
        float[] die = sick ? BEACON_DIE : DIE;
        for (int i = 0; i < die.length; i++) {
            if (crossed(prev, s, die[i])) {
                // one deactivate cue per system, higher in pitch for each later index.
                Ui.play(ModSounds.layer(SoundEvents.BEACON_DEACTIVATE), 1.55F + 0.15F * i, sick ? 0.45F : 0.35F);
            }
        }
        if (!sick) {
            for (float t : COUNT) {
                if (crossed(prev, s, t)) {
                    Ui.play(ModSounds.layer((Holder) SoundEvents.NOTE_BLOCK_BIT), 1.19F, 0.45F);
                }
            }
            // breach hit: bit, jump sound, explosion, resonance and a full flash burst together.
            if (crossed(prev, s, BREACH)) {
                Ui.play(ModSounds.layer((Holder) SoundEvents.NOTE_BLOCK_BIT), 1.78F, 0.5F);
                Ui.play(ModSounds.of("act.jump"), 0.75F, 0.9F);
                Ui.play(ModSounds.layer((Holder) SoundEvents.GENERIC_EXPLODE), 0.55F, 0.5F);
                Ui.play(ModSounds.layer(SoundEvents.AMETHYST_BLOCK_RESONATE), 0.5F, 1.0F);
                FlightFx.burst(1.0F);
            }
            if (crossed(prev, s, BREACH + 0.45F)) {
                Ui.play(ModSounds.layer(SoundEvents.AMETHYST_BLOCK_CHIME), 1.4F, 0.7F);
            }
            if (crossed(prev, s, 4.8F)) {
                Ui.play(ModSounds.layer(SoundEvents.AMETHYST_BLOCK_CHIME), 1.9F, 0.6F);
            }
            if (crossed(prev, s, 6.75F)) {
                Ui.play(ModSounds.layer(SoundEvents.AMETHYST_BLOCK_RESONATE), 0.8F, 0.6F);
            }
            if (crossed(prev, s, 8.05F)) {
                Ui.play(ModSounds.layer(SoundEvents.PORTAL_TRIGGER), 1.35F, 0.45F);
            }
            if (crossed(prev, s, 9.45F)) {
                Ui.play(ModSounds.layer(SoundEvents.BEACON_POWER_SELECT), 1.4F, 0.6F);
            }
            return;
        }
        if (before) {
            // before a beacon breach a note sounds every 0.35 s, alternating pitch by the parity
            // of the slot index.
            int sub = Mth.floor(s / 0.35F);
            if (Mth.floor(prev / 0.35F) != sub) {
                Ui.play(ModSounds.layer((Holder) SoundEvents.NOTE_BLOCK_BIT), sub % 2 == 0 ? 0.7F : 0.53F, 0.35F);
            }
        }
        for (float gap : STALLS) {
            // stall sounds lead each stall centre by 0.05 s.
            if (crossed(prev, s, gap - 0.05F)) {
                Ui.play(ModSounds.layer(SoundEvents.REDSTONE_TORCH_BURNOUT), 0.7F, 0.6F);
                Ui.play(ModSounds.layer((Holder) SoundEvents.ITEM_BREAK), 0.5F, 0.35F);
            }
        }
        if (crossed(prev, s, BEACON_BREACH)) {
            Ui.play(ModSounds.layer((Holder) SoundEvents.GENERIC_EXPLODE), 0.8F, 0.7F);
            Ui.play(ModSounds.layer(SoundEvents.ANVIL_LAND), 0.5F, 0.35F);
            Ui.play(ModSounds.layer(SoundEvents.WARDEN_SONIC_BOOM), 1.1F, 0.5F);
            FlightFx.burst(0.7F);
        }
        for (float tear : TEARS) {
            if (crossed(prev, s, tear - 0.04F)) {
                // each tear gets a fixed pitch, hashed from its time times 10.
                Ui.play(ModSounds.layer(SoundEvents.REDSTONE_TORCH_BURNOUT), 0.9F + 0.2F * (float) hash(Math.round(tear * 10.0F), 1), 0.35F);
            }
        }
        // a heartbeat every 0.85 s after the breach, until s 9.4.
        if (!before && Mth.floor(prev / 0.85F) != Mth.floor(s / 0.85F) && s < 9.4F) {
            Ui.play(ModSounds.layer(SoundEvents.WARDEN_HEARTBEAT), 0.9F, 0.7F);
        }
    }

    private static void arrivalSounds(Shot shot, float prev, float s) {
        // volume 0 makes each hum ease down and stop itself.
        spool = keep(spool, ModSounds.layer(SoundEvents.BEACON_AMBIENT), 0.0F, 0.5F);
        wind = keep(wind, ModSounds.layer(SoundEvents.ELYTRA_FLYING), 0.0F, 0.8F);
        drone = keep(drone, ModSounds.layer(SoundEvents.CONDUIT_AMBIENT), 0.0F, 0.6F);
        if (prev < 0.0F) {
            return;
        }
        // arrival sound at 0.6 s, then a chime as each system wakes.
        if (crossed(prev, s, 0.6F)) {
            Ui.play(ModSounds.of("act.jump.arrive"), 0.6F, 0.5F);
        }
        for (int i = 0; i < WAKE.length; i++) {
            if (crossed(prev, s, WAKE[i])) {
                Ui.play(ModSounds.layer((Holder) SoundEvents.NOTE_BLOCK_CHIME), 1.5F + 0.12F * i, 0.22F);
            }
        }
    }

    /**
     * drops a hum the manager has stopped or no longer plays, starts a new one only when asked for
     * more than 0.02 volume, and returns the one to store back in the field. it must run every
     * tick, or the hum starves.
     */
    @Nullable
    private static Hum keep(StarJump.@Nullable Hum hum, SoundEvent sound, float volume, float pitch) {
        if (hum != null && (hum.isStopped() || !Minecraft.getInstance().getSoundManager().isActive(hum))) {
            hum = null;
        }
        if (hum == null && volume > 0.02F) {
            hum = new Hum(sound);
            Minecraft.getInstance().getSoundManager().play(hum);
        }
        if (hum != null) {
            hum.target(volume, pitch);
        }
        return hum;
    }

    /**
     * looping, listener-relative and unattenuated, so it sounds the same wherever the player is;
     * it eases toward the targets set by target().
     */
    private static final class Hum extends AbstractTickableSoundInstance {
        private float targetVolume;
        private float targetPitch = 1.0F;
        private int unfed;
        private int silent;

        Hum(SoundEvent sound) {
            super(sound, SoundSource.AMBIENT, SoundInstance.createUnseededRandom());
            this.looping = true;
            this.delay = 0;
            this.volume = 0.01F;
            this.pitch = 1.0F;
            this.relative = true;
            this.attenuation = Attenuation.NONE;
        }

        /**
         * targets are clamped to volume 0..1.5 and pitch 0.5..2; each call resets the starvation
         * count.
         */
        void target(float volume, float pitch) {
            this.targetVolume = Mth.clamp(volume, 0.0F, 1.5F);
            this.targetPitch = Mth.clamp(pitch, 0.5F, 2.0F);
            this.unfed = 0;
        }

        @Override
        public void tick() {
            // if not fed for more than 3 ticks, it aims for silence.
            if (++this.unfed > 3) {
                this.targetVolume = 0.0F;
            }
            // closes 25% of the gap each tick; e.g. from 0.01 toward 0.9 it reaches 0.2325 after
            // the first tick.
            this.volume += (this.targetVolume - this.volume) * 0.25F;
            this.pitch += (this.targetPitch - this.pitch) * 0.3F;
            // counts consecutive near-silent ticks; after more than 10 the sound stops, so keep()
            // will start a fresh one if needed.
            this.silent = this.volume < 0.015F && this.targetVolume < 0.015F ? this.silent + 1 : 0;
            if (this.silent > 10) {
                this.stop();
            }
        }

        @Override
        public boolean canStartSilent() {
            return true;
        }
    }

    /**
     * system is 0..3. in a jump a system is lit before its DIE time, except for rare beacon
     * blinks; it flickers about half the time at 26 Hz for 0.28 s, then goes dark, with beacon
     * jumps relighting about 12% of the time. on arrival each starts dark and flickers for 0.2 s
     * from its WAKE time.
     */
    public static boolean dark(int system) {
        Shot shot = now(partial());
        if (shot == null) {
            return false;
        }
        if (shot.jumping()) {
            float s = shot.s();
            float die = (shot.sick() ? BEACON_DIE : DIE)[system];
            if (s >= die + 0.28F) {
                return !shot.sick() || hash(system, Mth.floor(s * 7.0F) + 31) > 0.12;
            }
            if (s >= die) {
                return hash(system, Mth.floor((s - die) * 26.0F) + 11) < 0.55;
            }
            return shot.sick() && hash(system, Mth.floor(s * 11.0F) + 51) < 0.1;
        }
        float since = shot.since();
        float wake = WAKE[system];
        if (since >= wake + 0.2F) {
            return false;
        }
        if (since >= wake) {
            return hash(system, Mth.floor((since - wake) * 26.0F) + 71) < 0.5;
        }
        return true;
    }

    /**
     * blanks the parts of the cockpit frame whose systems are dark; ZOOM owns lamps 0..3 and
     * RETICLE the rest.
     */
    public static void cockpit(CockpitView.Frame frame) {
        if (now(partial()) == null) {
            return;
        }
        if (dark(SKY_MARKS)) {
            frame.blips = 0;
            frame.marks = 0;
            frame.scan = -1.0F;
        }
        if (dark(ZOOM)) {
            for (int i = 0; i < Math.min(4, frame.lamps.length); i++) {
                frame.lamps[i] = 0.0F;
            }
        }
        if (dark(RETICLE)) {
            for (int i = 4; i < frame.lamps.length; i++) {
                frame.lamps[i] = 0.0F;
            }
        }
        if (dark(READOUTS)) {
            frame.speedNumber = 0;
            frame.speed = 0.0F;
            frame.thrust = 0.0F;
            frame.jump = 0.0F;
            // the glow colours are pulled 85% toward near-black instead of going off.
            frame.glow = Ui.mix(0xFF000000 | frame.glow, 0xFF04080C, 0.85F) & 0xFFFFFF;
            frame.glowSecond = Ui.mix(0xFF000000 | frame.glowSecond, 0xFF04080C, 0.85F) & 0xFFFFFF;
        }
    }

    /**
     * backgrounds draw before Ui.layer and text after it; returns false only when there is no
     * shot.
     */
    public static boolean overlay(GuiGraphicsExtractor graphics, Ui.View view) {
        Shot shot = now(partial());
        if (shot == null) {
            return false;
        }
        GalaxyView.warm();
        if (shot.jumping()) {
            if (shot.sick()) {
                sickJump(graphics, view, shot);
            } else {
                jump(graphics, view, shot);
            }
            Ui.layer(graphics);
            channel(graphics, view, shot);
        } else {
            opening(graphics, view, shot);
            Ui.layer(graphics);
            title(graphics, view, shot);
        }
        return true;
    }

    /**
     * up to just past the breach, a blue glow and red edges grow with fill^2. after GALAXY the
     * galaxy draws, with rings expanding for 0.9 s past the breach.
     */
    private static void jump(GuiGraphicsExtractor graphics, Ui.View view, Shot shot) {
        float s = shot.s();
        int color = shot.tint();
        float cx = view.width() / 2.0F;
        float cy = view.height() / 2.0F;
        float reach = (float) Math.hypot(view.width(), view.height()) / 2.0F;
        if (s < BREACH + 0.1F) {
            float fill = Mth.clamp(s / BREACH, 0.0F, 1.0F);
            float ease = fill * fill;
            GalaxyView.soft(graphics, cx, cy, reach * (0.25F + 0.5F * ease), 0x6C8CFF, 0.42F * ease);
            edges(graphics, view, 0xFF3A1C, 0.6F * ease);
        }
        if (s >= GALAXY - 0.02F) {
            GalaxyView.draw(graphics, view, shot.from(), shot.to(), s - GALAXY, 1.0F);
            float t = (s - BREACH) / 0.9F;
            if (t < 1.0F) {
                int rings = Quality.low() ? 1 : 2;
                for (int i = 0; i < rings; i++) {
                    GalaxyView.ringLines(graphics, cx, cy, reach * Ui.easeOut(Mth.clamp(t - 0.12F * i, 0.0F, 1.0F)) * 1.1F, i == 0 ? 0xFFFFFF : 0x9CC4FF, 0.7F * (1.0F - t));
                }
            }
        }
        // a white flash rises over the last 0.07 s before the breach and then falls quadratically;
        // e.g. BREACH + 0.18 gives cover 0.5 and flash 0.25.
        float cover = 1.0F - Mth.clamp((s - BREACH - 0.03F) / 0.3F, 0.0F, 1.0F);
        float invert = s < BREACH ? Num.smoothstep(BREACH - 0.07F, BREACH, s) : cover * cover;
        if (invert > 0.003F) {
            graphics.fill(0, 0, view.width(), view.height(), Ui.alpha(0xFFF0F4FF, invert));
        }
        // the exit washes the screen in the destination tint and then in white over 9.35..9.8.
        float warm = Num.smoothstep(9.35F, 9.75F, s);
        if (warm > 0.003F) {
            graphics.fill(0, 0, view.width(), view.height(), Ui.alpha(Ui.mix(0xFF000000 | color, 0xFFFFFFFF, Num.smoothstep(9.5F, 9.8F, s)), warm));
        }
    }

    private static void sickJump(GuiGraphicsExtractor graphics, Ui.View view, Shot shot) {
        float s = shot.s();
        float stall = pulses(STALLS, 0.12F, s);
        float tear = pulses(TEARS, 0.1F, s);
        // the red edges pulse at 2.2 Hz, brighten at stalls and die away near the end.
        edges(graphics, view, 0xE01808, (0.12F + 0.16F * (0.5F + 0.5F * Mth.sin(s * (float) (Math.PI * 2.0) * 2.2F))) * (1.0F - Num.smoothstep(9.2F, 9.8F, s)) + 0.25F * stall);
        noise(graphics, view, Math.max(stall, tear), s);
        // the flash peaks at 0.75 at the beacon breach and eases down over 0.4 s.
        float dark = s < BEACON_BREACH ? Num.smoothstep(BEACON_BREACH - 0.05F, BEACON_BREACH, s) * 0.75F : 0.75F * (1.0F - Ui.easeOut((s - BEACON_BREACH) / 0.4F));
        if (dark > 0.003F) {
            graphics.fill(0, 0, view.width(), view.height(), Ui.alpha(0xFFFFE8D8, dark));
        }
        float white = Num.smoothstep(9.5F, 9.85F, s);
        if (white > 0.003F) {
            graphics.fill(0, 0, view.width(), view.height(), Ui.alpha(0xFFFFFFFF, white));
        }
    }

    /**
     * four soft blobs sit just beyond the screen edges so only their rims show; near-zero alpha
     * draws nothing.
     */
    private static void edges(GuiGraphicsExtractor graphics, Ui.View view, int color, float alpha) {
        if (alpha <= 0.004F) {
            return;
        }
        float width = view.width();
        float height = view.height();
        float reach = height * 0.75F;
        GalaxyView.soft(graphics, -reach * 0.35F, height / 2.0F, reach, color, alpha);
        GalaxyView.soft(graphics, width + reach * 0.35F, height / 2.0F, reach, color, alpha);
        GalaxyView.soft(graphics, width / 2.0F, -reach * 0.45F, reach * 1.2F, color, alpha * 0.8F);
        GalaxyView.soft(graphics, width / 2.0F, height + reach * 0.45F, reach * 1.2F, color, alpha * 0.8F);
    }

    /**
     * horizontal bars, 1 + round(12 * strength) of them (6 on low quality), resampled 18 times a
     * second through the frame index.
     */
    private static void noise(GuiGraphicsExtractor graphics, Ui.View view, float strength, float s) {
        if (strength <= 0.02F) {
            return;
        }
        int marks = Math.round((Quality.low() ? 6 : 12) * strength) + 1;
        int frame = Mth.floor(s * 18.0F);
        for (int i = 0; i < marks; i++) {
            int top = (int) (hash(frame, i, 41) * view.height());
            int size = 1 + (int) (hash(frame, i, 42) * 6.0);
            int left = (int) (hash(frame, i, 43) * view.width() * 0.6);
            int size1 = (int) (view.width() * (0.2 + 0.8 * hash(frame, i, 44)));
            double roll = hash(frame, i, 45);
            int tone = roll < 0.4 ? 0xFF8890A0 : roll < 0.75 ? 0xFFFF4030 : 0xFFFFFFFF;
            graphics.fill(left, top, Math.min(view.width(), left + size1), top + size, Ui.alpha(tone, (0.25F + 0.45F * (float) hash(frame, i, 46)) * strength));
        }
    }

    /**
     * an iris opens from the centre over since 0.3..2.5 to 1.08 times the half diagonal; while its
     * radius is under 1 pixel the whole screen is filled.
     */
    private static void opening(GuiGraphicsExtractor graphics, Ui.View view, Shot shot) {
        float since = shot.since();
        if (since >= 2.9F) {
            return;
        }
        int color = shot.tint();
        float cx = view.width() / 2.0F;
        float cy = view.height() / 2.0F;
        float rEnd = (float) Math.hypot(view.width(), view.height()) / 2.0F;
        float t = Ui.easeOut(Mth.clamp((since - 0.3F) / 2.2F, 0.0F, 1.0F));
        float r = t * rEnd * 1.08F;
        if (shot.sick()) {
            r *= 1.0F + 0.08F * Mth.sin(since * 31.0F) * (1.0F - t);
            noise(graphics, view, 0.8F * (1.0F - Num.smoothstep(0.3F, 1.6F, since)), since);
        }
        float fade = 1.0F - Num.smoothstep(1.7F, 2.85F, since);
        // the field shifts from white toward 80% tint over since 0.3..1.3.
        int field = Ui.mix(0xFFFFFFFF, 0xFF000000 | color, Num.smoothstep(0.3F, 1.3F, since) * 0.8F);
        GalaxyView.soft(graphics, cx, cy, rEnd * 0.55F, color, 0.5F * (1.0F - Num.smoothstep(0.3F, 2.2F, since)));
        if (r < 1.0F) {
            graphics.fill(0, 0, view.width(), view.height(), field);
        } else {
            GalaxyView.iris(graphics, view, cx, cy, r, Ui.alpha(field, fade));
            GalaxyView.ringLines(graphics, cx, cy, r, color, 0.9F * fade);
            GalaxyView.ringLines(graphics, cx, cy, r - 1.5F, 0xFFFFFF, 0.5F * fade);
            int echoes = Quality.low() ? 1 : 3;
            for (int i = 1; i <= echoes; i++) {
                GalaxyView.ringLines(graphics, cx, cy, r * (1.0F + 0.16F * i) + 8.0F * i, i % 2 == 0 ? 0xFFFFFF : color, 0.45F * fade / i);
            }
        }
    }

    /**
     * fades in over since 1.2..2.4 and out over 7.5..9. outside a demo, the years and the
     * first-visit reward come from StarClient; a demo uses the destination's own distance.
     */
    private static void title(GuiGraphicsExtractor graphics, Ui.View view, Shot shot) {
        float since = shot.since();
        StarPlace destination = shot.to();
        float in = Mth.clamp((since - 1.2F) / 1.2F, 0.0F, 1.0F);
        float out = Mth.clamp((9.0F - since) / 1.5F, 0.0F, 1.0F);
        float alpha = in * out;
        if (alpha <= 0.0F) {
            return;
        }
        boolean far = demo == null;
        int ink = 0xFF000000 | shot.tint();
        int cx = view.width() / 2;
        int y = Math.round(view.height() * 0.24F);
        MutableComponent name = Component.literal(StarPlaces.name(destination).getString().toUpperCase(Locale.ROOT));
        Ui.textCentered(graphics, StellarHud.text(shot.sick() ? "jump.beacon.arrived" : "arrived.channel"), cx, y - 16, Ui.alpha(shot.sick() ? Ui.RED : Ui.TEXT_DIM, alpha), 1);
        Ui.textCentered(graphics, name, cx, y, Ui.alpha(Ui.mix(ink, 0xFFFFFFFF, 0.45F), alpha), 3);
        float open = Ui.easeOut(Mth.clamp((since - 1.4F) / 1.6F, 0.0F, 1.0F)) * 150.0F;
        graphics.fill(Math.round(cx - open), y + 34, Math.round(cx + open), y + 35, Ui.alpha(ink, 0.8F * alpha));
        float years = far ? StarClient.arrivedYears() : destination == null ? 0.0F : destination.lightYears();
        Ui.textCentered(graphics, destination == null ? StellarHud.homeLine() : StellarHud.text("arrived.far", StarPlaces.years(years)), cx, y + 42, Ui.alpha(Ui.TEXT, alpha), 1);
        if (far && StarClient.arrivedFirst() && destination != null) {
            Ui.textCentered(graphics, StellarHud.text("arrived.first", Math.round(StarClient.arrivedReward())), cx, y + 42 + 12 + 2, Ui.alpha(Ui.GOLD, alpha), 1);
        }
    }

    /**
     * places the text below the cockpit when the wayfarer cockpit is active, else at 76.
     */
    private static int cabinTop(Ui.View view) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null && mc.player.getVehicle() instanceof ShipEntity ship && WayfarerFx.wayfarer(ship) && CockpitView.active(ship) != null) {
            return Math.round(view.height() * 0.275F) + 12 + 6;
        }
        return 76;
    }

    /**
     * fades in over 0.4 s and out over 9.3..9.6. from s 3.95 a normal jump moves its text to the
     * bottom and puts the galaxy title at the top.
     */
    private static void channel(GuiGraphicsExtractor graphics, Ui.View view, Shot shot) {
        float s = shot.s();
        boolean sick = shot.sick();
        float alpha = Mth.clamp(s / 0.4F, 0.0F, 1.0F) * (1.0F - Num.smoothstep(9.3F, TOTAL - 0.4F, s));
        if (alpha <= 0.0F) {
            return;
        }
        int ink = 0xFF000000 | shot.tint();
        int cx = view.width() / 2;
        boolean field = !sick && s >= 3.95F;
        int y = field ? view.height() - 96 : cabinTop(view);
        float years = StarPlaces.lightYears(shot.from(), shot.to());
        float garble = sick ? 0.12F + 0.5F * Math.max(pulses(STALLS, 0.12F, s), pulses(TEARS, 0.1F, s)) : 0.0F;
        int shake = sick && garble > 0.3F ? Math.round(((float) hash(Mth.floor(s * 20.0F), 1, 61) - 0.5F) * 6.0F) : 0;
        Component channel = StellarHud.text(sick ? "jump.beacon" : "channel");
        String route = StarPlaces.name(shot.from()).getString().toUpperCase(Locale.ROOT)
                + "  >  "
                + StarPlaces.name(shot.to()).getString().toUpperCase(Locale.ROOT);
        if (field) {
            Ui.textCentered(graphics, StellarHud.text("jump.galaxy"), cx, 22, Ui.alpha(0xFFB8C4E8, alpha), 2);
        } else {
            Ui.textCentered(graphics, garble(channel, garble, s, 1), cx + shake, y - 12 - 2, Ui.alpha(sick ? Ui.RED : Ui.TEXT_DIM, alpha), 1);
        }
        Ui.textCentered(graphics, garble(Component.literal(route), garble, s, 2), cx + shake, y, Ui.alpha(Ui.mix(ink, 0xFFFFFFFF, 0.4F), alpha), 2);
        int line = y + 24;
        float breach = shot.breach();
        if (s < breach) {
            float beta = beta(shot, s);
            // three decimals, with a decimal comma for Russian.
            String mach = String.format(Locale.ROOT, "%.3f", beta);
            if (russian()) {
                mach = mach.replace('.', ',');
            }
            Ui.textCentered(graphics, garble(StellarHud.text("jump.speed", mach), garble, s, 3), cx + shake, line, Ui.alpha(Ui.TEXT, alpha), 1);
            int half = 80;
            graphics.fill(cx - half, line + 12 + 1, cx + half, line + 12 + 3, Ui.alpha(Ui.SLATE, 0.7F * alpha));
            graphics.fill(cx - half, line + 12 + 1, cx - half + Math.round(2 * half * beta), line + 12 + 3, Ui.alpha(sick ? Ui.RED : Ui.CYAN, alpha));
            line += 12 + 8;
            if (sick) {
                boolean blink = Mth.floor(s * 3.0F) % 2 == 0;
                Ui.textCentered(graphics, garble(StellarHud.text("jump.beacon.field"), garble, s, 4), cx + shake, line, Ui.alpha(blink ? Ui.RED : 0xFFFFB070, alpha), 1);
            } else {
                // counts the countdown marks still ahead and shows one more; e.g. s 1.0 leaves 1.6
                // and 2.5 ahead, so it shows 3.
                int tick = 0;
                for (float mark : COUNT) {
                    if (s < mark) {
                        tick++;
                    }
                }
                if (s >= COUNT[0]) {
                    // bright for 0.6 s of every 0.9 s.
                    int blink = (s - COUNT[0]) % 0.9F < 0.6F ? 1 : 0;
                    Ui.textCentered(graphics, StellarHud.text("jump.breach_in", tick + 1), cx, line, Ui.alpha(blink != 0 ? Ui.GOLD : Ui.alpha(Ui.GOLD, 0.6F), alpha), 1);
                    line += 12;
                }
                if (s >= DIE[0] && s < DIE[3] + 0.6F) {
                    Ui.textCentered(graphics, StellarHud.text("jump.power"), cx, line, Ui.alpha(Ui.TEXT_DIM, alpha), 1);
                }
            }
        } else if (s < breach + 0.6F) {
            Ui.textCentered(graphics, garble(StellarHud.text(sick ? "jump.beacon.lost" : "jump.breach"), garble, s, 5), cx + shake, line, Ui.alpha(0xFFFFFFFF, alpha), 2);
        } else if (sick) {
            boolean lost = pulses(TEARS, 0.1F, s) > 0.2F || Mth.floor(s * 2.0F) % 3 == 0;
            Component status = StellarHud.text(lost ? "jump.beacon.lost" : "jump.beacon.home");
            Ui.textCentered(graphics, garble(status, garble, s, 6), cx + shake, line, Ui.alpha(lost ? Ui.RED : 0xFFFFB070, alpha), 1);
        } else {
            float run = s - GALAXY;
            // years remaining shrink over 5.8 s of run, so the bar fills at s 9.25.
            float done = Mth.clamp(run / 5.8F, 0.0F, 1.0F);
            Ui.textCentered(graphics, StellarHud.text("channel.left", StarPlaces.years(years * (1.0F - done))), cx, line, Ui.alpha(Ui.TEXT, alpha), 1);
            int half = 80;
            graphics.fill(cx - half, line + 12 + 1, cx + half, line + 12 + 3, Ui.alpha(Ui.SLATE, 0.7F * alpha));
            graphics.fill(cx - half, line + 12 + 1, cx - half + Math.round(2 * half * done), line + 12 + 3, Ui.alpha(ink, alpha));
            if (run > 4.6F) {
                boolean blink = Mth.floor(s * 4.0F) % 2 == 0;
                Ui.textCentered(graphics, StellarHud.text("jump.exit"), cx, line + 12 + 8, Ui.alpha(blink ? 0xFFFFFFFF : ink, alpha), 2);
            }
        }
        int margin = 18;
        int arm = 22;
        int tone = Ui.alpha(sick ? Ui.RED : ink, 0.7F * alpha);
        // corner brackets; k picks left or right by parity and top or bottom by k < 2.
        for (int k = 0; k < 4; k++) {
            int x = k % 2 == 0 ? margin : view.width() - margin;
            int tip = k < 2 ? margin : view.height() - margin;
            int sx = k % 2 == 0 ? 1 : -1;
            int sy = k < 2 ? 1 : -1;
            graphics.fill(Math.min(x, x + sx * arm), tip, Math.max(x, x + sx * arm), tip + 1, tone);
            graphics.fill(x, Math.min(tip, tip + sy * arm), x + 1, Math.max(tip, tip + sy * arm), tone);
        }
    }

    /**
     * true when the selected language code starts with "ru".
     */
    private static boolean russian() {
        return Minecraft.getInstance().getLanguageManager().getSelected().startsWith("ru");
    }

    /**
     * replaces non-space characters with glyphs at a rate near amount, reseeded 12 times a second;
     * salt keeps each line's pattern apart. the result is a plain literal without the source
     * styling.
     */
    private static Component garble(Component text, float amount, float s, int salt) {
        if (amount <= 0.01F) {
            return text;
        }
        String source = text.getString();
        StringBuilder out = new StringBuilder(source.length());
        int frame = Mth.floor(s * 12.0F);
        String glyphs = "#%/_<>|*";
        for (int i = 0; i < source.length(); i++) {
            char c = source.charAt(i);
            if (c != ' ' && hash(frame * 31 + salt, i, 77) < amount) {
                out.append(glyphs.charAt((int) (hash(frame, i, 78) * glyphs.length())));
            } else {
                out.append(c);
            }
        }
        return Component.literal(out.toString());
    }

    /**
     * captures the camera heading and the current game time, and clears the markers so no catch-up
     * cues fire.
     */
    public static void demo(@Nullable StarPlace from, @Nullable StarPlace to, boolean beacon, float frozen, boolean arrival) {
        Minecraft mc = Minecraft.getInstance();
        Vector3fc looking = mc.gameRenderer.mainCamera().forwardVector();
        demo = new Demo(
                from,
                to,
                beacon,
                mc.level == null ? 0.0 : mc.level.getGameTime(),
                frozen,
                arrival,
                new Vec3(looking.x(), looking.y(), looking.z()).normalize()
        );
        heard = -1.0F;
        heardSince = -1.0F;
        GalaxyView.prepare();
    }

    public static void stopDemo() {
        demo = null;
    }

    /**
     * while set, shot() returns null and every effect stays off.
     */
    private static boolean disabled;

    public static void enabled(boolean value) {
        disabled = !value;
    }

    /**
     * debug line: kind, route with sol for a null end, s, since and the four dark flags in index
     * order.
     */
    public static String describe() {
        Shot shot = now(partial());
        return shot == null
                ? "none"
                : String.format(
                Locale.ROOT,
                "%s %s>%s s=%.2f since=%.2f dark=%s%s%s%s",
                shot.kind(),
                shot.from() == null ? "sol" : shot.from().id(),
                shot.to() == null ? "sol" : shot.to().id(),
                shot.s(),
                shot.since(),
                dark(0) ? 1 : 0,
                dark(1) ? 1 : 0,
                dark(2) ? 1 : 0,
                dark(3) ? 1 : 0
        );
    }

    /**
     * strongest bump among the centres, 1 - (distance/width)^2; e.g. s 0.86 against STALLS at
     * width 0.12 gives 0.75.
     */
    private static float pulses(float[] at, float width, float s) {
        float sum = 0.0F;
        for (float v : at) {
            float t = Math.abs(s - v) / width;
            if (t < 1.0F) {
                sum = Math.max(sum, 1.0F - t * t);
            }
        }
        return sum;
    }

    /**
     * a two-key hash with a fixed third key.
     */
    private static double hash(int a, int b) {
        return Hashing.cell32(a, b, 23063);
    }

    private static double hash(int a, int b, int c) {
        return Hashing.cell32(a, b, c);
    }
}

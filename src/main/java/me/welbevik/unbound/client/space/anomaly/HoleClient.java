package me.welbevik.unbound.client.space.anomaly;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import me.welbevik.unbound.client.ClientProgress;
import me.welbevik.unbound.client.flight.fx.FlightFx;
import me.welbevik.unbound.client.moment.MomentScene;
import me.welbevik.unbound.network.AnomalyActionPayload;
import me.welbevik.unbound.network.AnomalyCuePayload;
import me.welbevik.unbound.network.AnomalyStatePayload;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.anomaly.Anomaly;
import me.welbevik.unbound.space.anomaly.HoleDive;
import me.welbevik.unbound.space.anomaly.HoleJet;
import me.welbevik.unbound.space.anomaly.HoleLens;
import me.welbevik.unbound.space.anomaly.PlanetNine;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The Planet Nine side of the anomaly system, client half.
 *
 * <p>Holds the state the server sends ({@link #state}, {@link #cue}), runs the
 * per-tick dive, lens, arc, well, jet and ghost tracking ({@link #tick}) and
 * feeds the screen grade and rumble through {@link MomentScene}.
 *
 * <p>The dive runs off the server-stamped {@code diveStart} in level time.
 */
public final class HoleClient {
    private static final String KEY = "anomaly.unbound.";

    /**
     * This is a far-past sentinel rather than Long.MIN_VALUE, so `now - NEVER` stays positive
     * without overflow and every "ticks since" test reads as long ago.
     */
    private static final long NEVER = -0x4000000000000000L;

    /** How long the lens card stays up, in ticks. */
    public static final double LENS_SHOW = 170.0;

    // ---- feed / state ----------------------------------------------------

    /** Last feed level and flag bits sent by the server. */
    private static float feed;
    /**
     * Bits: 1 mass, 2 spark, 4 ballast, 8 matter. Each state payload replaces the whole set.
     */
    private static int flags;

    // ---- cue latches -------------------------------------------------------
    private static long fedAt = NEVER;
    private static long diveStart = NEVER;
    private static long diveSeed;
    private static Vec3 diveForward = new Vec3(0.0, 0.0, 1.0);
    /** Crates caught this dive, slot bitmask. */
    private static int diveCaught;
    private static final long[] CAUGHT_AT = new long[6];

    // ---- dive: what you aim at --------------------------------------------
    /** Per-slot aim hold in client ticks; a catch is requested once it reaches 14. */
    private static final int[] AIM = new int[6];
    private static long aimSentAt = NEVER;
    /** Dive exit landed: the thrown-from-the-field beat. */
    private static long diveOutAt = NEVER;
    private static int diveLoot;

    // ---- surf state (side game; gate next/last on cues) --------------------
    private static int surfNext;          // index awaited, 0 = not racing
    private static long surfDoneAt = NEVER;
    private static int surfTime;
    private static int surfMedal;
    private static boolean surfRecord;
    private static long surfFailAt = NEVER;

    // ---- lens aim-time ----------------------------------------------------
    private static int lensTicks;
    private static int lensFocus = -1;
    private static long lensSentAt = NEVER;
    private static long lensAt = NEVER;
    private static int lensSeen = -1;
    /** The jet start the server reports ({@link HoleJet}), latched for charge and burst. */
    private static long jetSeen = Long.MIN_VALUE;
    private static long jetBurst = Long.MIN_VALUE;
    private static long jetStart = NEVER;
    private static int jetTicks;
    private static float jetPower;
    /** When the last jet ride landed. */
    private static long rodeAt = NEVER;

    // ---- well: the arc you're on --------------------------------------------
    /** Approach arc: nearest miss seen, entry heading, the turn bent so far. */
    private static boolean arc;
    private static @Nullable Vec3 arcEntry;
    private static double arcNearest;
    private static double arcSpeed;
    private static double arcTurn;
    private static boolean inWell;
    private static double wellDebt;
    /** Ghost visibility, 0..1: a copy of your recent heading drawn near the well. */
    private static float ghost;
    private static Vec3 ghostAlong = new Vec3(1.0, 0.0, 0.0);
    private static boolean ghostTold;

    /** Ring buffer of recent headings the ghost redraws. */
    private static final int TRAIL = 100;
    private static final Vec3[] TRAIL_NOSE = new Vec3[TRAIL];
    private static final Vec3[] TRAIL_UP = new Vec3[TRAIL];
    private static final float[] TRAIL_THRUST = new float[TRAIL];
    private static int trailHead;
    private static int trailFilled;

    private HoleClient() {
    }

    static {
        // Screen grade and rumble for the dive, the throat's glow, the jet and
        // the lens flash.
        MomentScene.source((mix, level, cam, pt) -> {
            if (!SpaceMap.SOLAR_SYSTEM.equals(level.dimension())) {
                return;
            }
            double t = level.getGameTime() + pt;
            if (diving()) {
                // Ramps over the first 600 ticks of the dive.
                float s = (float) Mth.clamp((t - diveStart) / 600.0, 0.0, 1.0);
                // At s=0 the grade is (0.5, 0.45); at s=1 it is (0.2, 0.8). The color switches
                // past s 0.85, which is 510 ticks into the dive.
                mix.grade(0.5F - 0.3F * s * s, 0.45F + 0.35F * s, s > 0.85F ? 0xE8DCFF : 0x8A5CFF);
                mix.rumble(0.08F + 0.5F * s * s);
                return;
            }
            // Warm bloom rising as the camera nears the throat, plus the flare's flash.
            double d = cam.distanceTo(PlanetNine.CENTER);
            if (d < 520.0) {
                // Bloom is 0 at distance 520 and reaches 1 at 60 or closer.
                float bloom = (float) Mth.clamp(1.0 - (d - 60.0) / 460.0, 0.0, 1.0);
                mix.grade(0.20F * bloom, 0.36F * bloom, 0xFFA050);
                float flare = flare(t);
                if (flare > 0.0F) {
                    mix.grade(0.0F, 0.65F * flare * Math.max(0.3F, bloom), 0xFFDC96);
                }
            }
            // The jet: a cold wash scaled by its strength, stronger and with
            // rumble inside the cone.
            float jet = HoleJet.strength(level);
            if (jet > 0.01F && d < 5200.0) {
                // Prox is 1 within 300, falling to the 0.08 floor at 5200.
                float prox = (float) Mth.clamp(1.0 - (d - 300.0) / 4900.0, 0.08, 1.0);
                boolean inCone = HoleJet.zone(cam) > 0;
                mix.grade((inCone ? 0.25F : 0.40F) * jet * prox, (inCone ? 0.70F : 0.50F) * jet * prox, 0x9CC0FF);
                if (inCone) {
                    mix.rumble(0.25F * jet);
                }
            }
            double since = t - jetStart;
            if (since >= 0.0 && since < 80.0 && d < 5200.0) {
                float prox = (float) Mth.clamp(1.0 - (d - 300.0) / 4900.0, 0.08, 1.0);
                // The burst is a triangle peaking 40 ticks after the start and ending at 80,
                // matching the burst that jet() fires at 40 ticks.
                float burst = since < 40.0 ? (float) (since / 40.0) : (float) (1.0 - (since - 40.0) / 40.0);
                mix.grade(0.45F * burst * prox, 0.30F * burst * prox, 0xFFDC96);
                mix.rumble((since < 40.0 ? 0.35F : 1.10F) * burst * prox);
            }
            // A short wash in the lens's color after a lens is seen.
            double lensAge = t - lensAt;
            // The lensSeen >= 0 check also keeps ALL.get(-1) from running.
            if (lensSeen >= 0 && lensAge >= 0.0 && lensAge < 80.0) {
                mix.grade(0.15F, 0.55F * (float) (1.0 - lensAge / 80.0),
                        HoleLens.ALL.get(lensSeen).color());
            }
        });
    }

    static void state(AnomalyStatePayload p) {
        feed = p.feed();
        flags = p.flags();
    }

    public static float feed() {
        return feed;
    }

    static boolean hasMass() {
        return (flags & 1) != 0;
    }

    static boolean hasSpark() {
        return (flags & 2) != 0;
    }

    static boolean hasMatter() {
        return (flags & 8) != 0;
    }

    public static boolean ballast() {
        return (flags & 4) != 0;
    }

    /**
     * The flare curve: the brighter of the feed pulse, the jet pulse and the
     * jet's steady flicker.
     */
    public static float flare(double t) {
        double born = t - fedAt;
        // The feed pulse decays quadratically over 40 ticks. Example: 20 ticks in gives 0.25.
        float fed = born < 0.0 || born > 40.0 ? 0.0F : (float) Math.pow(1.0 - born / 40.0, 2.0);
        double jb = t - jetStart;
        float jt = jb < 0.0 || jb > 100.0 ? 0.0F
                : jb < 40.0 ? (float) (jb / 40.0) : (float) (1.0 - (jb - 40.0) / 60.0);
        // The flicker swings between 0.34 and 0.50 of jetPower, and jetPower is 0 when there is no
        // jet.
        return Math.max(fed, Math.max(jt, jetPower * (float) (0.42 + 0.08 * Math.sin(t * 0.31))));
    }

    static int jetTicks() {
        return jetTicks;
    }

    // ---- dive readers -------------------------------------------------------

    public static boolean diving() {
        return diveStart != NEVER;
    }

    public static long diveStart() {
        return diveStart;
    }

    public static long diveSeed() {
        return diveSeed;
    }

    public static Vec3 diveForward() {
        return diveForward;
    }

    public static boolean caught(int slot) {
        return (diveCaught & (1 << slot)) != 0;
    }

    public static long caughtAt(int slot) {
        return CAUGHT_AT[slot];
    }

    public static int caughtCount() {
        return Integer.bitCount(diveCaught);
    }

    /** 0..1 hold progress for a crate. */
    public static float aimHold(int slot) {
        // 14 matches the hold that dive() needs before it sends a catch.
        return Mth.clamp(AIM[slot] / 14.0F, 0.0F, 1.0F);
    }

    public static long diveOutAt() {
        return diveOutAt;
    }

    /** The thrown-from-the-field beat is still playing. */
    public static boolean thrown(long now) {
        return now - diveOutAt < 60L || now - rodeAt < 60L;
    }

    /** The lens card's envelope, 0..1. */
    public static float lensOpen(double t) {
        double age = t - lensAt;
        if (lensSeen < 0 || age < 0.0 || age >= LENS_SHOW) {
            return 0.0F;
        }
        // The card fades in over 14 ticks and out over the last 24. Example: age 160 gives 10/24 ≈
        // 0.42.
        return (float) (Mth.clamp(age / 14.0, 0.0, 1.0) * Mth.clamp((LENS_SHOW - age) / 24.0, 0.0, 1.0));
    }

    // ---- surf readers -------------------------------------------------------

    public static int surfNext() {
        return surfNext;
    }

    static long surfStart() {
        return surfStart;
    }

    static long surfDoneAt() {
        return surfDoneAt;
    }

    static long surfFailAt() {
        return surfFailAt;
    }

    public static int surfTime() {
        return surfTime;
    }

    public static int surfMedal() {
        return surfMedal;
    }

    public static boolean surfRecord() {
        return surfRecord;
    }

    private static long surfStart = NEVER;

    // ---- lens readers (HUD aim bar) ----------------------------------------

    public static boolean lensSeen(HoleLens.Focus f) {
        return ClientProgress.get().has(HoleLens.key(f));
    }

    /** 0..1 aim hold while standing in a lens zone. */
    static float lensHold() {
        // 40 matches the hold that lens() needs before it reports.
        return Mth.clamp(lensTicks / 40.0F, 0.0F, 1.0F);
    }

    public static int lensFocus() {
        return lensFocus;
    }

    public static int lensFlash() {
        return lensSeen;
    }

    public static long lensAt() {
        return lensAt;
    }

    /** The approach-arc readers. */
    static boolean arc() {
        return arc;
    }

    static double arcNearest() {
        return arcNearest;
    }

    static double arcSpeed() {
        return arcSpeed;
    }

    static double arcTurn() {
        return arcTurn;
    }

    static long rodeAt() {
        return rodeAt;
    }

    // ---- ghost reads (renderer) ---------------------------------------------

    /** The trail slot {@code ago} frames back (0 = just left), clamped to history. */
    private static int back(int ago) {
        // Adding 2*TRAIL keeps the left operand non-negative, since Java's % can return negatives.
        // `ago` is clamped to trailFilled-1, so only written slots are read. Example: head 3, ago
        // 10, full trail gives (3-10+200)%100 = 93.
        return (trailHead - Math.min(Math.max(0, trailFilled - 1), ago) + 2 * TRAIL) % TRAIL;
    }

    public static float ghost() {
        return ghost;
    }

    /** Falls back to the current line while the trail is empty. */
    public static Vec3 ghostNose(int ago) {
        Vec3 v = trailFilled == 0 ? null : TRAIL_NOSE[back(ago)];
        return v == null ? ghostAlong : v;
    }

    public static Vec3 ghostUp(int ago) {
        Vec3 v = trailFilled == 0 ? null : TRAIL_UP[back(ago)];
        return v == null ? new Vec3(0.0, 1.0, 0.0) : v;
    }

    public static float ghostThrust(int ago) {
        return trailFilled == 0 ? 0.0F : TRAIL_THRUST[back(ago)];
    }

    public static Vec3 ghostAlong() {
        return ghostAlong;
    }

    /**
     * The jet latches, the send throttles, diveSeed, AIM and the ghost trail are left as they are.
     */
    static void reset() {
        feed = 0.0F;
        flags = 0;
        fedAt = NEVER;
        diveStart = NEVER;
        diveCaught = 0;
        diveOutAt = NEVER;
        surfNext = 0;
        surfDoneAt = NEVER;
        surfFailAt = NEVER;
        lensTicks = 0;
        lensFocus = -1;
        lensAt = NEVER;
        lensSeen = -1;
        rodeAt = NEVER;
        arc = false;
        inWell = false;
        ghost = 0.0F;
        ghostTold = false;
    }

    // ---- per-tick: dive screen run, lens aim, arc, well, jet, ghost ---------

    static void tick(ClientLevel level, LocalPlayer self, @Nullable ShipEntity ship, Vec3 pos,
                     Vec3 craftPos, double dist, long now) {
        boolean piloting = ship != null && ship.pilot() == self;
        // dive() runs first, so a dive it ends this tick already reads as over in ghost().
        if (diving()) {
            dive(self, piloting, now);
        }
        lens(self, piloting, pos, dist, now);
        arc(ship, piloting, dist);
        well(dist);
        jet(level, craftPos, dist, now);
        ghost(self, ship, craftPos, dist);
    }

    /**
     * The ghost fades in around the 27.5 distance mark (never while diving) and
     * records the current heading every tick while it is visible.
     */
    private static void ghost(LocalPlayer self, @Nullable ShipEntity ship, Vec3 pos, double dist) {
        // The target is 1 at distance 27.5 and falls to 0 at 20.5 and 34.5. Example: distance 31
        // gives 0.5. The ghost then eases 15% of the gap per tick.
        float target = diving() ? 0.0F
                : (float) Mth.clamp(1.0 - Math.abs(dist - 27.5) / 7.0, 0.0, 1.0);
        ghost += (target - ghost) * 0.15F;
        // Exponential easing never reaches zero on its own, so it snaps to zero below 0.02.
        if (target <= 0.0F && ghost < 0.02F) {
            ghost = 0.0F;
            // The history is cleared once the ghost has faded out.
            trailFilled = 0;
            return;
        }
        // While in a ship, its yaw/pitch give the heading rather than the camera's.
        float yaw = ship != null ? ship.getYRot() : self.getYRot();
        float pitch = ship != null ? ship.getXRot() : self.getXRot();
        // The head advances before the write, so it always names the newest sample and back(0)
        // returns it.
        trailHead = (trailHead + 1) % TRAIL;
        TRAIL_NOSE[trailHead] = Vec3.directionFromRotation(pitch, yaw);
        TRAIL_UP[trailHead] = Vec3.directionFromRotation(pitch - 90.0F, yaw);
        TRAIL_THRUST[trailHead] = ship == null ? 0.0F : (float) Mth.clamp(
                ship.getDeltaMovement().length() / Math.max(0.01, ship.form().space().boostPerTick()), 0.0, 1.0);
        trailFilled = Math.min(TRAIL, trailFilled + 1);
        // The camera's heading, projected flat onto the plane tangent to the well.
        Vec3 up = pos.subtract(PlanetNine.CENTER).normalize();
        Vec3 look = self.getViewVector(1.0F);
        Vec3 flat = look.subtract(up.scale(look.dot(up)));
        // A flat length under 0.2 means the camera looks almost along the radial, so a heading
        // around the axis is used instead.
        if (flat.lengthSqr() < 0.04) {
            flat = PlanetNine.AXIS.cross(up);
        }
        // The line blends toward the new heading instead of snapping to it.
        Vec3 next = ghostAlong.scale(0.8).add(flat.normalize().scale(0.2));
        // The blend is 80% old and 20% new. If the two nearly cancel, the fresh flat heading is
        // taken.
        ghostAlong = next.lengthSqr() < 1.0E-4 ? flat.normalize() : next.normalize();
        // The toast shows once, until reset() clears ghostTold.
        if (!ghostTold && ghost > 0.7F) {
            ghostTold = true;
            AnomalyHud.toast(caps(Component.translatable(KEY + "toast.ghost")),
                    Component.translatable(KEY + "toast.ghost_line"), 0xFFD8C8FF);
            AnomalySounds.lens();
        }
    }

    private static void dive(LocalPlayer self, boolean piloting, long now) {
        double t = now - diveStart;
        // The 800-tick cap ends the dive locally even if no DIVE_OUT cue arrives.
        if (t > 800.0 || !self.isAlive()) {
            // Past the dive's length or dead: the dive ends here.
            diveStart = NEVER;
            return;
        }
        // Screen effect whose cycle tightens from 44 to 14 ticks over the dive.
        float[] s = AnomalyEffects.screen();
        double ramp = Mth.clamp(t / 600.0, 0.0, 1.0);
        // Example: at t=300 the ramp is 0.5, which gives a 29-tick period.
        double period = Mth.lerp(ramp, 44.0, 14.0);
        s[0] = 0.45F;
        s[1] = (float) ((t % period) / period);
        if (!piloting) {
            // Only the pilot can catch crates.
            return;
        }
        Vec3 look = self.getViewVector(1.0F);
        double cone = Math.cos(HoleDive.AIM);
        for (int i = 0; i < 6; i++) {
            if (caught(i)) {
                AIM[i] = 0;
                continue;
            }
            boolean on = HoleDive.crate(diveSeed, i, t, diveForward).dot(look) > cone;
            // Aim gains 1 per tick on target and loses 2 off it, so glancing away drains the hold
            // twice as fast as it builds.
            AIM[i] = on ? AIM[i] + 1 : Math.max(0, AIM[i] - 2);
            // Held long enough: ask the server for the catch, at most every 6 ticks.
            if (on && AIM[i] >= 14 && (now - aimSentAt >= 6L || now < aimSentAt)) {
                aimSentAt = now;
                Services.NETWORK.sendToServer(new AnomalyActionPayload(AnomalyActionPayload.Kind.DIVE_CATCH,
                        Anomaly.PLANET_NINE.id(), i));
            }
        }
    }

    private static void lens(LocalPlayer self, boolean piloting, Vec3 pos, double dist, long now) {
        int found = -1;
        // The first unseen lens whose zone holds the position wins.
        if (piloting && dist >= 260.0 && dist <= 700.0) {
            for (int i = 0; i < HoleLens.ALL.size(); i++) {
                HoleLens.Focus f = HoleLens.ALL.get(i);
                if (!lensSeen(f) && f.holds(pos)) {
                    found = i;
                    break;
                }
            }
        }
        // Switching to another lens, or to none, restarts the hold.
        if (found != lensFocus) {
            lensFocus = found;
            lensTicks = 0;
        }
        if (found < 0) {
            return;
        }
        boolean aimed = PlanetNine.CENTER.subtract(self.getEyePosition()).normalize()
                .dot(self.getViewVector(1.0F)) > Math.cos(HoleLens.AIM);
        lensTicks = aimed ? lensTicks + 1 : Math.max(0, lensTicks - 2);
        // Looking at the center for 40 ticks reports the lens, at most every 40 ticks.
        if (lensTicks >= 40 && (now - lensSentAt >= 40L || now < lensSentAt)) {
            lensSentAt = now;
            Services.NETWORK.sendToServer(new AnomalyActionPayload(AnomalyActionPayload.Kind.LENS,
                    Anomaly.PLANET_NINE.id(), found));
        }
    }

    private static void arc(@Nullable ShipEntity ship, boolean piloting, double dist) {
        // Here `piloting` implies that ship is non-null, which the dereference below relies on.
        if (!piloting || dist > 600.0) {
            arc = false;
            return;
        }
        Vec3 v = ship.getDeltaMovement();
        double speed = v.length();
        // Below 0.5 per tick the heading is too noisy, so the arc state is held unchanged for that
        // tick.
        if (speed < 0.5) {
            return;
        }
        Vec3 heading = v.scale(1.0 / speed);
        if (!arc) {
            arc = true;
            arcEntry = heading;
            arcNearest = dist;
            arcSpeed = speed;
            arcTurn = 0.0;
            return;
        }
        // The speed is recorded at the point of closest approach, not at the latest tick.
        if (dist < arcNearest) {
            arcNearest = dist;
            arcSpeed = speed;
        }
        if (arcEntry != null) {
            // The clamp keeps acos defined when rounding pushes the dot just past ±1. The result
            // is the angle from the entry heading, 0..180 degrees, not a running total.
            arcTurn = Math.toDegrees(Math.acos(Mth.clamp(arcEntry.dot(heading), -1.0, 1.0)));
        }
    }

    private static void well(double dist) {
        double tax = AnomalyEffects.worldSeconds() - AnomalyEffects.shipSeconds();
        // Hysteresis: entering needs under 70 and leaving needs over 130. The debt is latched only
        // on entry.
        if (dist < 70.0) {
            if (!inWell) {
                inWell = true;
                wellDebt = tax;
            }
            return;
        }
        if (inWell && dist > 130.0) {
            inWell = false;
        }
    }

    private static void jet(ClientLevel level, Vec3 pos, double dist, long now) {
        Long start = HoleJet.start(level);
        if (start == null) {
            jetTicks = 0;
            jetPower = 0.0F;
            return;
        }
        jetPower = HoleJet.strength(level);
        // The floor of 0.25 is reached at distance 4300.
        float prox = (float) Mth.clamp(1.0 - (dist - 300.0) / 4000.0, 0.25, 1.0);
        // `start` is a boxed Long, but `jetSeen` is primitive, so this unboxes and compares values
        // rather than references.
        if (start != jetSeen) {
            jetSeen = start;
            jetStart = start;
            // A client that joins more than 40 ticks after the start skips the charge sound.
            if (now - start < 40L) {
                AnomalySounds.jetCharge(prox);
            }
        }
        // The burst fires once per jet start. `jetBurst` is latched even when the burst is too old
        // to play.
        if (start != jetBurst && now - start >= 40L) {
            // The burst lands 40 ticks after the start; stale bursts stay quiet.
            jetBurst = start;
            if (now - start < 80L) {
                AnomalyEffects.flash(prox, 0xFFDCE8FF);
                AnomalySounds.jet(prox);
                FlightFx.jolt(0.7F * prox);
            }
        }
        // It counts only while the jet is strong enough and the craft is inside its zone.
        boolean live = HoleJet.strength(level) > 0.2F && HoleJet.zone(pos) > 0;
        jetTicks = live ? jetTicks + 1 : Math.max(0, jetTicks - 2);
        // Particles carried along the jet's current while inside it.
        if (live) {
            AnomalyParticles.jet(level, pos, HoleJet.current(pos));
        }
    }

    // ---- cue dispatch ---------------------------------------------------------

    static boolean cue(AnomalyCuePayload p, ClientLevel level, LocalPlayer self,
                       @Nullable ShipEntity ship, boolean mine) {
        long now = level.getGameTime();
        Vec3 at = new Vec3(p.x(), p.y(), p.z());
        switch (p.kind()) {
            case FEED -> {
                fedAt = now;
                feed = p.value();
                AnomalySounds.fed(at, p.value());
                // Only flash the screen when the player is near the planet.
                if (self.position().distanceTo(PlanetNine.CENTER) < 400.0) {
                    AnomalyEffects.flash(0.35F, 0xFFFFC878);
                }
                // The toast shows only for the feeder's own, non-empty stack. vx carries the
                // amount and vy the new percentage.
                if (mine && !p.stack().isEmpty()) {
                    int nowPct = Math.round(p.vy());
                    AnomalyHud.toast(caps(Component.translatable(KEY + "toast.fed")),
                            nowPct > 0
                                    ? Component.translatable(KEY + "toast.fed_more", p.stack().getHoverName(),
                                    Math.round(p.vx()), nowPct)
                                    : Component.translatable(KEY + "toast.fed_line", p.stack().getHoverName(),
                                    Math.round(p.vx())),
                            0xFFFFD27A);
                }
            }
            case JET_RIDE -> {
                // The pilot gets the server's kick vector applied.
                rodeAt = now;
                jetTicks = 0;
                arc = false;
                AnomalyEffects.flash(1.0F, 0xFFE8F0FF);
                AnomalySounds.diveOut();
                FlightFx.jolt(0.9F);
                if (ship != null && ship.pilot() == self) {
                    AnomalyFlight.kick(new Vec3(p.vx(), p.vy(), p.vz()));
                }
                AnomalyHud.toast(caps(Component.translatable(KEY + "toast.jet_ride")),
                        Component.translatable(KEY + "toast.jet_ride_line", Math.round(p.value() / 1000.0F)),
                        0xFFB8D4FF);
            }
            case STEP -> {
                int done = Math.round(p.value());
                int of = Math.round(p.vx());
                // vy above 0.5 flags that every step is done. Otherwise vz indexes the deed, and
                // an out-of-range index yields an empty line.
                if (p.vy() > 0.5F) {
                    AnomalyHud.toast(caps(Component.translatable(KEY + "toast.steps_all")),
                            Component.translatable(KEY + "toast.steps_all_line"), 0xFFFFE07A);
                    AnomalyEffects.flash(0.4F, 0xFFFFE07A);
                } else {
                    int dex = Math.round(p.vz());
                    List<String> deeds = Anomaly.PLANET_NINE.deeds();
                    Component deed = dex >= 0 && dex < deeds.size()
                            ? Component.translatable(Anomaly.PLANET_NINE.text("deed." + deeds.get(dex)))
                            : Component.empty();
                    AnomalyHud.toast(caps(Component.translatable(KEY + "toast.step", done, of)),
                            Component.translatable(KEY + "toast.step_line", deed), 0xFFC49AFF);
                }
                AnomalySounds.codex(true);
            }
            case DIVE_IN -> {
                // The server sends the low 20 bits of its start tick; rebuild it
                // against our clock, stepping back one wrap if it lands ahead.
                long start = (now & ~0xFFFFFL) | (long) p.vx();
                // The 40-tick allowance lets a start that is slightly ahead of the local clock
                // stand without being pushed back a full wrap.
                if (start > now + 40L) {
                    start -= 1L << 20;
                }
                diveStart = start;
                diveSeed = (long) p.value();
                diveForward = HoleDive.forward(p.vy(), p.vz());
                diveCaught = 0;
                arc = false;
                Arrays.fill(AIM, 0);
                Arrays.fill(CAUGHT_AT, NEVER);
                AnomalyEffects.flash(1.0F, 0xFF140A28);
                AnomalySounds.diveIn();
                FlightFx.jolt(0.8F);
            }
            case DIVE_CATCH -> {
                int slot = Math.round(p.value());
                // The range guard keeps the bit shift and the array write inside six slots. The
                // count passed on includes this crate.
                if (slot >= 0 && slot < 6) {
                    diveCaught |= 1 << slot;
                    CAUGHT_AT[slot] = now;
                    AnomalySounds.crate(caughtCount());
                }
            }
            case DIVE_OUT -> {
                diveStart = NEVER;
                diveOutAt = now;
                arc = false;
                int loot = Math.round(p.value());
                diveLoot = loot;
                AnomalyEffects.flash(1.0F, 0xFFFFFFFF);
                AnomalySounds.diveOut();
                FlightFx.jolt(1.0F);
                if (ship != null && ship.pilot() == self) {
                    AnomalyFlight.kick(new Vec3(p.vx(), p.vy(), p.vz()));
                }
                AnomalyHud.toast(caps(Component.translatable(KEY + "toast.dive_out")),
                        Component.translatable(KEY + "toast.dive_out_line", loot, 6),
                        0xFFE8DCFF);
            }
            case LENS -> {
                int focus = Math.round(p.value());
                if (focus >= 0 && focus < HoleLens.ALL.size()) {
                    HoleLens.Focus f = HoleLens.ALL.get(focus);
                    // Zeroing lensTicks stops the repeated LENS requests.
                    lensSeen = focus;
                    lensAt = now;
                    lensTicks = 0;
                    // OR-ing in 0xFF000000 makes the lens color fully opaque.
                    AnomalyEffects.flash(0.5F, 0xFF000000 | f.color());
                    AnomalyHud.toast(caps(Component.translatable(KEY + "toast.lens",
                            Component.translatable(KEY + "lens." + f.id()))),
                            Component.translatable(KEY + "lens." + f.id() + ".seen"),
                            0xFF000000 | f.color());
                    AnomalySounds.lens();
                }
            }
            case WELL -> {
                // One toast: paid, next, or the plain line.
                int tax = Math.round(p.vx());
                int eighths = Math.round(p.vy());
                Component line = tax > 0
                        ? Component.translatable(KEY + "toast.well_paid", decimal(p.value()), tax)
                        : eighths > 0
                        ? Component.translatable(KEY + "toast.well_next", decimal(p.value()), eighths)
                        : Component.translatable(KEY + "toast.well_line", decimal(p.value()));
                AnomalyHud.toast(caps(Component.translatable(KEY + "toast.well")), line, 0xFF7AE8F0);
                if (tax > 0) {
                    AnomalySounds.codex(true);
                }
            }
            case SURF -> {
                surfNext = 0;
                surfDoneAt = now;
                surfTime = Math.round(p.value());
                surfMedal = Math.round(p.vx());
                surfRecord = p.vy() > 0.5F;
                AnomalyParticles.burst(level, at, 0xFFFFE07A, 40, 1.4F);
                AnomalySounds.gate(true, 10);
                // Any medal under 2, including 0, reads as bronze.
                String tier = surfMedal >= 3 ? "gold" : surfMedal == 2 ? "silver" : "bronze";
                AnomalyHud.toast(caps(Component.translatable(KEY + "toast.surf",
                        Component.translatable(KEY + "surf." + tier))),
                        Component.translatable(surfRecord ? KEY + "toast.surf_record" : KEY + "toast.surf_line",
                                seconds(surfTime)),
                        surfMedal >= 3 ? 0xFFFFE07A : surfMedal == 2 ? 0xFFD8E4F0 : 0xFFE0A070);
            }
            case GATE -> {
                int i = Math.round(p.value());
                // A negative index means the run failed. Otherwise surfNext becomes i+1, so
                // passing gate 0 sets it to 1 and 0 keeps meaning "not racing".
                if (i < 0) {
                    surfNext = 0;
                    surfFailAt = now;
                    AnomalySounds.gate(false, 0);
                } else {
                    if (i == 0) {
                        surfStart = now;
                    }
                    surfNext = i + 1;
                    AnomalySounds.gate(true, i);
                    AnomalyParticles.burst(level, at, 0xFF8CF0FF, 18, 0.9F);
                }
            }
            // false tells the caller this kind is not handled here.
            default -> {
                return false;
            }
        }
        return true;
    }

    /** 250 → "12.5" */
    static String seconds(int ticks) {
        return decimal(ticks / 20.0);
    }

    static String decimal(double v) {
        // Formatting with ROOT always yields a '.', which is then swapped for the translated
        // decimal mark.
        return String.format(Locale.ROOT, "%.1f", v)
                .replace(".", Component.translatable(KEY + "hud.decimal").getString());
    }

    private static Component caps(Component in) {
        // Casing with ROOT avoids locale-specific letter mapping. The result is a plain literal,
        // so any styling on the input is dropped.
        return Component.literal(in.getString().toUpperCase(Locale.ROOT));
    }
}

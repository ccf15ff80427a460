/*
 * Turns numbered star cues from the server into client effects and keeps the small static state
 * that the HUD reads back through the accessor methods. receive dispatches on the cue kind: it
 * posts toasts through CometClient, plays UI sounds, raises the flash and, for the pilot, hands
 * boosts to DeepFlight. tick runs once per ship and acts only for the ship the local player rides
 * in a star-place level. It fades the flash, forwards the jettison key as a Penrose request, then
 * hands off to crab, cygnus or the inline Helix stream. cygnus also keeps the slingshot record and
 * sweeps the caught-spark map that receive fills.
 */
package me.welbevik.unbound.client.space.stellar;

import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.flight.fx.FlightFx;
import me.welbevik.unbound.client.space.comet.CometClient;
import me.welbevik.unbound.network.AnomalyActionPayload;
import me.welbevik.unbound.network.StarCuePayload;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.stellar.CygnusWork;
import me.welbevik.unbound.space.stellar.DeepBodies;
import me.welbevik.unbound.space.stellar.StarPlace;
import me.welbevik.unbound.space.stellar.StarPlaces;

import net.minecraft.client.Minecraft;
import net.minecraft.sounds.SoundEvents;

import org.jspecify.annotations.Nullable;

/**
 * Client side of the deep-sky places: reacts to the server's star cues, keeps the state the
 * HUD and the flash read, and spawns the local particles and sounds around the ship.
 */
public final class DeepClient {
    /**
     * Static-only holder; all state lives in the fields below and is shared between receive, tick
     * and the read-outs.
     */
    private DeepClient() {}

    /**
     * Set together with gain by kind 4 cues and read only through given() and gain().
     */
    private static float given;
    private static float gain;
    /**
     * Wall-clock milliseconds of the latest beam hit, taken from Util.getMillis. The negative
     * start value makes sinceBeam report 99.
     */
    private static long beamAt = -1L;
    /** Pulsar phase seen on the previous tick. */
    private static double lastPhase = -1.0;
    /**
     * Only the low two bits of the kind 7 cue's first value are kept: bit 0 backs spark() and bit
     * 1 backs mass().
     */
    private static int flags;
    /**
     * Rounded second value of the kind 7 cue.
     */
    private static int plasma;
    /** Caught sparks, keys {@code flare*8+primary}, values the game time caught, expired on a slow sweep. */
    private static final java.util.Map<Long, Long> CAUGHT = new java.util.HashMap<>();
    /** The slingshot pass in progress: entry direction, nearest distance and the speed there. */
    private static boolean slinging;
    /**
     * Unit vector of the velocity when the pass began; sling() measures the deflection against it.
     */
    private static net.minecraft.world.phys.Vec3 slingEntry = net.minecraft.world.phys.Vec3.ZERO;
    /**
     * Smallest centre distance seen during the pass. slingSpeed is the speed on that same tick,
     * and both update only when the distance falls.
     */
    private static double slingNearest;
    private static double slingSpeed;
    /**
     * Counts up one per Cygnus tick inside the jet zone and down two outside, never below zero; a
     * kind 11 cue resets it.
     */
    private static int jetTicks;
    /**
     * Flash strength, faded each tick by tick; flash(float, int) lets only an equal or stronger
     * value replace it.
     */
    private static float flash;
    /**
     * ARGB colour of the last flash that met or beat the strength fading at the time.
     */
    private static int flashColor = -1;

    // ---------------------------------------------------------------- payloads ----

    public static void receive(StarCuePayload p) {
        // The cue's kind picks the reaction. first() and second() are floats whose meaning depends
        // on the kind, and unknown kinds do nothing.
        Minecraft mc = Minecraft.getInstance();
        switch (p.kind()) {
            case 4 -> {
                given = p.first();
                gain = p.second();
            }
            // Kind 6 reports progress: both floats are rounded to ints, giving the number of steps
            // done and the deed index.
            case 6 -> step(Math.round(p.first()), Math.round(p.second()));
            case 7 -> {
                // The cast truncates before the mask, so 3.7 gives 3 and 6 gives 2.
                flags = (int) p.first() & 3;
                plasma = Math.round(p.second());
            }
            case 8 -> {
                // The ship is found only when the local player is riding one. Without it the boost
                // and burst are skipped, but the toast and sounds still play.
                ShipEntity s = mc.player != null && mc.player.getVehicle() instanceof ShipEntity v
                    ? v : null;
                if (s != null) {
                    // Boost along the current motion, or the look direction when nearly still.
                    net.minecraft.world.phys.Vec3 v =
                        s.getDeltaMovement().lengthSqr() > 1.0E-4
                            ? s.getDeltaMovement().normalize()
                            : s.getLookAngle();
                    // Only the pilot gets the boost, scaled by the cue's second value; any rider
                    // still sees the burst.
                    if (s.pilot() == mc.player) DeepFlight.boost(v.scale(p.second()));
                    burst(s, 0xFFE07A, 30);
                }
                // Clearing the pass here makes sling() return null until cygnus sees a new entry
                // inside 700 blocks.
                slinging = false;
                toast("cygnus.toast.sling", StellarHud.text("cygnus.toast.sling_line",
                    Math.round(p.first())), 0xFFFFE07A);
                play(ModSounds.of("act.cygnus.sling"), 0.6f, 1f);
                play(ModSounds.layer(SoundEvents.TRIDENT_RIPTIDE_3), 0.7f, 0.9f);
                play(ModSounds.layer(SoundEvents.BEACON_POWER_SELECT), 1.4f, 0.7f);
                FlightFx.jolt(0.2f);
            }
            case 9 -> {
                ShipEntity s = mc.player != null && mc.player.getVehicle() instanceof ShipEntity v
                    ? v : null;
                // The rounded first value is the depth that sizes the ember spiral and also fills
                // the toast.
                if (s != null) penrose(s, Math.round(p.first()));
                flash(0.3f, 0xFFFFD890);
                // A positive second value picks the alternate toast line; both lines get the depth
                // and this value as arguments.
                int back = Math.round(p.second());
                toast("cygnus.toast.penrose",
                    StellarHud.text(back > 0 ? "cygnus.toast.penrose_back"
                        : "cygnus.toast.penrose_line",
                        Math.round(p.first()), back),
                    0xFFFFD27A);
                play(ModSounds.of("act.cygnus.penrose"), 0.5f, 1f);
                play(ModSounds.layer(SoundEvents.BEACON_ACTIVATE), 0.6f, 1f);
                play(ModSounds.layer(SoundEvents.ILLUSIONER_MIRROR_MOVE), 0.6f, 0.8f);
            }
            case 10 -> {
                // Second values of 8 or more mark a large spark; the low three bits give the
                // primary index.
                boolean big = p.second() >= 8f;
                // Same key layout that caught() looks up. For first 1234 and second 10, the key is
                // 1234*8+2 = 9874, because the mask drops the large-spark bit.
                long key = (long) p.first() * 8 + (Math.round(p.second()) & 7);
                // The stored value is the game tick of the catch, or 0 without a level; the sweep
                // in cygnus ages entries by it.
                CAUGHT.put(key, mc.level == null ? 0L : mc.level.getGameTime());
                if (big) {
                    ShipEntity s = mc.player != null && mc.player.getVehicle() instanceof ShipEntity v
                        ? v : null;
                    if (s != null) burst(s, 0xE8DCFF, 24);
                    toast("cygnus.toast.spark", StellarHud.text("cygnus.toast.spark_line"), 0xFFE8DCFF);
                    play(ModSounds.of("act.cygnus.spark"), 1.8f, 1f);
                    play(ModSounds.layer(SoundEvents.EXPERIENCE_ORB_PICKUP), 0.7f, 0.6f);
                }
            }
            case 11 -> {
                // Restarts the jet counter that jetTicks() exposes.
                jetTicks = 0;
                flash(1f, 0xFFE8F0FF);
                ShipEntity s = mc.player != null && mc.player.getVehicle() instanceof ShipEntity v
                    ? v : null;
                if (s != null && s.pilot() == mc.player)
                    DeepFlight.boost(mc.player.getViewVector(1f).scale(p.second()));
                // A first value above 0.5 counts as true here, as it does for kind 12.
                toast("cygnus.toast.fling", StellarHud.text(p.first() > 0.5f
                    ? "cygnus.toast.fling_line" : "cygnus.toast.fling_spent"), 0xFFB8D4FF);
                play(ModSounds.of("act.cygnus.fling"), 0.7f, 0.8f);
                play(ModSounds.layer(SoundEvents.FIREWORK_ROCKET_LARGE_BLAST), 0.6f, 1f);
                FlightFx.jolt(0.9f);
            }
            case 12 -> {
                if (p.first() > 0.5f) {
                    flash(1f, 0xFF2A1450);
                    toast("cygnus.toast.dive", StellarHud.text("cygnus.toast.dive_line"), 0xFFC49AFF);
                    play(ModSounds.of("act.cygnus.dive"), 0.4f, 1f);
                    play(ModSounds.layer(SoundEvents.WARDEN_SONIC_BOOM), 0.5f, 0.7f);
                    play(ModSounds.layer(SoundEvents.BEACON_ACTIVATE), 0.5f, 1f);
                    FlightFx.jolt(1f);
                } else {
                    flash(0.6f, 0xFF6A40C0);
                    // A null detail gives a toast with only a title.
                    toast("cygnus.toast.swallowed", null, 0xFFB48CFF);
                    play(ModSounds.layer(SoundEvents.RESPAWN_ANCHOR_DEPLETE), 0.3f, 1f);
                }
            }
            default -> {}
        }
    }

    private static void step(int done, int deed) {
        // A negative deed index means every step is finished.
        if (deed < 0) {
            toast("cygnus.toast.all", StellarHud.text("cygnus.toast.all_line"), 0xFFFFE07A);
            flash(0.4f, 0xFFFFE07A);
        } else {
            // An index past the end of DEEDS falls back to an empty id instead of throwing.
            String id = deed < CygnusWork.DEEDS.size() ? CygnusWork.DEEDS.get(deed) : "";
            // The progress toast shows done out of CygnusWork.STEPS along with the deed's
            // translated name.
            CometClient.post(
                StellarHud.text("cygnus.toast.step", done, CygnusWork.STEPS),
                StellarHud.text("cygnus.name." + id), 0xFFC49AFF, 3600L);
        }
        // Both sounds play for every step, the final one included.
        play(ModSounds.of("act.star.step"), 1.2f, 0.9f);
        play(ModSounds.layer(SoundEvents.BEACON_POWER_SELECT), 1.6f, 0.6f);
    }

    private static void toast(String head, net.minecraft.network.chat.@Nullable Component detail,
                              int color) {
        // Every toast here shares one duration and translates its head key through
        // StellarHud.text.
        CometClient.post(StellarHud.text(head), detail, color, 3600L);
    }

    private static void play(net.minecraft.sounds.SoundEvent sound, float volume, float pitch) {
        // UI sound instances have no position, so they sound the same wherever the ship is.
        Minecraft.getInstance().getSoundManager()
            .play(net.minecraft.client.resources.sounds.SimpleSoundInstance.forUI(sound, volume, pitch));
    }

    /**
     * A weaker flash never overrides a stronger one that is still fading, while an equal one takes
     * the new colour. Example: with flash at 0.5, flash(0.3f, c) is ignored, but flash(0.6f, c)
     * replaces both strength and colour.
     */
    static void flash(float strength, int color) {
        if (strength >= flash) {
            flash = strength;
            flashColor = color;
        }
    }

    // ---------------------------------------------------------------- read-outs ----

    public static float flash() { return flash; }

    public static int flashColor() { return flashColor; }

    /**
     * Bits come from the kind 7 cue; mass() below reads bit 1.
     */
    public static boolean spark() { return (flags & 1) != 0; }

    public static boolean mass() { return (flags & 2) != 0; }

    public static int plasma() { return plasma; }

    public static int jetTicks() { return jetTicks; }

    /**
     * The slingshot pass in progress, or null when there is none:
     * {deflection from the entry direction in degrees, nearest distance, speed at the nearest point}.
     */
    public static double @Nullable [] sling(ShipEntity s) {
        // Outside a tracked pass there is nothing to report.
        if (!slinging) return null;
        net.minecraft.world.phys.Vec3 vel = s.getDeltaMovement();
        double v = vel.length();
        // Below speed 0.001 there is no usable direction, so the deflection reads 0. The dot
        // product is clamped because rounding can push it just past ±1, where acos gives NaN.
        // Example: entry (1,0,0) and velocity (0,0,2) give a dot of 0 and a deflection of 90
        // degrees.
        double angle = v < 1e-3 ? 0
            : Math.toDegrees(Math.acos(Math.max(-1, Math.min(1,
                slingEntry.dot(vel.scale(1.0 / v))))));
        return new double[] {angle, slingNearest, slingSpeed};
    }

    public static boolean caught(long flare, int primary) {
        // The flare index is reduced modulo 1048576 before forming the same flare*8+primary key
        // that receive stores. It therefore matches only cues whose first value carries that
        // reduced index.
        return CAUGHT.containsKey(Math.floorMod(flare, 1048576L) * 8 + primary);
    }

    private static void burst(ShipEntity s, int color, int count) {
        net.minecraft.world.level.Level level = s.level();
        net.minecraft.util.RandomSource rng = level.getRandom();
        // Particles start at the ship's mid-height.
        net.minecraft.world.phys.Vec3 c = s.position().add(0, s.getBbHeight() * 0.5, 0);
        // Quality.particles turns the requested count into the number actually spawned.
        int n = Quality.particles(count);
        for (int i = 0; i < n; i++) {
            // A random point in a unit cube, normalised and stretched to a length of 0.6 to 1.6,
            // sprays particles in all directions; one in three is a STARLET.
            net.minecraft.world.phys.Vec3 dir = new net.minecraft.world.phys.Vec3(
                rng.nextDouble() - 0.5, rng.nextDouble() - 0.5, rng.nextDouble() - 0.5)
                .normalize().scale(0.6 + rng.nextDouble());
            level.addParticle(new me.welbevik.unbound.creature.boss.BossParticle(
                rng.nextInt(3) == 0 ? me.welbevik.unbound.creature.boss.BossParticle.Kind.STARLET
                    : me.welbevik.unbound.creature.boss.BossParticle.Kind.SPARK,
                color, 0.6f + rng.nextFloat() * 0.6f),
                c.x, c.y, c.z, dir.x, dir.y, dir.z);
        }
    }

    /**
     * The Penrose burst: a spiral of embers from the ship toward the center, plus a stream of
     * sparks flying back out.
     */
    private static void penrose(ShipEntity s, int depth) {
        net.minecraft.world.level.Level level = s.level();
        StarPlace place = StarPlaces.at(level, s.position());
        // Without a place at the ship's position there is no centre to aim at, so nothing spawns.
        if (place == null) return;
        net.minecraft.util.RandomSource rng = level.getRandom();
        net.minecraft.world.phys.Vec3 c = s.position().add(0, s.getBbHeight() * 0.5, 0);
        // Vector from the ship's middle to the place centre; its direction orients both particle
        // sets.
        net.minecraft.world.phys.Vec3 toM = place.center().subtract(c);
        // Unit vector across both the disk axis and the line to the centre; together with the axis
        // it spans the spiral's cross-section.
        net.minecraft.world.phys.Vec3 perp =
            DeepBodies.DISK_AXIS.cross(toM).normalize();
        // Depth adds to a base of 12 particles, capped at 60 before quality scaling: depth 30 asks
        // for 42 and depth 100 for 60.
        int n = Quality.particles(Math.min(60, 12 + depth));
        for (int i = 0; i < n; i++) {
            double t = rng.nextDouble(); // 0 at the ship, 1 near the center
            // Two full turns over the length of the path, plus a little jitter.
            double ang = t * Math.PI * 4.0 + rng.nextDouble() * 0.4;
            // Each ember sits t*0.85 of the way to the centre, so none reach it. It lies on an
            // ellipse 14 wide across the perpendicular and 8 along the axis, which shrinks to
            // nothing as t nears 1.
            net.minecraft.world.phys.Vec3 p = c.add(toM.scale(t * 0.85))
                .add(perp.scale(Math.cos(ang) * (1 - t) * 14.0))
                .add(DeepBodies.DISK_AXIS.scale(Math.sin(ang) * (1 - t) * 8.0));
            // Every ember moves toward the centre at a speed of 0.8 to 1.8.
            net.minecraft.world.phys.Vec3 v = toM.normalize().scale(0.8 + rng.nextDouble());
            level.addParticle(new me.welbevik.unbound.creature.boss.BossParticle(
                me.welbevik.unbound.creature.boss.BossParticle.Kind.EMBER,
                rng.nextBoolean() ? 0xFFD27A : 0xFF9A3C,
                0.7f + rng.nextFloat() * 0.5f), p.x, p.y, p.z, v.x, v.y, v.z);
        }
        // And the stream back out.
        net.minecraft.world.phys.Vec3 out = toM.normalize().scale(-1);
        int m = Quality.particles(24);
        for (int i = 0; i < m; i++) {
            // Scaling out by a negative amount places these sparks 30 to 50 blocks toward the
            // centre, and their velocity along out carries them back past the ship.
            net.minecraft.world.phys.Vec3 p = c.add(out.scale(-30 - rng.nextDouble() * 20));
            net.minecraft.world.phys.Vec3 v = out.scale(1.6 + rng.nextDouble());
            level.addParticle(new me.welbevik.unbound.creature.boss.BossParticle(
                me.welbevik.unbound.creature.boss.BossParticle.Kind.SPARK,
                0xFFF0B0, 0.8f), p.x, p.y, p.z, v.x, v.y, v.z);
        }
    }

    // ---------------------------------------------------------------- read-outs ----

    /** First value of the last well cue. */
    public static float given() { return given; }

    /** Second value of the last well cue. */
    public static float gain() { return gain; }

    /** Seconds since the pulsar beam last hit the ship (99 if it never has). */
    public static float sinceBeam() {
        // Uses wall-clock time, so the count keeps rising while the game is paused.
        return beamAt < 0 ? 99f : (net.minecraft.util.Util.getMillis() - beamAt) / 1000f;
    }

    // ---------------------------------------------------------------- particles ----

    public static void tick(ShipEntity s) {
        // Called per ship. Everything is skipped unless the local player rides this ship in a
        // star-place level, so the flash fades only while that holds.
        Minecraft mc = Minecraft.getInstance();
        boolean mine = mc.player != null && mc.player.getVehicle() == s;
        if (!mine || !StarPlaces.is(s.level())) return;
        // From 1.0 the flash drops below 0.004 after about 77 ticks and is then set to zero.
        flash *= 0.93f;
        if (flash < 0.004f) flash = 0f;
        // Only the pilot, inside Cygnus, sends the Penrose request.
        while (me.welbevik.unbound.client.ModKeys.SHIP_JETTISON.consumeClick()) {
            if (s.pilot() == mc.player
                && StarPlaces.at(s.level(), s.position()) == StarPlaces.CYGNUS)
                Services.NETWORK.sendToServer(
                    new AnomalyActionPayload(AnomalyActionPayload.Kind.PENROSE,
                        StarPlaces.CYGNUS.id()));
        }
        net.minecraft.world.level.Level level = s.level();
        // Looked up again after the key loop; outside every place the presses are still drained,
        // but no particles spawn.
        StarPlace place = StarPlaces.at(level, s.position());
        if (place == null) return;
        net.minecraft.world.phys.Vec3 c = s.position().add(0, s.getBbHeight() * 0.5, 0);
        net.minecraft.world.phys.Vec3 center = place.center();
        net.minecraft.util.RandomSource rng = level.getRandom();
        // Game time drives both the pulsar phase and the flare schedule.
        long t = level.getGameTime();

        if (place == StarPlaces.CRAB) {
            crab(level, s, c, center, rng, t);
        } else if (place == StarPlaces.HELIX) {
            // Particles streaming outward past the ship, denser the closer it is to the center.
            double near = 1.0 - Math.min(1,
                (c.distanceTo(center) - 13.0) / 320.0);
            if (near > 0) {
                net.minecraft.world.phys.Vec3 up = c.subtract(center).normalize();
                int n = Quality.particles((int) Math.ceil(3 * near));
                for (int i = 0; i < n; i++) {
                    // Spawned 10 to 16 blocks back toward the centre in a loose box and sent
                    // outward at 0.9 to 1.5, so they stream past the ship.
                    net.minecraft.world.phys.Vec3 p = c.add(up.scale(-10 - rng.nextDouble() * 6))
                        .add((rng.nextDouble() - 0.5) * 14, (rng.nextDouble() - 0.5) * 10,
                            (rng.nextDouble() - 0.5) * 14);
                    net.minecraft.world.phys.Vec3 v = up.scale(0.9 + rng.nextDouble() * 0.6);
                    level.addParticle(new me.welbevik.unbound.creature.boss.BossParticle(
                        rng.nextInt(3) == 0
                            ? me.welbevik.unbound.creature.boss.BossParticle.Kind.SPARK
                            : me.welbevik.unbound.creature.boss.BossParticle.Kind.MOTE,
                        rng.nextBoolean() ? 0xE8FFFF : 0x70F0E0,
                        0.5f + rng.nextFloat() * 0.5f),
                        p.x, p.y, p.z, v.x, v.y, v.z);
                }
            }
        } else if (place == StarPlaces.CYGNUS) {
            cygnus(level, s, c, center, rng, t);
        }
    }

    /** The Crab: pulsar sweep sounds, beam-hit sparks, and motes close to the center. */
    private static void crab(net.minecraft.world.level.Level level, ShipEntity s,
                             net.minecraft.world.phys.Vec3 c, net.minecraft.world.phys.Vec3 center,
                             net.minecraft.util.RandomSource rng, long t) {
        net.minecraft.world.phys.Vec3 off = c.subtract(center);
        double r = off.length();
        // The ship's azimuth around the pulsar, measured in the plane of PULSAR_U and PULSAR_V.
        double sweep = Math.atan2(off.dot(DeepBodies.PULSAR_V),
            off.dot(DeepBodies.PULSAR_U));
        // The beams turn once every 160 game ticks; phase is that rotation in radians, from 0 to
        // just under 2π.
        double phase = 2 * Math.PI * Math.floorMod(t, 160) / 160.0;
        // A click each time one of the two beams sweeps past the ship's azimuth, quieter the
        // further the ship is from the pulsar's equator.
        if (lastPhase >= 0 && r < 1400.0) {
            // k = 1 tests the opposite beam, half a turn behind the first.
            for (int k = 0; k < 2; k++)
                if (crossed(lastPhase, phase, sweep - k * Math.PI)) {
                    // Loudness falls with the ship's latitude above the pulsar's equator, taken as
                    // the asin of the axis component over r, with r floored at 1. Latitude 0 gives
                    // 1, 20 degrees gives 0.5, and 34 degrees or more hits the 0.15 floor.
                    float near = (float) Math.max(0.15, 1.0
                        - Math.abs(Math.asin(Math.max(-1, Math.min(1,
                            off.dot(DeepBodies.PULSAR_AXIS) / Math.max(1, r))))) / Math.toRadians(40));
                    level.playLocalSound(c.x, c.y, c.z,
                        me.welbevik.unbound.registry.ModSounds.of("act.deepsky.pulsar"),
                        net.minecraft.sounds.SoundSource.AMBIENT, 0.5f * near, 1.9f, false);
                    level.playLocalSound(c.x, c.y, c.z,
                        me.welbevik.unbound.registry.ModSounds.layer(
                            net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_CHIME),
                        net.minecraft.sounds.SoundSource.AMBIENT, 0.35f * near, 1.6f, false);
                }
        }
        // Stored on every Crab tick whatever the distance, so the next tick compares against the
        // latest phase. The negative start value lets the check above skip the first tick, which
        // has no previous phase.
        lastPhase = phase;
        // A positive value means the beam is on the ship this tick.
        float hot = DeepBodies.beamHit(center, c, t, 1);
        if (hot > 0) {
            // The crack plays at most once per half second; the spray runs every tick of the hit.
            if (sinceBeam() > 0.5f)
                level.playLocalSound(c.x, c.y, c.z,
                    me.welbevik.unbound.registry.ModSounds.of("act.deepsky.pulsar.beam"),
                    net.minecraft.sounds.SoundSource.AMBIENT, 1.0f, 2.0f, false);
            // Set after the half-second check; recording it first would make sinceBeam read about
            // zero, and the crack would never play.
            beamAt = net.minecraft.util.Util.getMillis();
            // The spray starts 8 blocks back toward the pulsar and blows outward at a speed of 2
            // to 3.5.
            net.minecraft.world.phys.Vec3 d = off.normalize();
            int n = Quality.particles(14);
            for (int i = 0; i < n; i++) {
                net.minecraft.world.phys.Vec3 p = c.add((rng.nextDouble() - 0.5) * 16,
                    (rng.nextDouble() - 0.5) * 8, (rng.nextDouble() - 0.5) * 16)
                    .subtract(d.scale(8));
                net.minecraft.world.phys.Vec3 v = d.scale(2.0 + rng.nextDouble() * 1.5);
                level.addParticle(new me.welbevik.unbound.creature.boss.BossParticle(
                    me.welbevik.unbound.creature.boss.BossParticle.Kind.SPARK,
                    rng.nextBoolean() ? 0xFFFFFF : 0xA8D0FF,
                    0.6f + rng.nextFloat() * 0.5f), p.x, p.y, p.z, v.x, v.y, v.z);
            }
        }
        // Motes drifting outward near the center.
        if (r < 160.0) {
            // Within 160 blocks, two motes are requested per tick, each pushed radially out from
            // the centre at 0.6.
            int n = Quality.particles(2);
            for (int i = 0; i < n; i++) {
                net.minecraft.world.phys.Vec3 p = c.add((rng.nextDouble() - 0.5) * 18,
                    (rng.nextDouble() - 0.5) * 12, (rng.nextDouble() - 0.5) * 18);
                net.minecraft.world.phys.Vec3 v = p.subtract(center).normalize().scale(0.6);
                level.addParticle(new me.welbevik.unbound.creature.boss.BossParticle(
                    me.welbevik.unbound.creature.boss.BossParticle.Kind.MOTE, 0x8CB8FF, 0.6f),
                    p.x, p.y, p.z, v.x, v.y, v.z);
            }
        }
    }

    // ---- Cygnus: the slingshot pass, the flare sparks, the disk and the well ----

    private static void cygnus(net.minecraft.world.level.Level level, ShipEntity s,
                               net.minecraft.world.phys.Vec3 c, net.minecraft.world.phys.Vec3 center,
                               net.minecraft.util.RandomSource rng, long t) {
        net.minecraft.world.phys.Vec3 vel = s.getDeltaMovement();
        double v = vel.length();
        double r = c.distanceTo(center);
        // Track the slingshot pass: entry direction, closest approach and the speed there.
        if (!slinging && r < 700 && v > 0.5) {
            // A pass begins on the first tick inside 700 blocks at a speed above 0.5; a slower
            // ship inside that radius starts none until it speeds up.
            slinging = true;
            slingEntry = vel.scale(1.0 / v);
            slingNearest = r;
            slingSpeed = v;
        } else if (slinging) {
            // Nearest distance and its speed move together, and only when the ship gets closer.
            if (r < slingNearest) {
                slingNearest = r;
                slingSpeed = v;
            }
            // Leaving past 700 blocks ends the pass; a kind 8 cue can end it sooner.
            if (r > 700) slinging = false;
        }
        // Fills by one per tick in the zone and drains by two outside, so 10 ticks in followed by
        // 5 ticks out returns it to 0.
        jetTicks = CygnusWork.jetZone(center, c) > 0 ? jetTicks + 1
            : Math.max(0, jetTicks - 2);
        // Drop catches older than 1200 ticks.
        if (t % 200 == 0) CAUGHT.values().removeIf(n -> t - n > 1200);
        // The uncaught sparks of the live flares near the ship.
        if (r < 800) {
            // Walks every flare number from the first one still live to the newest; the check
            // below skips any flare more than 300 ticks past its start.
            for (long e = CygnusWork.firstLiveFlare(t); e <= CygnusWork.lastFlare(t); e++) {
                double since = t - CygnusWork.flareStart(e);
                if (since < 0 || since >= 300) continue;
                // Spark positions come from CygnusWork.spark for the flare, the index and the age,
                // so each path is computed from time rather than stored.
                for (int p = 0; p < CygnusWork.sparkCount(e); p++) {
                    // Sparks caught through kind 10 cues are not drawn.
                    if (caught(e, p)) continue;
                    net.minecraft.world.phys.Vec3 sp = CygnusWork.spark(center, e, p, since);
                    // 250000 is 500 squared, so only sparks within 500 blocks are drawn.
                    // nextInt(2) returns 0 or 1, so a quality count of 2 draws on every tick, 1 on
                    // about half the ticks and 0 never.
                    if (sp.distanceToSqr(c) < 250_000 && Quality.particles(2) > rng.nextInt(2)) {
                        level.addParticle(new me.welbevik.unbound.creature.boss.BossParticle(
                            me.welbevik.unbound.creature.boss.BossParticle.Kind.STARLET,
                            rng.nextBoolean() ? 0xF0E8FF : 0xC8A8FF,
                            0.9f + rng.nextFloat() * 0.4f), sp.x, sp.y, sp.z, 0, 0, 0);
                    }
                }
                // Fires only on the flare's start tick. The volume is 1 - r/800 with a floor of
                // 0.2, so it is 0.5 at 400 blocks.
                if (since < 6 && t - CygnusWork.flareStart(e) == 0)
                    level.playLocalSound(c.x, c.y, c.z,
                        me.welbevik.unbound.registry.ModSounds.layer(
                            net.minecraft.sounds.SoundEvents.FIREWORK_ROCKET_LARGE_BLAST_FAR),
                        net.minecraft.sounds.SoundSource.AMBIENT,
                        Math.max(0.2f, 1f - (float) r / 800f), 0.5f, false);
            }
        }
        // The hot disk: embers and sparks streaming along its rotation.
        float heat = DeepBodies.diskHeat(center, c);
        // Below 0.05 heat nothing spawns.
        if (heat > 0.05f) {
            // The disk axis crossed with the ship's offset gives the tangent of the disk's
            // rotation at the ship.
            net.minecraft.world.phys.Vec3 out = DeepBodies.DISK_AXIS
                .cross(c.subtract(center)).normalize();
            // ceil(4*heat): heat 0.3 asks for 2 particles and heat 1 for 4.
            int n = Quality.particles((int) Math.ceil(4 * heat));
            for (int i = 0; i < n; i++) {
                // Spawned 12 blocks behind the ship along the tangent and sent forward at 1.2 to
                // 2.2.
                net.minecraft.world.phys.Vec3 p = c.add((rng.nextDouble() - 0.5) * 20,
                    (rng.nextDouble() - 0.5) * 6, (rng.nextDouble() - 0.5) * 20)
                    .subtract(out.scale(12));
                net.minecraft.world.phys.Vec3 vv = out.scale(1.2 + rng.nextDouble());
                level.addParticle(new me.welbevik.unbound.creature.boss.BossParticle(
                    rng.nextInt(4) == 0
                        ? me.welbevik.unbound.creature.boss.BossParticle.Kind.SPARK
                        : me.welbevik.unbound.creature.boss.BossParticle.Kind.EMBER,
                    rng.nextBoolean() ? 0xFFC060 : 0xFF7A30,
                    0.6f + rng.nextFloat() * 0.5f),
                    p.x, p.y, p.z, vv.x, vv.y, vv.z);
            }
        }
        // The well: starlets falling toward the center, faster with more gain, and a beat
        // that quickens as the gain rises.
        double pull = DeepBodies.wellGain(center, c);
        if (pull > 0) {
            int k = Quality.particles(3);
            net.minecraft.world.phys.Vec3 in = center.subtract(c).normalize();
            for (int i = 0; i < k; i++) {
                // Starlets start 14 blocks beyond the ship, away from the centre, and fall inward
                // at 1.4 + pull/30, so pull 30 gives 2.4.
                net.minecraft.world.phys.Vec3 p = c.add(in.scale(-14))
                    .add((rng.nextDouble() - 0.5) * 18, (rng.nextDouble() - 0.5) * 18,
                        (rng.nextDouble() - 0.5) * 18);
                net.minecraft.world.phys.Vec3 vv = in.scale(1.4 + pull / 30);
                level.addParticle(new me.welbevik.unbound.creature.boss.BossParticle(
                    me.welbevik.unbound.creature.boss.BossParticle.Kind.STARLET,
                    rng.nextBoolean() ? 0xC8A0FF : 0xFFFFFF,
                    0.5f + rng.nextFloat() * 0.4f), p.x, p.y, p.z, vv.x, vv.y, vv.z);
            }
            // The beat interval in ticks shortens as pull grows: every 3 ticks above 40, every 5
            // above 25, otherwise every 8. The pitch alternates between 1.6 and 1.3 on even and
            // odd beats, so with pull 30, tick 100 plays 1.6 and tick 105 plays 1.3.
            int ping = pull > 40 ? 3 : pull > 25 ? 5 : 8;
            if (t % ping == 0)
                level.playLocalSound(c.x, c.y, c.z,
                    me.welbevik.unbound.registry.ModSounds.of("act.deepsky.well"),
                    net.minecraft.sounds.SoundSource.AMBIENT, 0.12f,
                    t / ping % 2 == 0 ? 1.6f : 1.3f, false);
        }
    }

    /** Did the beam sweep azimuth {@code a} during this tick's rotation? */
    private static boolean crossed(double prev, double cur, double a) {
        // span is how far the phase moved forward this tick, taken modulo one turn.
        double span = cur - prev;
        if (span < 0) span += Math.PI * 2; // wrapped past 2π
        // Java's remainder keeps the sign of the dividend, hence the correction below; from then
        // measures how far a lies ahead of prev, from 0 up to 2π.
        double from = (a - prev) % (2 * Math.PI);
        if (from < 0) from += Math.PI * 2;
        // True when a falls within the swept arc. A span of half a turn or more is rejected, so a
        // large jump clicks nothing. Example: prev 6.2 and cur 0.1 give a span of about 0.183, and
        // a = 0.05 gives from of about 0.133, which counts as a crossing.
        return from <= span && span < Math.PI;
    }

}

/*
 * Turns anomaly state and server cues into client feedback: screen flashes, toasts, sounds,
 * particles, ship kicks and a few server requests. `tick()` refreshes the supernova check and
 * then, only inside the solar system while unpaused, updates the flash fade, the Planet Nine
 * notice timer, the jettison key, the ship and world clocks, corona depth and scoop rate, flares
 * and timed events, and passes the rest to the hole, worm and cloud clients. `cue()` offers each
 * server cue to those three clients first and handles whatever they decline. Results live in
 * static fields and the shared `SCREEN` array, which other client code reads through the getters.
 */
package me.welbevik.unbound.client.space.anomaly;

import java.util.Locale;

import me.welbevik.unbound.client.ModKeys;
import me.welbevik.unbound.client.flight.fx.FlightFx;
import me.welbevik.unbound.client.observe.AnomalySights;
import me.welbevik.unbound.client.space.SpaceEye;
import me.welbevik.unbound.client.space.combat.StormFx;
import me.welbevik.unbound.event.Events;
import me.welbevik.unbound.network.AnomalyActionPayload;
import me.welbevik.unbound.network.AnomalyCuePayload;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.anomaly.Anomaly;
import me.welbevik.unbound.space.anomaly.CoronaWork;
import me.welbevik.unbound.space.anomaly.GammaBurst;
import me.welbevik.unbound.space.anomaly.Merger;
import me.welbevik.unbound.space.anomaly.PlanetNine;
import me.welbevik.unbound.space.anomaly.SolarStorm;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Client side of the anomalies: screen flashes, toasts, sounds and particles
 * for anomaly cues and events.
 */
public final class AnomalyEffects {

    /**
     * Prefix for every translation key built here, as in `KEY + "toast.visit"`.
     */
    private static final String KEY = "anomaly.unbound.";
    /** Beyond this distance Planet Nine can't be noticed. */
    static final double HINT_RANGE = 120_000;

    /** Ticks Planet Nine must be kept in view before a notice is sent. */
    private static final int NOTICE_TICKS = 40;
    /**
     * Hold counter for looking at Planet Nine: it gains 1 per tick within 3 degrees, loses 2 per
     * tick otherwise, and resets to zero when the notice no longer applies.
     */
    private static int noticeTicks;
    /** Game time of the last notice sent. */
    private static long noticeSentAt = Long.MIN_VALUE / 2;

    /**
     * Proper time accumulates only within 900 blocks of Planet Nine, scaled by dilation; outside
     * that range both clocks reset to zero.
     */
    private static double shipSeconds;
    /**
     * Advances 0.05 per tick, which is one second for every 20 ticks.
     */
    private static double worldSeconds;
    /** The ship clock's lead over the world, and its per-tick rate. */
    private static double ahead, aheadRate;

    /** How deep the ship sits in the corona, 0..1. */
    private static float corona;
    /** Residual-energy rate while scooping. */
    private static double scoopRate;

    /**
     * Last flare time already handled, so each new flare plays its sound and burst at most once.
     */
    private static long seenFlare = Long.MIN_VALUE;

    /**
     * Holds only static state and helpers.
     */
    private AnomalyEffects() {}

    /** The notice hold timer as a 0..1 fraction. */
    static float noticeHold() {
        // With 20 ticks held the result is 0.5; the clamp keeps it at 1 once the counter passes
        // 40.
        return Mth.clamp(noticeTicks / (float) NOTICE_TICKS, 0f, 1f);
    }

    /** The ship's proper time near Planet Nine, in seconds. */
    static double shipSeconds() { return shipSeconds; }

    static double worldSeconds() { return worldSeconds; }

    /** The ship clock's lead over the world, interpolated to the partial tick. */
    public static double ahead(float pt) {
        // Adds the fraction of the next tick's step that has elapsed; with aheadRate 1 and pt 0.5
        // it adds 0.025.
        return ahead + 0.05 * aheadRate * pt;
    }

    /** The coronal depth. */
    static float corona() { return corona; }

    /** The current scoop rate. */
    static double scoopRate() { return scoopRate; }

    /** Glow strength from corona depth and heat, capped at 0.9. */
    public static float coronaGlow() {
        // Heat counts only above 0.3; corona 1 and heat 0.8 give 0.35 + 0.5 * 0.6 = 0.65.
        return Mth.clamp(corona * 0.35f + Math.max(0, AnomalyClient.heat() - 0.3f) * 0.6f, 0, 0.9f);
    }

    /** Flash the screen in the given RGB color, keeping the strongest pending flash. */
    static void flash(float power, int rgb) {
        // Power keeps the larger value, but the color always comes from the most recent call.
        SCREEN[4] = Math.max(SCREEN[4], power);
        // Unpacks 0xRRGGBB into 0..1 channels; 0xff8000 gives 1.0, about 0.502 and 0.
        SCREEN[5] = ((rgb >> 16) & 0xff) / 255f;
        SCREEN[6] = ((rgb >> 8) & 0xff) / 255f;
        SCREEN[7] = (rgb & 0xff) / 255f;
    }

    /** The screen's remaining flash. */
    static float flash() { return SCREEN[4]; }

    /**
     * Screen state: merger swell, crest phase, two direction components,
     * the flash strength (decays in {@link #tick}) and its RGB color.
     */
    private static final float[] SCREEN = new float[8];

    /**
     * Returns the live array itself, so callers read the current values and share the same state.
     */
    static float[] screen() {
        return SCREEN;
    }

    /**
     * Advances all per-tick anomaly state; every 0.05 step assumes a 20-tick second.
     */
    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer me = mc.player;
        ClientLevel level = mc.level;
        // The supernova check runs before the solar-system gate; earth itself returns outside the
        // overworld.
        if (me != null && level != null && !mc.isPaused()) earth(level);
        if (me == null || level == null || !SpaceMap.SOLAR_SYSTEM.equals(level.dimension())
                || mc.isPaused()) {
            // Outside the solar system or paused the flash fades; leaving the
            // system also silences and resets.
            SCREEN[4] *= 0.9f;
            if (level == null || !SpaceMap.SOLAR_SYSTEM.equals(level.dimension())) {
                AnomalySounds.stop();
                corona = 0;
                noticeTicks = 0;
            }
            return;
        }
        // Null when the player is on foot, in which case the camera eye stands in for the ship
        // position.
        ShipEntity ship = me.getVehicle() instanceof ShipEntity s ? s : null;
        Vec3 eye = SpaceEye.position();

        // At 0.86 per tick a full 1.0 flash drops below 0.004 after about 37 ticks; snapping it to
        // zero ends the tail.
        SCREEN[4] *= 0.86f;
        if (SCREEN[4] < 0.004f) SCREEN[4] = 0;

        notice(me, eye);
        // The jettison key is offered to the wormhole first, then asks for a
        // Penrose throw from a piloted ship.
        while (ModKeys.SHIP_JETTISON.consumeClick()) {
            // A true result means the wormhole used the click, so no Penrose request follows.
            if (WormClient.key(level, ship, me,
                    ship != null ? ship.position() : eye)) continue;
            // Only the piloting player may ask for a Penrose throw.
            if (ship == null || ship.pilot() != me) continue;
            Services.NETWORK.sendToServer(new AnomalyActionPayload(
                    AnomalyActionPayload.Kind.PENROSE, Anomaly.PLANET_NINE.id()));
        }

        // The ship's reference point is the middle of its bounding-box height.
        Vec3 pos = ship != null ? ship.position().add(0, ship.getBbHeight() * 0.5, 0) : eye;
        double dist = pos.distanceTo(PlanetNine.CENTER);
        // Advance with last tick's rate, then recompute the rate from the
        // current dilation.
        ahead += 0.05 * aheadRate;
        // Rate 0.5 gives aheadRate 1/0.5 - 1 = 1, so the lead grows 0.05 per tick; the 0.2 floor
        // caps aheadRate at 4, and rate 1 gives 0.
        if (dist < 900) {
            double rate = PlanetNine.dilation(pos);
            shipSeconds += 0.05 * rate;
            worldSeconds += 0.05;
            aheadRate = 1 / Math.max(0.2, rate) - 1;
        } else {
            // The lead itself keeps its value here; with aheadRate at zero it simply stops
            // growing.
            shipSeconds = 0;
            worldSeconds = 0;
            aheadRate = 0;
        }
        // Corona depth: zero at 1600 blocks above the sun's surface, full at 350.
        double above = pos.distanceTo(SpaceMap.SUN.center()) - SpaceMap.SUN.radius();
        double outer = 1600;
        // 975 blocks above gives 1 - 625/1250 = 0.5; anything under 350 clamps to 1.
        corona = above < outer
                ? (float) Mth.clamp(1 - (above - 350) / (outer - 350), 0, 1) : 0;
        if (corona > 0 && above < outer) {
            double speed = ship == null ? 0 : ship.getDeltaMovement().length();
            // A ship counts as scooping only when it moves faster than 30% of its cruise speed per
            // tick.
            boolean scooping = ship != null
                    && speed > ship.form().space().cruisePerTick() * 0.3;
            // At corona 0.5 the base rate is (10 + 27.5)/1000 = 0.0375, multiplied by 1.5 for the
            // crown_sail base and then by the CoronaWork factor.
            scoopRate = scooping
                    ? (10.0 + 110.0 * corona * corona) / 1000.0
                            * (ship.base().id().equals("crown_sail") ? 1.5 : 1)
                            * CoronaWork.scoop(ship)
                    : 0;
            if (above < outer) {
                // Particles spawn around the camera and are oriented by the sunward direction from
                // the eye.
                AnomalyParticles.corona(level, mc.gameRenderer.mainCamera().position(),
                        SpaceMap.sunward(eye), corona);
            }
        } else {
            scoopRate = 0;
        }
        // Disk particles around the camera when close to Planet Nine.
        Vec3 cam = mc.gameRenderer.mainCamera().position();
        // Disk particles depend on the camera's distance, not the ship's, so a distant camera sees
        // none.
        if (cam.distanceTo(PlanetNine.CENTER) < 230) AnomalyParticles.disk(level, cam);
        long now = level.getGameTime();
        // A changed lastFlare result marks a new flare; it plays only within 2500 blocks and
        // during its first 4 ticks, so a flare already in progress when the player arrives stays
        // silent.
        long flareAt = PlanetNine.lastFlare(now);
        if (flareAt != seenFlare) {
            seenFlare = flareAt;
            if (dist < 2500 && now - PlanetNine.flareStart(flareAt) < 4) {
                AnomalySounds.flare(PlanetNine.flarePoint(flareAt));
                AnomalyParticles.burst(level, PlanetNine.flarePoint(flareAt),
                        0xFFE8D8FF, 18, 0.8f);
            }
        }
        // Events run before the sub-clients so flashes set here are decayed together on the next
        // tick.
        events(level, ship, pos, now);
        HoleClient.tick(level, me, ship, pos, eye, dist, now);
        WormClient.tick(level, me, ship, now);
        CloudClient.tick(level, me, ship, pos, now);
        // Ambient bed: presence near Planet Nine, strain, close-range
        // dilation, corona depth and heat.
        AnomalySounds.tick(
                dist < 900 ? (float) Mth.clamp(1 - (dist - 110) / 790, 0, 1) : 0,
                (float) PlanetNine.strain(pos),
                dist < 70 ? (float) PlanetNine.dilation(pos) : 1,
                corona, AnomalyClient.heat());
    }

    /** Last crest already sounded, so each crest chirps once. */
    private static double crestHeard = -1;

    /**
     * Writes `SCREEN[0..3]` from the merger and runs the gamma-burst and solar-storm timers;
     * clearing `SCREEN[0]` first drops the swell whenever no merger is active.
     */
    private static void events(ClientLevel level, ShipEntity ship, Vec3 pos, long now) {
        SCREEN[0] = 0;
        Long mergerLeader = Merger.start(level);
        if (mergerLeader != null) {
            // Ticks elapsed since the merger started.
            double proper = now - mergerLeader;
            float swell = Merger.swell(proper);
            double crest = Merger.nearestCrest(proper);
            SCREEN[0] = swell * 0.9f;
            // Crest phase is 0.5 at the crest and moves 1/60 per tick: 30 ticks before the crest
            // gives 0, 30 after gives 1.
            SCREEN[1] = (float) Mth.clamp(0.5 + (proper - crest) / 60.0, 0, 1);
            // Hashing the crest time gives each crest a fixed direction, mapped from cos/sin into
            // 0..1.
            double angle = PlanetNine.hash((long) crest, 121) * Math.PI * 2;
            SCREEN[2] = (float) (0.5 + Math.cos(angle) * 0.5);
            SCREEN[3] = (float) (0.5 + Math.sin(angle) * 0.5);
            // Fires within one tick of a crest, and only once per crest because of crestHeard.
            if (crest >= 0 && Math.abs(proper - crest) < 1 && crest != crestHeard) {
                crestHeard = crest;
                // The chirp argument grows with crest time; a crest at 1700 passes 0.5.
                AnomalySounds.chirp((float) (crest / 3400.0));
                // Only crests within half a tick of the merge time, or after it, add a flash.
                if (crest >= Merger.merge() - 0.5) flash(0.7f, 0xe4dcff);
                if (ship != null) FlightFx.jolt(0.12f + 0.25f * swell);
            }
        }

        Long beta = GammaBurst.start(level);
        if (beta != null) {
            long age = now - beta;
            // Exposed means the shelter check returns null for the line between this position and
            // the burst source.
            boolean exposed = GammaBurst.shelter(pos,
                    GammaBurst.source(beta)) == null;
            if (age == 2) AnomalySounds.alert(true);
            // Counts down to age 1200, beeping at ages 1100, 1120, 1140, 1160 and 1180.
            countdown(1200 - age);
            // The main flash lands only on the exact tick of age 1200, and only when exposed.
            if (age == 1200 && exposed) flash(1.0f, 0xe8e0ff);
            if (GammaBurst.wave(now, beta)) {
                // A sheltered player still hears a faint geiger at 0.05.
                AnomalySounds.geiger(exposed ? 1f : 0.05f);
                if (exposed) flash(0.12f + 0.1f * Mth.sin(now * 0.7f), 0xd8d0ff);
            }
        }
        Long stormAt = SolarStorm.start(level);
        if (stormAt != null) {
            long age = now - stormAt;
            if (age == 2) AnomalySounds.alert(false);
            // Only ship occupants outside shelter get the storm countdown, delayed by height above
            // the sun's surface divided by 30; 3000 blocks above gives left = 1300 - age.
            if (ship != null && SolarStorm.shelter(pos) == null)
                countdown(1200 + Math.round((pos.distanceTo(
                        SpaceMap.SUN.center()) - SpaceMap.SUN.radius()) / 30) - age);
        }
    }

    /** Countdown beeps once a second over the last five seconds; the final
     *  one sounds different. */
    private static void countdown(long left) {
        // Matches left values of 100, 80, 60, 40 and 20; only 20 marks the final beep.
        if (left > 0 && left <= 100 && left % 20 == 0)
            AnomalySounds.count(left == 20);
    }

    /**
     * Start time of the last supernova already handled.
     */
    private static long novaShown = Long.MIN_VALUE;

    /** Shows a fresh supernova event in the overworld once: a flash, its
     *  sound and a toast. */
    private static void earth(ClientLevel level) {
        if (!Level.OVERWORLD.equals(level.dimension())) return;
        Events.Active nova = Events.find(level, "supernova");
        // Despite its name this holds the event's age in ticks.
        long now = level.getGameTime() - (nova == null ? 0 : nova.start());
        // The event is marked shown even when too old, so a stale supernova is skipped for good.
        if (nova == null || nova.start() == novaShown) return;
        novaShown = nova.start();
        // Plays only within the first 200 ticks (ten seconds); a negative age is ignored.
        if (now < 0 || now > 200) return;
        flash(1.0f, 0xdce6ff);
        AnomalySounds.nova();
        AnomalyHud.toast(caps(Component.translatable(KEY + "toast.nova")),
                Component.translatable(KEY + "toast.nova_line"), 0xFF9DB8FF);
    }

    /**
     * Counts how long Planet Nine stays near the center of view and asks the server to record a
     * notice; this applies only to ship riders who don't know it yet.
     */
    private static void notice(LocalPlayer me, Vec3 eye) {
        if (AnomalyClient.knows(Anomaly.PLANET_NINE)
                || !(me.getVehicle() instanceof ShipEntity)) {
            noticeTicks = 0;
            return;
        }
        Vec3 to = PlanetNine.CENTER.subtract(eye);
        double d = to.length();
        if (d > HINT_RANGE) {
            noticeTicks = 0;
            return;
        }
        Vec3 look = me.getViewVector(1);
        // The clamp keeps rounding error from pushing the dot product outside acos's -1..1 domain.
        double degrees = Math.toDegrees(Math.acos(
                Mth.clamp(to.scale(1 / d).dot(look), -1, 1)));
        // Glancing away for 5 ticks erases 10 ticks of hold.
        noticeTicks = degrees < 3 ? noticeTicks + 1 : Math.max(0, noticeTicks - 2);
        long now = me.level().getGameTime();
        // Resends at most once per 100 ticks while held; the `now < noticeSentAt` check covers
        // game time moving backwards, and the `MIN_VALUE / 2` start keeps the subtraction from
        // overflowing.
        if (noticeTicks >= NOTICE_TICKS && (now - noticeSentAt > 100 || now < noticeSentAt)) {
            noticeSentAt = now;
            Services.NETWORK.sendToServer(new AnomalyActionPayload(
                    AnomalyActionPayload.Kind.NOTICE, Anomaly.PLANET_NINE.id()));
        }
    }

    /** Cues closer than this to the player's ship count as happening to it. */
    private static final double REVEAL_REACH = 16;

    /**
     * Handles one server cue; it needs a level and a player and otherwise drops the cue.
     */
    public static void cue(AnomalyCuePayload cue) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        LocalPlayer me = mc.player;
        if (level == null || me == null) return;
        // An unknown id gives an empty name and a fallback color.
        Anomaly anomaly = Anomaly.byId(cue.anomaly());
        MutableComponent name = anomaly == null
                ? Component.empty() : Component.translatable(anomaly.text("name"));
        // Forces full alpha onto the anomaly's RGB color.
        int color = anomaly == null ? 0xFFC49AFF : 0xFF000000 | anomaly.color();
        Vec3 at = new Vec3(cue.x(), cue.y(), cue.z());
        ShipEntity seat = me.getVehicle() instanceof ShipEntity s ? s : null;
        // Near means the player's own ship is within 16 blocks of the cue point; on foot it is
        // always false.
        boolean near = seat != null && seat.position().distanceTo(at) < REVEAL_REACH;
        // Each claims its own kinds; this one keeps the rest.
        if (HoleClient.cue(cue, level, me, seat, near)) return;
        if (WormClient.cue(cue, level, me)) return;
        if (CloudClient.cue(cue, level, me, near)) return;
        switch (cue.kind()) {
            case NOTICE -> {
                AnomalyHud.toast(caps(Component.translatable(KEY + "toast.notice", name)),
                        Component.translatable(KEY + "toast.notice_line"), color);
                AnomalySounds.codex(true);
            }
            case VISIT -> {
                AnomalyHud.toast(caps(Component.translatable(KEY + "toast.visit", name)),
                        Component.translatable(KEY + "toast.visit_line"), color);
                AnomalySounds.codex(true);
            }
            case DATA -> {
                int total = anomaly == null ? 0 : anomaly.data();
                // Planet Nine and the corona use the data_line text; every other anomaly uses
                // data_note.
                boolean field = anomaly == Anomaly.PLANET_NINE
                        || anomaly == Anomaly.CORONA;
                AnomalyHud.toast(caps(Component.translatable(KEY + "toast.data",
                        Math.round(cue.value()), total)),
                        Component.translatable(KEY + (field ? "toast.data_line"
                                : "toast.data_note"), name), color);
                AnomalySounds.codex(false);
            }
            case STUDY -> {
                AnomalyHud.toast(caps(Component.translatable(KEY + "toast.study", name)),
                        Component.translatable(KEY + "toast.study_line"), color);
                AnomalySounds.codex(true);
            }
            case SLINGSHOT -> {
                // Everyone nearby sees the burst; only the pilot gets the kick.
                AnomalyParticles.burst(level, at, 0xFFFFE07A, 30, 1.4f);
                // Near already implies a seat, so `seat.pilot()` cannot run on null.
                if (near && seat.pilot() == me) {
                    Vec3 out = new Vec3(cue.vx(), cue.vy(), cue.vz());
                    AnomalyFlight.kick(out);
                    // The speed is shown per second: a per-tick length of 0.5 reads as 10.
                    AnomalyHud.toast(caps(Component.translatable(
                                    KEY + "toast.slingshot")),
                            Component.translatable(KEY + "toast.slingshot_line",
                                    Math.round(out.length() * 20), Math.round(cue.value())),
                            0xFFFFE07A);
                    AnomalySounds.slingshot();
                    FlightFx.jolt(0.2f);
                }
            }
            case PENROSE -> {
                Vec3 out = new Vec3(cue.vx(), cue.vy(), cue.vz());
                AnomalyParticles.penrose(level, at, out, Math.round(cue.value()),
                        cue.stack());
                AnomalySounds.penrose(at);
                if (near) {
                    // Beam point perpendicular to both the axis and the fling direction.
                    Vec3 side = PlanetNine.AXIS.cross(out);
                    Vec3 u = side.lengthSqr() < 1e-6 ? PlanetNine.U : side.normalize();
                    // The beam starts 24 blocks from the center along that side direction.
                    AnomalyClient.beam(PlanetNine.CENTER.add(u.scale(24)), level.getGameTime());
                    flash(0.3f, 0xffd890);
                }
                if (near)
                    AnomalyHud.toast(caps(Component.translatable(KEY + "toast.penrose")),
                        Component.translatable(KEY + "toast.penrose_line", Math.round(cue.value())),
                        0xFFFFD27A);
            }
            case SPARK -> {
                AnomalyClient.caught(cue.x(), cue.y(), cue.z(), level.getGameTime());
                AnomalyParticles.burst(level, at, 0xFFE8DCFF, 24, 0.6f);
                AnomalySounds.spark(at, near);
                if (near)
                    AnomalyHud.toast(caps(Component.translatable(KEY + "toast.spark")),
                        Component.translatable(KEY + "toast.spark_line"), 0xFFE8DCFF);
            }
            case PLASMA -> {
                AnomalySounds.plasma();
                // The toast receives the rounded cue value and the fixed number 12 as its
                // arguments.
                AnomalyHud.toast(caps(Component.translatable(KEY + "toast.plasma",
                                Math.round(cue.value()), 12)),
                        Component.translatable(KEY + "toast.plasma_line"), 0xFFFFA048);
            }
            case SPAGHETTI -> {
                AnomalyParticles.spaghetti(level, at, cue.stack());
                AnomalySounds.torn(at);
                // The toast needs a non-empty stack because its line names the item.
                if (near && !cue.stack().isEmpty())
                    AnomalyHud.toast(caps(Component.translatable(
                                    KEY + "hud.spaghetti")),
                            Component.translatable(KEY + "toast.torn_line",
                                    cue.stack().getHoverName(), Math.round(cue.value())),
                            0xFFFF7A6A);
            }
            case KICK -> {
                // The kick is applied only for the ship's pilot.
                if (near && seat.pilot() == me)
                    AnomalyFlight.kick(new Vec3(cue.vx(), cue.vy(), cue.vz()));
            }
            case BURN -> {
                AnomalyParticles.burst(level, at, 0xFFFF8A3C, 26, 0.9f);
                AnomalySounds.burn(at);
            }
            case STRUCK -> {
                // The pilot alone gets the kick, jolt, flash and toast; everyone hears the strike.
                if (near && seat.pilot() == me) {
                    AnomalyFlight.kick(new Vec3(cue.vx(), cue.vy(), cue.vz()));
                    FlightFx.jolt(Math.min(1, cue.value()));
                    flash(0.75f, color);
                    AnomalyHud.toast(caps(Component.translatable(KEY + "toast.struck", name)),
                                Component.translatable(KEY + "toast.struck_line." + cue.anomaly()), color);
                    StormFx.struck(cue.anomaly());
                }
                AnomalySounds.struck(at);
            }
            case SHELTERED -> {
                AnomalyHud.toast(caps(Component.translatable(KEY + "toast.sheltered")),
                        Component.translatable(KEY + "toast.sheltered_line"), 0xFF8CF0B8);
                AnomalySounds.codex(false);
            }
            case CREST -> {
                AnomalyHud.toast(caps(Component.translatable(KEY + "toast.crest")),
                        Component.translatable(KEY + "toast.crest_line"), color);
                AnomalySounds.codex(true);
            }
            case SWALLOWED -> {
                AnomalyParticles.burst(level, at, 0xFFB48CFF, 40, 1.1f);
                AnomalySounds.swallowed(at);
                // The flash reaches any player within 300 blocks, whether on foot or aboard a
                // ship.
                if (me.position().distanceTo(at) < 300) flash(0.6f, 0x6a40c0);
            }
            case ENERGY -> {
                // The cue value acts as a flag: above 0.5 means the energy was taken.
                boolean taken = cue.value() > 0.5f;
                AnomalyParticles.burst(level, at,
                        taken ? 0xFFE8DCFF : 0xFFFFB050, 30, 0.7f);
                AnomalySounds.energy(at, taken);
            }
            case OBSERVED -> {
                // Both vy values above 0.5 act as a flag.
                if (anomaly != null)
                    AnomalySights.observed(anomaly, Math.round(cue.value()),
                            Math.round(cue.vx()), cue.vy() > 0.5f);
            }
            case CHIRP -> {
                AnomalySights.chirped(Math.round(cue.value()),
                        Math.round(cue.vx()), cue.vy() > 0.5f);
            }
            case DEED -> {
                int deed = Math.round(cue.value());
                // A deed index outside the anomaly's list is silently ignored.
                if (anomaly != null && deed >= 0 && deed < anomaly.deeds().size()) {
                    AnomalyHud.toast(caps(Component.translatable(
                                    anomaly.text("deed." + anomaly.deeds().get(deed)))),
                            Component.translatable(KEY + "toast.deed_line",
                                    name, Math.round(cue.vx())), color);
                    AnomalySounds.codex(true);
                }
            }
            case BALLAST -> {
                AnomalyHud.toast(caps(Component.translatable(KEY + "toast.ballast")),
                        Component.translatable(KEY + "toast.ballast_line"), 0xFF9A7CFF);
                AnomalySounds.codex(true);
            }
        }
    }

    /**
     * Resolves the text and uppercases it with the root locale, so results don't change with the
     * system language; styling is lost.
     */
    private static Component caps(Component line) {
        return Component.literal(line.getString().toUpperCase(Locale.ROOT));
    }
}

package me.welbevik.unbound.client.space.far;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import me.welbevik.unbound.client.ClientProgress;
import me.welbevik.unbound.client.ModKeys;
import me.welbevik.unbound.client.gui.Ui;
import me.welbevik.unbound.network.FarActionPayload;
import me.welbevik.unbound.network.FarCuePayload;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.far.FarFigure;
import me.welbevik.unbound.space.far.FarPlace;
import me.welbevik.unbound.space.far.FarPlaces;
import me.welbevik.unbound.space.far.FarRoad;
import me.welbevik.unbound.space.far.FarRoads;
import me.welbevik.unbound.space.far.FarTarget;
import me.welbevik.unbound.space.far.deep.DeepPulse;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Util;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** Client side Far jump input, driven off the piloted ship's tick: the selected
 *  destination, the charge gestures (hold, traced pattern or rhythm) and the
 *  chart screen opened with the map key ([#map]). */
public final class FarCourse {

    /** Ticks of held charge for a jump without a traced figure. */
    public static final int HOLD = 60;

    /** Aim angle inside which a lined-up target holds the jump key. */
    private static final float OWN = 32f;

    private FarCourse() {}

    private static @Nullable String selected;
    /** The autopilot: place-to-place jumps skip the traced and rhythm gestures. */
    private static boolean auto;
    /** Set by the server's cue when the thread was lost; the back path becomes a jump. */
    private static boolean threadLost;
    /** Per-road chart screens; falls back to the pattern chart. */
    private static final Map<FarRoad, Function<FarRoad, net.minecraft.client.gui.screens.Screen>> MAPS = new HashMap<>();
    private static boolean openRequested; // consumed by the next [#tick]
    /** The last game time [#tick] saw — map clicks queued while not ticking don't open the chart. */
    private static long tickedAt = Long.MIN_VALUE / 2;

    /** The jump key held from elsewhere than the key binding. */
    private static boolean held;
    /** Until the jump key is released, no charge can begin. */
    private static boolean waitRelease;

    // The charge in progress.
    private static @Nullable String takenTarget;
    /** Whether the figure is drawn in full ([#vertices]). */
    private static boolean full;
    /** Vertices taken so far, counting the take. */
    private static int done;
    private static boolean paused;
    private static long progressAt;
    /** Ticks the charge has been held (the hold gesture). */
    private static int holding;
    /** Time the finished charge was sent; cleared once the jump starts or after two seconds. */
    private static long sentAt = -1;

    // Chart feedback for slips and warnings.
    private static long slipAt = -1;
    private static int slipped = -1;
    private static long warnedAt = -1;
    /** Rhythm jumps ([#rhythm]): the last tick's key state, so only the press counts. */
    private static boolean wasPressed;
    /** Hit and miss flash stamps for rhythm jumps. */
    private static long hitAt = -1, missAt = -1;
    /** The beat last counted as a hit: one beat never counts twice. */
    private static long countedBeat = Long.MIN_VALUE;
    private static int slips;

    public static final float GRIP = 3.5f; // reach to take the next vertex
    public static final float SLIP = 7f;   // off the leg by more than this slips

    public static void select(@Nullable String id) {
        selected = id;
        // Changing the selection drops any charge without telling the server.
        reset(false);
    }
    public static @Nullable String selected() { return selected; }
    public static void setAuto(boolean on) { auto = on; }
    public static boolean auto() { return auto; }
    public static boolean threadLost() { return threadLost; }
    /** Registers the chart screen for a road. */
    public static void map(FarRoad road, Function<FarRoad, net.minecraft.client.gui.screens.Screen> maker) {
        // A later registration for the same road replaces the earlier one.
        MAPS.put(road, maker);
    }
    /** Opens the road's chart on the next tick, like the map key. */
    public static void requestMap() { openRequested = true; }
    public static void hold(boolean held) { FarCourse.held = held; }

    /** The road a ship can act on: the places' road of its dimension, or a home
     *  road it has reached a tier on. */
    public static @Nullable FarRoad road(ShipEntity ship) {
        FarRoad w = FarRoads.ofPlaces(ship.level().dimension());
        if (w != null) return w;
        FarRoad home = FarRoads.ofHome(ship.level().dimension(), ship);
        // A home road counts only once a tier above zero is reached.
        return home != null && home.tier(ship) > 0 ? home : null;
    }

    /** The place the ship is at, if any. */
    public static @Nullable FarPlace here(ShipEntity ship) {
        return FarPlaces.at(ship.level(), ship.position());
    }

    /** A place recorded in progress — or any place for a player with infinite materials. */
    public static boolean known(FarPlace p) {
        var c = Minecraft.getInstance();
        return ClientProgress.get().has(p.record())
                || c.player != null && c.player.hasInfiniteMaterials();
    }

    public static boolean visited(FarPlace p) {
        return ClientProgress.get().has(p.visited());
    }

    /** The live target: the ship's road and place, the selected destination, and
     *  the mode (jump on, or the back path). Null if there's nothing to jump to. */
    public static @Nullable FarTarget target(ShipEntity ship) {
        FarRoad w = road(ship);
        if (w == null) return null;
        FarPlace here = here(ship);
        if (FarPlaces.isFar(ship.level())) {
            if (here == null) return null;
            // In the Far, selecting "home" or the place the ship is at gives the back path, or a
            // jump if the thread was lost.
            var goal = selected == null || selected.equals("home") ? null : FarPlaces.byId(selected);
            if (goal != null && goal != here && goal.road() == w && known(goal))
                return new FarTarget(w, here, goal, FarTarget.Mode.JUMP);
            // No other destination: go back, or jump if the thread was lost.
            return new FarTarget(w, here, null, threadLost ? FarTarget.Mode.JUMP : FarTarget.Mode.BACK);
        }
        var goal = selected == null ? null : FarPlaces.byId(selected);
        return goal != null && goal.road() == w && known(goal)
                ? new FarTarget(w, null, goal, FarTarget.Mode.JUMP) : null;
    }

    /** The direction the ship's nose points. */
    public static Vec3 nose(ShipEntity ship, float pt) {
        return FarFigure.nose(ship.getViewYRot(pt), ship.getViewXRot(pt));
    }

    /** Jumps charged by tracing the figure: jump mode on a pattern road, unless
     *  the autopilot flies to a place. */
    public static boolean traced(FarTarget t) {
        return t.mode() == FarTarget.Mode.JUMP && (!auto || t.to() == null)
                && t.road().gesture() == FarRoad.Gesture.PATTERN;
    }
    /** Jumps charged by pressing on the beat: jump mode on a rhythm road, unless
     *  the autopilot flies to a place. */
    public static boolean rhythm(FarTarget t) {
        return t.mode() == FarTarget.Mode.JUMP && (!auto || t.to() == null)
                && t.road().gesture() == FarRoad.Gesture.RHYTHM;
    }
    public static long hitAt() { return hitAt; }
    public static long missAt() { return missAt; }

    /** The figure's vertices for this target. */
    public static List<Vec3> vertices(FarTarget t) {
        // Mid-charge the full or short figure chosen at the take is kept, so visiting a place
        // can't change the figure under a running charge. Otherwise the full figure is for the
        // back path or an unvisited place.
        return FarFigure.vertices(t, t.id().equals(takenTarget) ? full
                : t.to() == null || !visited(t.to()));
    }

    /** True while the jump key belongs to the Far charge instead of the ship:
     *  always in the Far or mid-charge, otherwise only while aimed near the target. */
    public static boolean holdsJump(ShipEntity ship) {
        var t = target(ship);
        if (t == null || ship.jumping()) return false;
        if (FarPlaces.isFar(ship.level()) || takenTarget != null || holding > 0)
            return true;
        return FarFigure.between(nose(ship, 1), FarPlaces.heading(t)) < OWN;
    }

    /** Whether this target's charge is the one in progress. */
    public static boolean taken(FarTarget t) { return t.id().equals(takenTarget); }

    /** Vertices taken so far (take included). */
    public static int done() {
        return takenTarget == null ? 0 : done;
    }

    /** Paused after letting go or slipping, until the last good vertex is aimed at again. */
    public static boolean paused() { return paused; }

    /** Charge, 0–1: progress through the figure, the beats, or the hold. */
    public static float charge(ShipEntity ship) {
        var t = target(ship);
        if (t == null) return 0f;
        if (rhythm(t)) {
            if (!t.id().equals(takenTarget)) return 0f;
            int n = vertices(t).size() - 1;
            // The take is vertex 1, so beats needed are size - 1: with 5 vertices and done 3 the
            // charge is 2/4 = 0.5. No beats needed reads as full.
            return n <= 0 ? 1f : Math.min(1f, (done - 1) / (float) n);
        }
        // Hold gesture: 30 of 60 ticks gives 0.5.
        if (!traced(t)) return Math.min(1f, holding / (float) HOLD);
        if (!t.id().equals(takenTarget)) return 0f;
        var vs = vertices(t);
        int n = vs.size();
        // done runs from 1 at the take to n at the end: with 5 vertices, done 1 gives 0 and done 5
        // gives 1.
        return n <= 1 ? 1f : (done - 1) / (float) (n - 1);
    }

    /** Time the last slip dropped a vertex. */
    public static long slipAt() { return slipAt; }
    /** The vertex the last slip fell back to. */
    public static int slipped() { return slipped; }
    /** Within thirty seconds of the server's warning cue. */
    public static boolean warned() { return warnedAt >= 0 && Util.getMillis() - warnedAt < 30000; }

    public static int slips() { return slips; }

    /**
     * Per-tick input, in order: piloting check, chart opening, arrival, the live or sent jump, the
     * wait for release, then the gesture for the target.
     */
    public static void tick(ShipEntity ship) {
        var c = Minecraft.getInstance();
        FarRoad w = road(ship);
        boolean piloting = w != null && ship.pilot() == c.player && ship.inSpace();
        if (!piloting) {
            // Stopping piloting cancels a running charge on the server too.
            if (takenTarget != null || holding > 0) reset(true);
            // Lost thread is kept only while the ship is on a road.
            threadLost = w != null && threadLost;
            return;
        }
        // A map click only opens the chart if this tick follows closely on the last one.
        var prevTick = tickedAt;
        tickedAt = ship.level().getGameTime();
        boolean clicksOpen = openRequested;
        openRequested = false;
        while (ModKeys.MAP.consumeClick()) clicksOpen |= tickedAt - prevTick <= 5;
        if (clicksOpen && c.gui.screen() == null)
            c.gui.setScreen(MAPS
                    .getOrDefault(w, PatternScreen::new)
                    .apply(w));
        var here = here(ship);
        // Outside the Far and off any place, the thread is ours again.
        if (here == null && !FarPlaces.isFar(ship.level())) threadLost = false;
        // Arrived at the selected place: it is no longer a destination.
        if (here != null && selected != null && selected.equals(here.id()))
            selected = null;

        // A jump is live: any pending charge is moot.
        if (ship.jumping()) {
            // The server has the jump, so nothing is cancelled there.
            if (takenTarget != null || holding > 0) reset(false);
            sentAt = -1;
            return;
        }
        // Once a charge is sent, input is ignored until the jump starts or 2000 ms pass; this also
        // keeps a finished charge from being sent twice.
        if (sentAt >= 0) {
            if (Util.getMillis() - sentAt > 2000) reset(false);
            return;
        }

        var t = target(ship);
        boolean jumpHeldKey = ModKeys.SHIP_JUMP.isDown() || held;
        // An open screen never counts as holding the key.
        boolean jumpHeld = jumpHeldKey && c.gui.screen() == null;
        // While the key is still down after a server cue, nothing runs and the hold drains to
        // zero. The first tick with the key up clears the wait and carries on.
        if (waitRelease) {
            if (jumpHeld) { holding = 0; return; }
            waitRelease = false;
        }
        if (t == null) {
            if (takenTarget != null) reset(true);
            holding = 0;
            return;
        }
        // The target changed under a running charge: abandon it.
        if (takenTarget != null && !takenTarget.equals(t.id())) reset(true);

        if (rhythm(t)) {
            holding = 0;
            beatTick(ship, t, jumpHeld);
            return;
        }
        // Kept up to date outside rhythm jumps too, so a key already held when a rhythm target
        // appears isn't taken as a fresh press.
        wasPressed = jumpHeld;

        if (!traced(t)) { holdTick(ship, t, jumpHeld); return; }
        holding = 0;

        trace(ship, t, jumpHeld);
    }

    /** The rhythm gesture: take with a press aimed at the target, then press on the beats. */
    private static void beatTick(ShipEntity ship, FarTarget t, boolean pressed) {
        boolean click = pressed && !wasPressed;
        wasPressed = pressed;
        long now = Util.getMillis();
        if (takenTarget == null) {
            // The rhythm take needs a fresh press within 14 of the heading, a wider window than
            // the traced take.
            if (click && FarFigure.between(nose(ship, 1), FarPlaces.heading(t)) < 14.0) {
                takenTarget = t.id();
                full = t.to() == null || !visited(t.to());
                done = 1; paused = false; progressAt = now; countedBeat = Long.MIN_VALUE;
                Services.NETWORK.sendToServer(new FarActionPayload(0, t.id(), 0));
                Ui.play(ModSounds.layer(net.minecraft.sounds.SoundEvents.BUCKET_FILL_LAVA), 0.6f, 0.7f);
                Ui.play(ModSounds.layer(net.minecraft.sounds.SoundEvents.ANVIL_PLACE), 0.5f, 0.35f);
            }
            return;
        }
        // Twelve seconds without progress abandons the charge.
        if (now - progressAt > 12000) { reset(true); return; }
        if (!click) return;
        float pt = Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
        // Game time plus partial tick, rounded to a whole tick, then in seconds: time 1000 with
        // partial 0.6 rounds to 1001 and gives 50.05.
        double at = Math.round((ship.level().getGameTime() + (double) pt)) / 20.0; // rounded to the tick
        var near = DeepPulse.near(DeepPulse.of(t.to()), at);
        // A press within 0.255 either side of the nearest beat is a hit.
        boolean hit = java.lang.Math.abs(near.off()) <= 0.255f;
        // A second hit on a beat already counted is dropped outright: it isn't reported, isn't a
        // miss and doesn't refresh the twelve-second timer.
        if (hit && near.beat() == countedBeat) return;
        // Every press is reported with its tick.
        Services.NETWORK.sendToServer(new FarActionPayload(7, t.id(),
                (int) (java.lang.Math.round(at * 20) & 0x7fffffff)));
        progressAt = now;
        if (hit) {
            countedBeat = near.beat(); done++; hitAt = now;
            // Each hit rings higher than the last.
            float climb = 0.7f + 0.1f * done;
            Ui.play(ModSounds.layer(net.minecraft.sounds.SoundEvents.LAVA_POP), climb, 0.9f);
            Ui.play(ModSounds.layer(net.minecraft.sounds.SoundEvents.CHAIN_PLACE), 0.6f + 0.08f * done, 0.7f);
            // done starts at 1, so 5 vertices fire after 4 hits.
            if (done >= vertices(t).size()) { sentAt = now;
                Ui.play(ModSounds.of("act.far.charge.fire"), 0.5f, 1f); }
        } else {
            missAt = now; slips++;
            if (done > 1) done--; // a miss loses a beat, never the take
            Ui.play(me.welbevik.unbound.registry.ModSounds.layer(net.minecraft.sounds.SoundEvents.FIRE_EXTINGUISH), 0.7f, 0.6f);
        }
    }

    /** The hold gesture: holding the key (aimed within six degrees for a jump)
     *  fills the charge; releasing drains it. */
    private static void holdTick(ShipEntity ship, FarTarget t, boolean pressed) {
        // The back path needs no aim.
        boolean hold = t.mode() != FarTarget.Mode.JUMP
                || FarFigure.between(nose(ship, 1), FarPlaces.heading(t)) < 6.0;
        if (pressed && hold) {
            holding++;
            // Every fourth tick: 15 sounds over a full hold, rising as it fills.
            if (holding % 4 == 0)
                Ui.play(ModSounds.layer(net.minecraft.sounds.SoundEvents.UI_LOOM_SELECT_PATTERN),
                        0.6f + holding / (float) HOLD * 1.0f, 0.25f + 0.35f * holding / (float) HOLD);
            // sentAt then stops further ticks, so the finished hold is sent once.
            if (holding >= HOLD) {
                Services.NETWORK.sendToServer(new FarActionPayload(
                        t.mode() == FarTarget.Mode.BACK ? 5 : 4, t.id(), 0));
                sentAt = Util.getMillis();
                Ui.play(ModSounds.of("act.far.charge"), 0.8f, 0.9f);
            }
        } else holding = Math.max(0, holding - 3); // fade fast
    }

    /** The traced gesture: hold the key and steer the nose from vertex to vertex. */
    private static void trace(ShipEntity ship, FarTarget t, boolean jumpHeld) {
        Vec3 nose = nose(ship, 1);
        var vs = vertices(t);
        long now = Util.getMillis();

        if (takenTarget == null) {
            // The take needs the key held with the nose within 4.55 of the first vertex.
            if (jumpHeld && FarFigure.between(nose, vs.get(0)) < 4.55f) {
                takenTarget = t.id();
                full = t.to() == null || !visited(t.to());
                done = 1; paused = false; progressAt = now;
                Services.NETWORK.sendToServer(new FarActionPayload(0, t.id(), 0));
                Ui.play(ModSounds.layer(net.minecraft.sounds.SoundEvents.UI_LOOM_SELECT_PATTERN), 0.7f, 0.8f);
                Ui.play(ModSounds.layer(net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_RESONATE), 0.6f, 0.5f);
            }
            return;
        }
        // Twelve seconds without progress abandons the charge.
        if (now - progressAt > 12000) { reset(true); return; }

        // Letting go slips once and pauses; resume at the last good vertex.
        if (!jumpHeld) { if (!paused) { paused = true; slip(t, now); } return; }
        if (paused) {
            // Resuming needs the nose back within SLIP of the last good vertex, a wider reach than
            // GRIP.
            if (FarFigure.between(nose, vs.get(done - 1)) < SLIP) {
                paused = false; progressAt = now;
                Ui.play(ModSounds.layer(net.minecraft.sounds.SoundEvents.UI_LOOM_SELECT_PATTERN), 0.7f, 0.6f);
            }
            return;
        }
        // done is below the vertex count here: reaching it sets sentAt, and tick returns early
        // after that.
        Vec3 next = vs.get(done);
        if (FarFigure.between(nose, next) < GRIP) {
            Services.NETWORK.sendToServer(new FarActionPayload(1, t.id(), done));
            done++; progressAt = now;
            // Each vertex rings higher than the last.
            Ui.play(ModSounds.layer(net.minecraft.sounds.SoundEvents.UI_LOOM_SELECT_PATTERN), 0.8f + 0.14f * done, 0.9f);
            Ui.play(ModSounds.layer(net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_CHIME), 0.7f + 0.12f * done, 0.6f);
            // The last vertex fires the charge.
            if (done >= vs.size()) { sentAt = now;
                Ui.play(ModSounds.of("act.far.charge"), 0.7f, 1.0f); }
        } else if (FarFigure.off(nose, vs.get(done - 1), next) > SLIP) {
            slip(t, now); paused = true;
        }
    }

    /** A slip: drops the charge back one vertex (if past the take) and tells the server. */
    private static void slip(FarTarget t, long now) {
        slips++;
        // slipped is the index of the vertex now last good: done 4 drops to 3, slipped 2. A slip
        // at the take still counts and sounds but reaches no server.
        if (done > 1) { done--; slipped = done - 1;
            slipAt = now;
            Services.NETWORK.sendToServer(new FarActionPayload(2, t.id(), 0)); }
        Ui.play(ModSounds.layer(net.minecraft.sounds.SoundEvents.WOOL_BREAK), 0.6f, 0.8f);
        Ui.play(ModSounds.layer(net.minecraft.sounds.SoundEvents.UI_LOOM_SELECT_PATTERN), 0.45f, 0.5f);
    }

    /** Drops the charge. {@code tell} cancels the server's charge too. */
    private static void reset(boolean tell) {
        if (tell && takenTarget != null)
            Services.NETWORK.sendToServer(new FarActionPayload(3, takenTarget, 0));
        // Leaves slips, full and the hit, miss and slip stamps as they are.
        takenTarget = null; done = 0; paused = false; holding = 0; sentAt = -1;
    }

    /** A cue from the server. */
    public static void receive(FarCuePayload p) {
        switch (p.kind()) {
            case 3 -> {
                // Only sets the lost thread; leaving the Far clears it in tick.
                if (p.second() > 0) threadLost = true;
                reset(false); waitRelease = true; } // no new charge until the key is released
            case 4 -> {
                warnedAt = Util.getMillis();
                reset(false); waitRelease = true;
            }
            default -> {}
        }
    }
}

package me.welbevik.unbound.client.observe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import me.welbevik.unbound.client.gui.SkyNotes;
import me.welbevik.unbound.client.gui.Texts;
import me.welbevik.unbound.client.gui.Ui;
import me.welbevik.unbound.network.ObservationPayload;
import me.welbevik.unbound.progress.Embers;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.sky.Rift;
import me.welbevik.unbound.sky.SkyFrame;
import me.welbevik.unbound.sky.SkyMap;
import me.welbevik.unbound.sky.Vent;
import me.welbevik.unbound.space.far.FarPlace;
import me.welbevik.unbound.space.far.FarPlaces;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.util.Util;

import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/** The Heat Vents, as a hunt. Pings spread as rings over the sky; hidden vents they reach answer
 *  with a blurred echo, the nearer the clearer, or are located outright when the ring was cast close
 *  to them. A found vent stays crusted until struck on its beat enough times, and then it opens.
 *  Bubbles drift across the sky to be caught, and a toll can be rung when the hunt is stuck. */
public final class VentHunt implements Hunt {

    /** Ring growth, in degrees per second. */
    static final float PING_SPEED = 55f;
    /** Largest radius at which a ring still reaches vents, in degrees. */
    static final float PING_REACH = 42f;
    /** Minimum seconds between pings. */
    private static final float PING_PAUSE = 0.7f;
    /** How close to a vent a ring has to be cast, scaled by zoom, for the vent to be located outright
     *  rather than echoed. */
    private static final float LOCK = 5f;
    /** Seconds an echo lasts before it dies. */
    static final float ECHO_SECONDS = 2.2f;
    /** The strike window, to either side of the beat. */
    static final float WINDOW = 0.17f;
    static final float LOOKAHEAD = 1.1f;
    /** Seconds a bubble takes to cross the sky. */
    static final float BUBBLE_SECONDS = 3.2f;
    /** How close to the reticle a bubble has to pass for a catch to take, scaled by zoom. */
    private static final float BUBBLE_AIM = 4.5f;
    /** Seconds before a toll lapses. */
    static final float TOLL_SECONDS = 8f;
    /** Seconds a vent's opening burst lasts. */
    static final float OPENING = 1.8f;
    static final float CRUST_FADE = 0.7f;
    /** Idle seconds before the toll presents itself. */
    private static final float STUCK_AFTER = 40f;
    /** Unanswered pings before the toll presents itself. */
    private static final int SILENT = 4;

    /** A ring in flight. {@code answered} keeps every vent to one answer however long the ring
     *  travels; {@code origin} is where it was cast. */
    record Ping(long start, Vector3f origin, Set<String> answered) {
        /**
         * Milliseconds since the cast, times 55 degrees a second. The ring reaches PING_REACH
         * after about 764 ms.
         */
        float radius(long now) { return (now - start) / 1000f * PING_SPEED; }
    }

    /** A blurred hint of where a vent is, left by a ring that reached it. */
    record Echo(Vent vent, long start, Vector3f where, float blur) { }

    /** One blow on a crust, and whether it landed in the window. */
    record Strike(Vent vent, long start, boolean hit) { }

    /** One bubble crossing the sky, climbing from where it started. */
    record Bubble(long slot, long start, Vector3f from, float rise) {
        /**
         * Runs from 0 at launch to 1 after 3200 ms and keeps growing past that. watchBubbles drops
         * the bubble once it exceeds 1.
         */
        float progress(long now) { return (now - start) / 1000f / BUBBLE_SECONDS; }

        /** Where it stands at the given progress: a weave laid over the climb, capped short of the
         *  zenith. */
        Vector3f at(float phase) {
            // Clamping freezes the bubble at its end points, so a progress slightly outside 0..1
            // still yields a valid place.
            float t = Mth.clamp(phase, 0f, 1f);
            // t * 9 gives about 1.4 sideways swings over the flight, each up to 12% of the rise.
            float yaw = SkyFrame.yaw(from) + Mth.sin(t * 9f) * rise * 0.12f;
            // Pitch is flipped from SkyFrame.pitch to climb, then flipped back by
            // SkyFrame.direction's convention. The 85 cap keeps the bubble short of the zenith.
            return SkyFrame.direction(yaw, Math.min(-SkyFrame.pitch(from) + rise * t, 85f));
        }
    }

    private final Observation observation;
    private final RandomSource random = RandomSource.create();
    /** Session start; the beat clock counts from here. */
    private final long epoch = Util.getMillis();

    final List<Ping> pings = new ArrayList<>();
    final List<Echo> echoes = new ArrayList<>();
    final List<Strike> strikes = new ArrayList<>();
    /** Time each vent was found, keyed by vent id. */
    final Map<String, Long> foundAt = new HashMap<>();
    /** Time each vent opened, keyed by vent id; entries expire once the opening has played out. */
    final Map<String, Long> openedAt = new HashMap<>();

    /** The last beat each vent was struck on, so one beat can't count twice. */
    private final Map<String, Long> struckBeat = new HashMap<>();
    /** The last beat whose drum each vent sounded. */
    private final Map<String, Long> heardBeat = new HashMap<>();

    /** The bubble in the sky, if one is abroad. */
    @Nullable Bubble bubble;
    /** Time of the last catch, or -1 once its pop has finished. */
    long caughtAt = -1L;
    /** Where the last catch burst, since the bubble itself is gone. */
    final Vector3f caughtWhere = new Vector3f();
    /** Time the next bubble launches, or -1 when none is scheduled. */
    private long bubbleDue = -1L;
    /** The slot the last bubble was launched for; static so it outlasts the screen, and reset when the
     *  game clock runs backwards. */
    private static long bubbleSlot = Long.MIN_VALUE;

    /** The vent the toll is naming, if any. */
    @Nullable Vent tolled;
    /**
     * When the toll was rung; it lapses TOLL_SECONDS later.
     */
    long tolledAt = -1L;

    /**
     * Far enough in the past that the first ping is never held back by the cooldown.
     */
    private long lastPing = -10_000L;
    /**
     * Seconds spent with a sealed vent and no progress. The toll prompt appears once this passes
     * STUCK_AFTER.
     */
    private float idle;
    /**
     * Count of consecutive rings that finished without reaching a vent.
     */
    private int silent;
    /**
     * Prompt opacity from 0 to 1.
     */
    private float promptShown;

    /** The magma anomalies; see {@link MagmaAnomalies}. */
    final MagmaAnomalies anomalies;
    /** The deep signs; see {@link DeepSigns}. */
    final DeepSigns deep;

    VentHunt(Observation observation) {
        this.observation = observation;
        this.anomalies = new MagmaAnomalies(this, observation);
        this.deep = new DeepSigns(observation);
    }

    public MagmaAnomalies anomalies() { return anomalies; }

    /** Input was heard: reset the idle and silence counters. */
    void heard() { idle = 0f; silent = 0; }

    float seconds(long now) { return (now - epoch) / 1000f; }

    /** Fully opened. */
    boolean opened(Vent vent) { return observation.stage(vent) == Observation.Stage.DONE; }

    /** Found, but still sealed. */
    boolean crusted(Vent vent) { return SkyNotes.found(vent) && observation.stage(vent) == Observation.Stage.OPEN; }

    /** Sealed and still hidden: the only vents a ping or the toll can name. */
    private List<Vent> unseen() {
        List<Vent> out = new ArrayList<>();
        for (Vent vent : SkyMap.VENTS)
            if (observation.stage(vent) == Observation.Stage.OPEN && !SkyNotes.found(vent)) out.add(vent);
        return out;
    }

    /** Whether any vent is still sealed. */
    private boolean busy() {
        for (Vent vent : SkyMap.VENTS)
            if (observation.stage(vent) == Observation.Stage.OPEN) return true;
        return false;
    }

    /** Zoom factor that aim distances are divided by. */
    private float scale() { return (float) Math.sqrt(observation.zoom); }

    /** The opened or crusted vent under the reticle, if it can be reached. */
    private @Nullable Vent ventAtAim(boolean opening) {
        for (Vent vent : SkyMap.VENTS) {
            Vector3f d = vent.direction();
            if ((opening ? opened(vent) : crusted(vent))
                    && SkyFrame.between(d, observation.aim()) < Math.max(observation.tolerance(), vent.degrees() * 0.5f)
                    && observation.reachable(d))
                return vent;
        }
        return null;
    }

    /** The opened vent under the reticle, if any. */
    @Nullable Vent openAtAim() { return ventAtAim(true); }

    /** The crusted vent under the reticle — strike target. */
    @Nullable Vent crustAtAim() { return ventAtAim(false); }

    /** Whether the uncaught bubble is within {@link #BUBBLE_AIM} of the reticle. */
    boolean bubbleAtAim() {
        Bubble b = bubble;
        return b != null && caughtAt < 0
                && SkyFrame.between(b.at(b.progress(Util.getMillis())), observation.aim()) < BUBBLE_AIM / scale();
    }

    // ---------------------------------------------------------------------------------- pings
    /** Whether the ping cooldown has passed. */
    boolean ready(long now) { return now - lastPing > 700f; }

    private void ping(long now) {
        if (!ready(now)) return;
        lastPing = now;
        // The cooldown is spent before the anomaly check, so a swallowed ping still costs the full
        // pause.
        if (anomalies.swallows(observation.aim(), now, scale())) return; // an anomaly took the ping
        pings.add(new Ping(now, new Vector3f(observation.aim()), new HashSet<>()));
        Ui.play(ModSounds.of("scope.bell"), 0.55f, 0.9f);
        Ui.play(ModSounds.layer(SoundEvents.BASALT_BREAK), 0.6f, 0.6f);
    }

    /** Advance the rings: each hidden vent a ring reaches answers once, located outright if the ring
     *  was cast close to it, echoed otherwise. */
    private void spread(long now) {
        for (Ping p : pings) {
            float radius = Math.min(p.radius(now), PING_REACH);
            anomalies.spread(p, radius, now, scale());
            // unseen() is recomputed for each ring, so a vent located by an earlier ring this
            // frame is not answered again by a later one.
            for (Vent vent : unseen()) {
                float from = SkyFrame.between(p.origin, vent.direction());
                if (from > radius) continue;
                // Set.add returns false on a repeat, so each vent answers a given ring once.
                if (!p.answered.add(vent.id())) continue;
                // The lock distance shrinks with zoom: 5 degrees at zoom 1, 2.5 at zoom 4.
                if (from < LOCK / scale()) locate(vent, now);
                else answer(vent, from, now);
            }
        }
        pings.removeIf(p -> { // a finished ring that heard nothing while vents remain counts as silence
            // Rings stay listed until 54 degrees, about 982 ms after casting. Past PING_REACH
            // their radius is capped, so they reach nothing more.
            if (p.radius(now) < PING_REACH + 12f) return false;
            // Any finished ring that heard something resets the count to zero, and so does one
            // finished after the last vent is found. Only consecutive empty rings add up towards
            // SILENT.
            silent = p.answered.isEmpty() && !unseen().isEmpty() ? silent + 1 : 0;
            return true;
        });
        echoes.removeIf(e -> now - e.start > ECHO_SECONDS * 1000f);
        strikes.removeIf(s -> now - s.start > 900L);
    }

    private void answer(Vent vent, float from, long now) {
        // t lies in 0..1, since a vent only answers inside the capped radius. A vent 21 degrees
        // from the cast gives t = 0.5, blur 8.5, and an offset of 1.2 to 3.
        float t = from / PING_REACH;
        /* The echo stands near the vent but not on it: the further the ring was cast, the further
           off and blurrier it lands. */
        Vector3f where = Rift.offset(vent.direction(), random.nextFloat() * (float) Math.PI * 2f,
                t * 6f * (0.4f + random.nextFloat() * 0.6f));
        echoes.add(new Echo(vent, now, where, 3f + t * 11f));
        // louder and higher the closer the ring was cast
        Ui.play(ModSounds.holder("scope.note"), 0.6f + (1f - t) * 0.9f, 0.5f + (1f - t) * 0.4f);
    }

    /** The vent is found: record it, clear its echoes and announce it. */
    private void locate(Vent vent, long now) {
        SkyNotes.find(vent);
        foundAt.put(vent.id(), now);
        echoes.removeIf(e -> e.vent == vent);
        idle = 0f; silent = 0;
        // A vent found by any means releases the toll that was naming it.
        if (tolled == vent) tolled = null;
        observation.toast(Texts.sky("crust.found"), Ui.CYAN, now, 3.5f);
        Ui.play(ModSounds.layer(SoundEvents.ANVIL_LAND), 0.6f, 0.35f);
        Ui.play(ModSounds.of("scope.toll"), 0.8f, 0.9f);
    }

    // ----------------------------------------------------------------------------------- the drum
    /** Strike a crust: a blow inside the window counts once per beat and opens the vent once enough
     *  have landed; a miss takes one strike back. */
    private void strike(Vent vent, long now) {
        float t = seconds(now);
        float phase = vent.toBeat(t);
        long beat = vent.beatAt(t);
        /* A beat already struck cleanly can't count again; the repeat is ignored. */
        boolean hit = Math.abs(phase) <= WINDOW;
        // Only clean hits are deduplicated. Every miss on the same beat costs another strike.
        // Long.valueOf(...).equals also copes with no beat recorded yet.
        if (hit && Long.valueOf(beat).equals(struckBeat.get(vent.id()))) return;
        strikes.add(new Strike(vent, now, hit));
        int struck = SkyNotes.struck(vent);
        if (!hit) {
            // a miss takes one strike back
            SkyNotes.setStruck(vent, Math.max(0, struck - 1));
            // This removes every toast in the rejection colour, including a pending toll-short
            // notice that uses the same colour.
            observation.toasts.removeIf(toast -> toast.color() == Ui.RED); // don't stack the rejection under itself
            observation.toast(Texts.sky("crust.miss"), Ui.RED, now, 1.8f);
            Ui.play(ModSounds.layer(SoundEvents.NOTE_BLOCK_BASS), 0.6f, 0.8f);
            Ui.play(ModSounds.of("scope.hiss"), 1.4f, 0.25f);
            return;
        }
        struckBeat.put(vent.id(), beat); // the beat is spent
        struck++;
        SkyNotes.setStruck(vent, struck);
        idle = 0f;
        // Reaching the exact required count opens the vent. Both blows grow louder with the
        // fraction of strikes landed.
        boolean open = struck >= vent.strikes();
        Ui.play(open ? ModSounds.layer(SoundEvents.ANVIL_LAND) : ModSounds.of("scope.strike"), 0.7f + 0.5f * struck / vent.strikes(), 0.45f);
        Ui.play(ModSounds.layer(SoundEvents.DEEPSLATE_BREAK), 0.6f + 0.6f * struck / vent.strikes(), 0.9f);
        if (open) open(vent, now);
    }

    /** Sound the drum of the crust under the reticle on each of its beats. */
    private void listen(long now) {
        Vent vent = crustAtAim();
        if (vent == null) return;
        float t = seconds(now);
        float phase = vent.toBeat(t);
        long beat = vent.beatAt(t);
        /* Just after the beat lands, once per beat, deduped the way the strike is. */
        if (phase <= 0f && phase > -0.15f && !Long.valueOf(beat).equals(heardBeat.get(vent.id()))) {
            heardBeat.put(vent.id(), beat);
            Ui.play(ModSounds.holder("scope.drum"), 0.6f, 0.9f);
            Ui.play(ModSounds.layer(SoundEvents.WARDEN_HEARTBEAT), 0.8f, 0.5f);
        }
    }

    /** Open the vent: report it, play the burst and a rising chord, and announce it with its reward. */
    private void open(Vent vent, long now) {
        idle = 0f; silent = 0;
        openedAt.put(vent.id(), now);
        observation.reach(vent.progressId());
        observation.report(ObservationPayload.Kind.VENT, vent.id());
        Ui.play(ModSounds.of("scope.burst"), 0.6f, 0.5f);
        Ui.play(ModSounds.layer(SoundEvents.BLAZE_SHOOT), 0.5f, 0.6f);
        Ui.play(ModSounds.layer(SoundEvents.BELL_RESONATE), 0.6f, 1f);
        // a rising chord, one note at a time
        float[] chord = {0.5f, 0.63f, 0.75f, 1f};
        // The notes fall 500, 670, 840 and 1010 ms after opening.
        for (int i = 0; i < chord.length; i++)
            observation.note(now + 500 + i * 170L, Holder.direct(ModSounds.layer(SoundEvents.NOTE_BLOCK_BELL)), chord[i], 0.9f);
        // the vent's name first, then the reward
        observation.toast(Component.empty().append(Texts.sky("vent.opened")).append(": ").append(Texts.name(vent)),
                Ui.GOLD, now + 600, 3.5f);
        observation.toast(Texts.sky("embers.gained", Embers.reward(vent)), Ui.GOLD, now + 1100, 3.5f);
    }

    // ---------------------------------------------------------------------------------- bubbles
    /** Expire a finished bubble and schedule the next: at most one per slot, timed so its flight ends
     *  before the slot does. */
    private void watchBubbles(ClientLevel level, long now) {
        if (bubble != null && bubble.progress(now) > 1f) {
            bubble = null; // it drifted off uncaught
            Ui.play(ModSounds.of("scope.pop"), 1f, 0.5f);
        }
        // The catch burst is kept for 700 ms, then cleared.
        if (caughtAt >= 0 && now - caughtAt > 700L) caughtAt = -1L;
        long slot = Embers.slot(level.getGameTime());
        /* The game clock went back: forget the old slot so bubbles can come again. */
        if (bubbleSlot != Long.MIN_VALUE && slot < bubbleSlot - 1L) bubbleSlot = Long.MIN_VALUE;
        // At most one bubble per slot: a slot is spent as soon as a bubble launches for it.
        if (observation.open() && bubble == null && slot > bubbleSlot) {
            // Ticks left in the current 320-tick cycle, at 50 ms a tick. At game time 100 that is
            // 220 ticks, or 11000 ms.
            long untilSlot = (Embers.BUBBLE_PERIOD - Math.floorMod(level.getGameTime(), Embers.BUBBLE_PERIOD)) * 50L;
            long flight = (long) (BUBBLE_SECONDS * 1000f);
            if (bubbleDue < 0 && untilSlot > flight + 1500L)
                bubbleDue = now + 1000 + (long) (random.nextFloat() * Math.min(5000L, untilSlot - flight - 1500L));
            if (bubbleDue >= 0 && now >= bubbleDue) {
                bubbleDue = -1L;
                launchBubble(slot, now);
            }
        } else bubbleDue = -1L; // nothing is scheduled while closed, while a bubble flies, or once the slot is spent
    }

    /** Launch a bubble for the given slot near the reticle; false if its start would be out of range. */
    public boolean launchBubble(long bubbleSlot, long now) {
        // This is an angular distance: 8 to 16 degrees at zoom 1, shrinking as zoom
        // grows.
        float offset = (8f + random.nextFloat() * 8f) / observation.zoom; // start distance from the reticle
        /* A random direction off the reticle for the start point. */
        float arc = (float) Math.PI / 2f + (random.nextFloat() - 0.5f) * 2.2f;
        Vector3f a = observation.aim();
        // Dividing by the cosine of elevation keeps the angular offset roughly the same at any
        // height. The 0.3 floor stops the yaw step from blowing up near the poles.
        float yaw = SkyFrame.yaw(a) + Mth.cos(arc) * offset / Math.max(0.3f, Mth.sqrt(1f - a.y * a.y));
        float pitch = -SkyFrame.pitch(a) - Mth.sin(arc) * offset;
        // A start this low is refused and the caller gets false. No state has changed yet at this
        // point.
        if (pitch < -84f) return false;
        bubble = new Bubble(bubbleSlot, now, SkyFrame.direction(yaw, pitch), (9f + random.nextFloat() * 5f) / observation.zoom);
        // This assigns the static field; the parameter of the same name shadows it.
        VentHunt.bubbleSlot = bubbleSlot;
        caughtAt = -1L;
        Ui.play(ModSounds.of("scope.pop"), 0.7f, 0.6f);
        return true;
    }

    /** Catch the bubble under the reticle and report it. Returns whether there was one to catch. */
    private boolean catchBubble(long now) {
        Bubble b = bubble;
        // The aim is checked again here because primary can fire without a prior bubbleAtAim
        // check.
        if (b == null || !bubbleAtAim() || b.progress(now) < 0 || b.progress(now) > 1) return false;
        caughtAt = now;
        caughtWhere.set(b.at(b.progress(now))); // the bubble drifts as it climbs — the prize bursts where it was taken
        observation.report(ObservationPayload.Kind.BUBBLE, String.valueOf(b.slot()));
        bubble = null;
        observation.toast(Texts.sky("embers.gained", 1), Ui.GOLD, now, 2.4f);
        Ui.play(ModSounds.layer(SoundEvents.LAVA_POP), 1.4f, 0.9f);
        Ui.play(ModSounds.of("scope.reward"), 0.7f, 0.5f);
        return true;
    }

    // ------------------------------------------------------------------------------------ toll
    /** The toll's target: the hidden vent nearest the reticle, if there is one and the observation is
     *  open. */
    @Nullable Vent tollTarget() {
        if (!observation.open()) return null;
        Vent best = null;
        float bestAngle = Float.MAX_VALUE;
        for (Vent vent : unseen()) {
            float angle = SkyFrame.between(vent.direction(), observation.aim());
            if (angle < bestAngle) { bestAngle = angle; best = vent; }
        }
        return best;
    }

    /** Ring the toll for the hidden vent nearest the reticle, unless it can't be paid for. */
    @Override
    public void hint() {
        // The deep signs get first claim on the toll. When they take it, no vent is tolled.
        if (deep.toll(Util.getMillis())) return;
        Vent target = tollTarget();
        // Only one toll stands at a time. It clears when its vent is found or after TOLL_SECONDS.
        if (target == null || tolled != null) return;
        long now = Util.getMillis();
        int price = 3;
        // A free observation skips the price check entirely.
        if (!observation.free() && observation.currency() < price) {
            observation.toasts.removeIf(t -> t.color() == Ui.RED); // pressing twice must not read twice
            observation.toast(Texts.sky("toll.short", price), Ui.RED, now, 2.4f);
            Ui.play(ModSounds.holder("scope.deny"), 0.6f, 0.8f);
            return;
        }
        tolled = target;
        tolledAt = now;
        idle = 0f; silent = 0;
        observation.report(ObservationPayload.Kind.TOLL, "");
        // Ringing the toll restarts the ping cooldown, just like a ping.
        lastPing = now;
        // The answered set starts with the target, so this ring never echoes or locates the tolled
        // vent itself. Because the set is never empty, the ring also resets the silence count when
        // it finishes.
        pings.add(new Ping(now, new Vector3f(observation.aim()), new HashSet<>(List.of(target.id()))));
        observation.toast(Texts.sky("toll.heard"), Ui.CYAN, now, 3.0f);
        Ui.play(ModSounds.of("scope.bell"), 0.4f, 1f);
        Ui.play(ModSounds.layer(SoundEvents.BELL_RESONATE), 0.5f, 1f);
    }

    @Override
    public float promptShown() { return promptShown; }

    // ----------------------------------------------------------------------------------- the Hunt

    @Override
    public void frame(ClientLevel level, float dt, long now) {
        spread(now);
        anomalies.frame(dt, now);
        deep.frame(now);
        watchBubbles(level, now);
        if (tolled != null && now - tolledAt > TOLL_SECONDS * 1000f) tolled = null;
        // The name toast ends 4100 ms after opening and the reward toast 4600 ms after. Keeping
        // entries for 5800 ms outlasts both.
        openedAt.values().removeIf(t -> now - t > (OPENING + 4f) * 1000f); // safely past the toast that names it

        // While closed, the drum stays silent, idle stops counting and the prompt holds its level.
        if (!observation.open()) return;
        listen(now);

        // The toll prompt fades in when the hunt is stuck: idle too long, or too many unanswered pings.
        if (busy()) idle += dt;
        boolean shown = tolled == null && tollTarget() != null && (idle > STUCK_AFTER || silent >= SILENT);
        // The prompt fades fully in or out over 0.35 seconds.
        promptShown = Mth.clamp(promptShown + (shown ? dt : -dt) / 0.35f, 0f, 1f);
    }

    @Override
    public void primary(long now) {
        // Click priority runs: deep signs, bubble, crust, anomalies, then a ping.
        if (deep.primary(now)) return;
        if (catchBubble(now)) return;

        // A crust under the reticle takes the click before anomalies and pings.
        Vent strike = crustAtAim();
        if (strike != null) { strike(strike, now); return; }

        if (anomalies.primary(now)) return;
        deep.pressed(now);
        ping(now);
    }

    @Override
    public void holding(boolean down) { deep.holding(down, Util.getMillis()); }

    /** The bubble's current place in the sky, or null without one. */
    public @Nullable Vector3f bubbleWhere() {
        Bubble b = bubble;
        return b == null ? null : b.at(b.progress(Util.getMillis()));
    }

    /** Where the drum stands for a vent right now — the same number {@link #strike} reads a blow by. */
    public float toBeat(Vent vent) { return vent.toBeat(seconds(Util.getMillis())); }

    /** Force the deep signs' hold state. */
    public void deepHold(boolean held) { deep.forced = held; }

    /** Sky direction of a far place, or null for an unknown id. */
    public @Nullable Vector3f deepWhere(String worldId) {
        FarPlace place = FarPlaces.byId(worldId);
        return place == null ? null : DeepSigns.where(place);
    }

    public float deepToBeat(String worldId) { return deep.toBeat(worldId, Util.getMillis()); }

    public String deepState(String worldId) { return deep.state(worldId, Util.getMillis()); }
}

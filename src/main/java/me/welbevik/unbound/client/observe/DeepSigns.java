package me.welbevik.unbound.client.observe;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import me.welbevik.unbound.client.ClientProgress;
import me.welbevik.unbound.client.gui.Texts;
import me.welbevik.unbound.client.gui.Ui;
import me.welbevik.unbound.network.ObservationPayload;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.sky.Rift;
import me.welbevik.unbound.sky.SkyFrame;
import me.welbevik.unbound.space.far.FarPlace;
import me.welbevik.unbound.space.far.FarPlaces;
import me.welbevik.unbound.space.far.FarRoads;
import me.welbevik.unbound.space.far.deep.DeepPlaces;
import me.welbevik.unbound.space.far.deep.DeepPulse;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;

import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * The deep tool: a cone of the Earth's layers opened around the nadir, from the surface down to
 * the heart. Each deep place answers the strike with an echo that returns after a delay set by
 * its depth, then keeps beating its own pulse ({@link DeepPulse}). Hitting a run of those beats
 * while aiming at the place records it; a toll marks the nearest unknown place for a while.
 */
final class DeepSigns {

    /** Seconds the strike must be held before the cone rises. */
    static final float HOLD = 1.5f;
    /** Seconds for the sweep front to reach the heart. */
    static final float WAVE = 3.2f;
    /** Seconds the cone stays open after the last action. */
    static final float SHOWN = 18.0f;

    // Layer tops, kilometres — each boundary is drawn as a ring and heard as the sweep crosses it.
    private static final float[] TOPS = {35f, 410f, 660f, 2700f, 2891f, 5150f};
    /** Band colours, ground to heart. */
    private static final int[] TONES = {0xFF3A2C26, 0xFF3C5428, 0xFF2448A8, 0xFF8E6428,
            0xFF4A2234, 0xFFD8661A, 0xFFFFD08A};

    private static final int HOT = 0xFFFFF0C0;
    private static final int HEAT = 0xFFFF7A2C;
    private static final Vector3f NADIR = new Vector3f(0, -1, 0);
    private static final int AROUND = 48;

    private final Observation observation;

    private static final String GIANT = "boss/last_giant";

    private long holdStart = -1;
    private long lockedStart = -1;
    private boolean fired;

    /** When the cone last rose; -1 before the first strike. */
    long struckAt = -1;
    private long lastAction = -1;

    // Pattern progress per place; runs and beats are cleared on every strike.
    private final Map<String, Integer> hits = new HashMap<>();
    private final Map<String, Long> lastBeat = new HashMap<>();
    private final Map<String, Long> hitAt = new HashMap<>();
    /** The last pulse beat sounded per place during this strike. */
    private final Map<String, Long> heardBeat = new HashMap<>();
    /** Places found this session by matching their pulse. */
    private final Set<String> recorded = new HashSet<>();
    private long missAt = -1;
    /** The deepest boundary already heard (index into TOPS), per strike. */
    private int heardLayer = -1;
    private @Nullable String tolled;
    private long tolledAt = -1;
    private boolean told;
    /** Keeps the hold going while the key itself is not held. */
    boolean forced;

    /** The pitch in force as the cone rose, eased toward {@link #TILT}; NaN when no tilt is under way. */
    private float tiltFrom = Float.NaN;

    /** The pitch the view is eased down to when the cone rises. */
    private static final float TILT = 74.0f;
    /** Display radius of the surface ring. */
    static final float SURFACE = 56.0f;

    /**
     * Shared scratch buffers for projections. band writes all four and ring writes point and
     * anchor, so a value in them is only valid until the next such call.
     */
    private final float[] spot = new float[2];
    private final float[] point = new float[2];
    private final float[] anchor = new float[2];
    private final float[] corner = new float[2];

    DeepSigns(Observation observation) {
        this.observation = observation;
    }

    /** The tool is available once the rings are earned, or with infinite materials. */
    static boolean unlocked() {
        Minecraft minecraft = Minecraft.getInstance();
        // && binds tighter than ||, so infinite materials only count when a player exists.
        return ClientProgress.get().has("ringwright/rings")
                || minecraft.player != null && minecraft.player.hasInfiniteMaterials();
    }

    private static String key(String name) {
        return "space.unbound.far.deep.scope." + name;
    }

    private static List<FarPlace> places() {
        return FarPlaces.of(FarRoads.DEEP);
    }

    /** Known through the saved record or found during this session. */
    private boolean known(FarPlace place) {
        return ClientProgress.get().has(place.record()) || recorded.contains(place.id());
    }

    boolean active(long now) {
        // Strikes, hits and tolls all refresh lastAction, keeping the cone open 18000 ms past the
        // latest of them.
        return struckAt >= 0 && now - lastAction < SHOWN * 1000.0f;
    }

    /** 0..1 display amount: fades in after the strike and out before the cone closes. */
    float amount(long now) {
        if (struckAt < 0) {
            return 0f;
        }
        // Fades in over 600 ms and out over the final 1200 ms. For example, 17.4 s after the last
        // action, ebb is 0.5.
        float grow = Mth.clamp((now - struckAt) / 600.0f, 0f, 1f);
        float ebb = Mth.clamp((lastAction + SHOWN * 1000.0f - now) / 1200.0f, 0f, 1f);
        return Ui.easeInOut(Math.min(grow, ebb));
    }

    /** Seconds since the cone rose. */
    private float since(long now) {
        return (now - struckAt) / 1000.0f;
    }

    /** Display radius of a depth: {@link #SURFACE} at the ground, shrinking linearly to zero at the heart. */
    static float radius(float depthKm) {
        // Depth maps linearly onto the cone, from SURFACE at 0 km to 0 at 6371 km. For example,
        // 660 km gives 56 × (1 − 0.104) ≈ 50.2, and 2891 km gives about 30.6.
        float t = Mth.clamp(depthKm / 6371.0f, 0f, 1f);
        return SURFACE * (1.0f - t);
    }

    /** Canvas direction of a place's echo; its azimuth is shifted by {@link DeepEchoes#shift}. */
    static Vector3f where(FarPlace place) {
        // The elevation is −90 plus the radius, so the radius acts as the angle from the nadir and
        // the cone spans 56 around straight down.
        return SkyFrame.direction(place.azimuth() + DeepEchoes.shift(place), -90.0f + radius(place.distance()));
    }

    /** Seconds for a place's echo to come back up, growing with depth. */
    static float echo(float depthKm) {
        // The base delay runs from 0.4 s at the surface to 6.8 s at the heart. For example, 2891
        // km gives 6.4 × 0.454 + 0.4 ≈ 3.3 s, before DeepEchoes.lag is added.
        return 6.4f * Mth.clamp(depthKm / 6371.0f, 0f, 1f) + 0.4f + DeepEchoes.lag(depthKm);
    }

    /** Starts charging the strike, or the locked notice when the tool is not yet earned. */
    void pressed(long now) {
        if (unlocked()) {
            holdStart = now;
            fired = false;
        } else if (ClientProgress.get().has(GIANT)) {
            lockedStart = now;
        }
    }

    void holding(boolean held, long now) {
        // Releasing the key, unless forced, or closing the observation cancels both the charge and
        // the locked notice.
        if (!held && !forced || !observation.open()) {
            holdStart = -1;
            lockedStart = -1;
            fired = false;
            return;
        }
        // fired stops a single hold from striking more than once.
        if (holdStart >= 0 && !fired && now - holdStart >= HOLD * 1000.0f) {
            fired = true;
            strike(now);
        }
        if (lockedStart >= 0 && now - lockedStart >= HOLD * 1000.0f) {
            lockedStart = -1;
            Ui.play(ModSounds.layer(SoundEvents.BASALT_BREAK), 0.3f, 0.6f); // a dull latch
            observation.toast(Component.translatable(key("locked")), Ui.TEXT_DIM, now, 4.0f);
        }
    }

    /** 0..1 while the strike is charging, 0 otherwise. */
    float charge(long now) {
        return holdStart >= 0 && !fired ? Mth.clamp((now - holdStart) / (HOLD * 1000.0f), 0f, 1f) : 0f;
    }

    private void strike(long now) {
        Minecraft minecraft = Minecraft.getInstance();
        // Tilt only when the player looks less far down than TILT, so the view is never pulled
        // back up.
        tiltFrom = minecraft.player != null && minecraft.player.getXRot() < TILT
                ? minecraft.player.getXRot() : Float.NaN;
        struckAt = now;
        lastAction = now;
        // A strike resets runs and heard sounds, but keeps recorded places, hit glints and any
        // toll.
        hits.clear();
        lastBeat.clear();
        heardBeat.clear();
        heardLayer = -1;
        Ui.play(ModSounds.of("scope.bell"), 0.3f, 1.0f);
        Ui.play(ModSounds.layer(SoundEvents.BASALT_BREAK), 0.35f, 0.9f);
        Ui.play(ModSounds.layer(SoundEvents.ANVIL_LAND), 0.35f, 0.6f);
        Ui.play(ModSounds.layer(SoundEvents.RESPAWN_ANCHOR_DEPLETE), 0.5f, 0.6f);
        observation.toast(Component.translatable(key("struck")), HEAT, now, 3.0f);
    }

    /** A click on the beat of the aimed place extends its run; a long enough run records the
     * place, a click off the beat resets it. Returns true when consumed. */
    boolean primary(long now) {
        if (!active(now)) {
            return false;
        }
        // Every click in an open cone also restarts the strike charge, so keeping the button down
        // for HOLD seconds strikes anew and clears all runs.
        pressed(now);
        FarPlace place = atAim(now);
        if (place != null && !known(place)) {
            DeepPulse.Pulse pulse = DeepPulse.of(place);
            // Clicks before the echo has returned are ignored.
            float arrive = echo(place.distance());
            float elapsed = since(now) - arrive;
            // Clicks up to 0.2 s early still count, matching the early window in atAim.
            if (elapsed < -0.2f) {
                return true;
            }
            DeepPulse.Near near = DeepPulse.near(pulse, elapsed);
            Long last = lastBeat.get(place.id());
            // The hit window is 0.17 s on either side of the nearest beat.
            if (Math.abs(near.off()) <= 0.17f) {
                // The same beat cannot score twice.
                if (last != null && near.beat() == last) {
                    return true;
                }
                // A run only grows on the beat right after the last scored one. Any gap, or a
                // first hit, starts again at 1.
                int run = last != null && near.beat() == last + 1
                        ? hits.getOrDefault(place.id(), 0) + 1 : 1;
                hits.put(place.id(), run);
                lastBeat.put(place.id(), near.beat());
                hitAt.put(place.id(), now);
                lastAction = now;
                Ui.play(ModSounds.of("scope.bell"), 0.9f + 0.15f * run, 0.6f);
                Ui.play(ModSounds.layer(SoundEvents.LAVA_POP), 0.8f, 0.5f);
                // A place needs at least two beats in a row even when its pulse has length 1.
                // After recording, lastBeat stays set, but the place is now known and further
                // clicks skip it.
                if (run >= Math.max(2, pulse.length())) {
                    observation.report(ObservationPayload.Kind.PATTERN, place.id());
                    observation.reach(place.record());
                    recorded.add(place.id());
                    observation.toast(Component.translatable(key("found"), place.name()),
                            0xFF000000 | place.tint(), now, 4.0f);
                    Ui.play(ModSounds.layer(SoundEvents.AMETHYST_BLOCK_RESONATE), 0.6f, 1.0f);
                    Ui.play(ModSounds.layer(SoundEvents.CONDUIT_ACTIVATE), 0.9f, 0.7f);
                    hits.remove(place.id());
                }
            } else {
                // A miss clears this place's run.
                hits.remove(place.id());
                lastBeat.remove(place.id());
                missAt = now;
                Ui.play(ModSounds.of("scope.rock"), 0.5f, 0.5f);
            }
            // Any click while the cone is active is consumed, even with nothing under the aim or
            // on a known place.
            return true;
        }
        return true;
    }

    private @Nullable FarPlace atAim(long now) {
        FarPlace best = null;
        float bestOff = Float.MAX_VALUE;
        for (FarPlace place : places()) {
            // a place can be aimed at only once its echo is about to return
            if (since(now) < echo(place.distance()) - 0.2f) {
                continue;
            }
            float off = SkyFrame.between(where(place), observation.aim());
            // Only places within the widened tolerance (at least 5) are candidates; the closest
            // one wins. Known places can win too.
            if (off < Math.max(observation.tolerance() * 1.5f, 5.0f) && off < bestOff) {
                bestOff = off;
                best = place;
            }
        }
        return best;
    }

    /** Marks the unknown place nearest the aim for a while, at a cost unless free. Returns true when consumed. */
    boolean toll(long now) {
        if (!active(now)) {
            return false;
        }
        FarPlace best = null;
        float bestOff = Float.MAX_VALUE;
        for (FarPlace place : places()) {
            // The toll takes the nearest unknown place with no distance limit. It returns before
            // the cooldown check when every place is known.
            float off = SkyFrame.between(where(place), observation.aim());
            if (!known(place) && off < bestOff) {
                bestOff = off;
                best = place;
            }
        }
        if (best == null) {
            return true;
        }
        // The 8000 ms cooldown equals the time the mark is drawn in paint, so a new toll cannot
        // replace a mark that is still showing.
        if (tolled != null && now - tolledAt < 8000) {
            return true;
        }
        int toll = 3;
        // The balance is only compared here, never reduced. Free observation skips the check.
        if (!observation.free() && observation.currency() < toll) {
            observation.toast(Texts.sky("toll.short", toll), Ui.RED, now, 2.4f);
            Ui.play(ModSounds.holder("scope.deny"), 0.6f, 0.8f);
            return true;
        }
        tolled = best.id();
        tolledAt = now;
        lastAction = now;
        observation.report(ObservationPayload.Kind.TOLL, "");
        observation.toast(Component.translatable(key("toll")), Ui.CYAN, now, 3.0f);
        Ui.play(ModSounds.of("scope.toll"), 0.4f, 1.0f);
        return true;
    }

    /** Per frame: the one-time hint, the view tilt, and the layer and pulse sounds. */
    void frame(long now) {
        if (!told && unlocked() && observation.open()
                && places().stream().anyMatch(place -> !known(place))) {
            told = true;
            observation.toast(Component.translatable(key("hint")), HEAT, now, 6.0f);
        }
        if (!active(now)) {
            return;
        }
        float t = since(now);
        // Ease the pitch from where it was down to TILT.
        Minecraft minecraft = Minecraft.getInstance();
        if (!Float.isNaN(tiltFrom) && minecraft.player != null) {
            float back = Ui.easeInOut(Mth.clamp(t / 0.8f, 0f, 1f));
            float pitch = Mth.lerp(back, tiltFrom, TILT);
            minecraft.player.setXRot(pitch);
            // Setting xRotO as well keeps the partial-tick interpolation from blending back toward
            // the old pitch.
            minecraft.player.xRotO = pitch;
            // Once the 0.8 s ease completes, the NaN stops any further pitch writes for this
            // strike.
            if (t >= 0.8f) {
                tiltFrom = Float.NaN;
            }
        }
        // Layer reports: a low rumble when the sweep front crosses some of the boundaries.
        for (int i = 0; i < TOPS.length; i++) {
            // A boundary is due when the sweep reaches it, at the same linear rate as the drawn
            // front: 660 km is due after 3.2 × 660 / 6371 ≈ 0.33 s, and 5150 km after about 2.59
            // s.
            float due = WAVE * TOPS[i] / 6371.0f;
            // heardLayer makes each boundary sound once per strike. If a slow frame passes several
            // boundaries at once, they are all marked in order.
            if (i <= heardLayer || t < due) {
                continue;
            }
            heardLayer = i;
            // Only these four tops rumble. 35 km and 2700 km still advance heardLayer, but
            // silently.
            if (TOPS[i] == 410 || TOPS[i] == 660 || TOPS[i] == 2891 || TOPS[i] == 5150) {
                Ui.play(ModSounds.of("scope.rock"), 0.4f + 0.05f * i, 0.35f);
            }
        }
        // Each returned echo sounds its pulse beats, quieter once the place is known.
        for (FarPlace place : places()) {
            float elapsed = t - echo(place.distance());
            if (elapsed < 0) {
                continue;
            }
            DeepPulse.Pulse pulse = DeepPulse.of(place);
            DeepPulse.Near near = DeepPulse.near(pulse, elapsed);
            Long heard = heardBeat.get(place.id());
            // Sound only in the first 0.12 s after a beat, and only for a beat index higher than
            // the last one sounded. This makes each beat play once, even across several frames.
            if (near.off() >= 0 && near.off() < 0.12f && (heard == null || near.beat() > heard)) {
                heardBeat.put(place.id(), near.beat());
                // Here the phrase's first beat is the accented one; the drawing instead marks the
                // last beat (length − 1).
                boolean beat = Math.floorMod(near.beat(), pulse.length()) == 0;
                Ui.play(ModSounds.of("scope.bell"), known(place) ? 0.7f : beat ? 1.1f : 0.95f,
                        known(place) ? 0.15f : 0.4f);
                if (place == DeepPlaces.RINGWOODITE_SEA && !beat) {
                    Ui.play(ModSounds.layer(SoundEvents.FIRE_EXTINGUISH), 0.6f, 0.2f);
                    continue;
                }
                if (place == DeepPlaces.BRIDGMANITE_HALLS && !beat) {
                    Ui.play(ModSounds.layer(SoundEvents.AMETHYST_BLOCK_RESONATE), 0.4f, 0.25f);
                }
            }
        }
    }

    /** Draws one place's echo: its arrival, its pulse, the coming beats and the run so far. */
    private void echoOf(SkyBrush brush, SkyView view, SkyPainter painter, FarPlace place, float t, long now, float amount) {
        // before receives the unscaled amount and runs even while the echo is still travelling;
        // only the later drawing is scaled by faint.
        DeepEchoes.before(brush, view, place, t, amount);
        amount *= DeepEchoes.faint(place);
        float arrive = echo(place.distance());
        float age = t - arrive;
        if (age < 0) {
            return; // the echo is still on the way up
        }
        // Forces full alpha onto the place's tint.
        int tint = 0xFF000000 | place.tint();
        boolean fresh = !known(place);
        if (fresh && age < 1.4f) {
            // The arrival: a ring swelling out at the place's depth.
            float swell = 1.0f - age / 1.4f;
            ring(brush, view, radius(place.distance()), 2.0f + 5.0f * swell, Ui.alpha(tint, 0.8f * swell * amount));
        }
        if (!view.project(where(place), spot)) {
            return;
        }
        float reveal = Mth.clamp(age / 0.4f, 0f, 1f) * amount;
        // Off-screen unknown places are pointed at from the edge.
        if (!view.onScreen(spot[0], spot[1], 40.0f)) {
            if (fresh) {
                edge(brush, view, place, age, tint, reveal);
            }
            return;
        }
        // The arrival flash on the point itself.
        if (fresh && age < 1.2f) {
            float flare = age / 1.2f;
            brush.centered("observatory/glow", spot[0], spot[1], Math.round(120 + 160 * flare),
                    Ui.alpha(tint, 0.6f * (1 - flare) * amount));
            brush.arc(spot[0], spot[1], 16 + 220 * flare, 0, (float) (Math.PI * 2), 4.0f,
                    Ui.alpha(HOT, 0.9f * (1 - flare) * amount));
            brush.arc(spot[0], spot[1], 10 + 130 * flare, 0, (float) (Math.PI * 2), 2.5f,
                    Ui.alpha(tint, 0.8f * (1 - flare) * amount));
        }
        // A known place is just a quiet dot.
        if (known(place)) {
            brush.centered("observatory/glow", spot[0], spot[1], 40,
                    Ui.alpha(tint, 0.35f * reveal));
            brush.arc(spot[0], spot[1], 9, 0, (float) (Math.PI * 2), 1.5f, Ui.alpha(tint, 0.7f * reveal));
            return;
        }
        DeepPulse.Pulse pulse = DeepPulse.of(place);
        DeepPulse.Near near = DeepPulse.near(pulse, age);
        // flash is 1 on the beat and falls to 0 within 0.25 s after it. Before the beat it stays
        // 0.
        float flash = near.off() >= 0 ? Math.max(0f, 1f - near.off() / 0.25f) : 0f;
        int tone = Math.floorMod(near.beat(), pulse.length());
        boolean beat = tone == pulse.length() - 1;
        // On the last beat of its phrase the ringwoodite sea trails glows along its ring.
        if (place == DeepPlaces.RINGWOODITE_SEA && beat && near.off() >= 0 && near.off() < 1.2f) {
            float life = 1.0f - near.off() / 1.2f;
            for (int back = 1; back <= 4; back++) {
                // Each trailing glow lags a further 2.2 in azimuth, stretching as the beat ages.
                // Their size and alpha shrink with distance.
                float swept = place.azimuth() + back * 2.2f * (1.0f + near.off());
                if (view.project(SkyFrame.direction(swept, -90.0f + radius(place.distance())), point)) {
                    brush.centered("observatory/glow", point[0], point[1], Math.round(36 - 4 * back),
                            Ui.alpha(0xFF6AA0FF, life * 0.35f * reveal / back));
                }
            }
        }
        if (flash > 0) {
            float dot = radius(place.distance());
            for (int side = 1; side <= 4; side++) {
                for (int dir = -1; dir <= 1; dir += 2) {
                    float arc = place.azimuth() + dir * side * 5.0f;
                    if (view.project(SkyFrame.direction(arc, -90.0f + dot), point)) {
                        brush.centered("observatory/glow", point[0], point[1], Math.round(54 - 6 * side),
                                Ui.alpha(tint, flash * 0.65f * (1 - side / 5.0f) * reveal));
                    }
                }
            }
        }
        brush.centered("observatory/glow", spot[0], spot[1], Math.round(60 + 70 * flash),
                Ui.alpha(tint, (0.45f + 0.5f * flash) * reveal));
        brush.centered("observatory/glow", spot[0], spot[1], Math.round(20 + 26 * flash),
                Ui.alpha(HOT, (0.4f + 0.6f * flash) * reveal));
        float r = 14;
        brush.arc(spot[0], spot[1], r, 0, (float) (Math.PI * 2), 1.5f, Ui.alpha(tint, 0.8f * reveal));
        // Up to three shells closing in on the coming beats.
        double after = DeepPulse.next(pulse, age - 0.05);
        for (int trail = 0; trail < 3; trail++) {
            float wait = (float) (after - age);
            if (wait > 1.1f) {
                break;
            }
            // A shell closes from r + 34 = 48 down to r = 14 over the last 1.1 s before its beat.
            float far = Mth.clamp(wait / 1.1f, 0f, 1f);
            brush.arc(spot[0], spot[1], r + far * 34, 0, (float) (Math.PI * 2), 1.5f,
                    Ui.alpha(HOT, (1 - far) * 0.8f * reveal));
            after = DeepPulse.next(pulse, after + 0.01);
        }
        // Dots for the run: filled as hits land.
        int done = hits.getOrDefault(place.id(), 0);
        int total = Math.max(2, pulse.length());
        for (int i = 0; i < total; i++) {
            // Dots are 9 apart and centred on the place. For example, total 4 gives offsets −13.5,
            // −4.5, 4.5 and 13.5.
            float cx = spot[0] + (i - (total - 1) / 2.0f) * 9.0f;
            brush.disc(cx, spot[1] - r - 9.0f, 2.5f,
                    i < done ? Ui.alpha(HOT, reveal) : Ui.alpha(tint, 0.4f * reveal));
        }
        Long landed = hitAt.get(place.id());
        if (landed != null && now - landed < 350) {
            float glint = 1.0f - (now - landed) / 350.0f;
            brush.centered("observatory/glow", spot[0], spot[1], 90, Ui.alpha(HOT, 0.6f * glint));
        }
    }

    /** Off-screen place: a glow and a double chevron at the screen edge in its direction,
     * brightening on its pulse. Expects the place's projection in {@code spot}. */
    private void edge(SkyBrush brush, SkyView view, FarPlace place, float age, int tint, float reveal) {
        float centerX = view.centerX(), centerY = view.centerY();
        float deltaX = spot[0] - centerX, deltaY = spot[1] - centerY;
        float len = Mth.sqrt(deltaX * deltaX + deltaY * deltaY);
        // With no usable bearing when the point projects onto the centre, nothing is drawn.
        if (len < 1.0f) {
            return;
        }
        float ux = deltaX / len, uy = deltaY / len;
        float inset = 34.0f;
        // The tip sits where the bearing first meets a rectangle inset 34 from each screen edge.
        // The 1e-3 floor avoids dividing by zero on axis-aligned bearings.
        float dist = Math.min((centerX - inset) / Math.max(1.0e-3f, Math.abs(ux)),
                (centerY - inset) / Math.max(1.0e-3f, Math.abs(uy)));
        float tipx = centerX + ux * dist, tipy = centerY + uy * dist;
        DeepPulse.Near near = DeepPulse.near(DeepPulse.of(place), age);
        float flash = near.off() >= 0 ? Math.max(0f, 1f - near.off() / 0.3f) : 0f;
        brush.centered("observatory/glow", tipx, tipy, Math.round(70 + 50 * flash),
                Ui.alpha(tint, (0.45f + 0.5f * flash) * reveal));
        float px = -uy, py = ux; // perpendicular to the tip's bearing
        for (int s = 0; s < 2; s++) {
            float size = 16 + s * 6;
            // The inner chevron sits 10 ahead of the tip with size 16; the outer one sits 4 behind
            // with size 22.
            float bx = tipx + ux * (10 - s * 14), by = tipy + uy * (10 - s * 14);
            int color = Ui.alpha(s == 0 ? HOT : tint, (0.7f + 0.3f * flash) * reveal);
            brush.line(bx, by, bx - ux * size + px * size * 0.75f, by - uy * size + py * size * 0.75f, 3.5f, color);
            brush.line(bx, by, bx - ux * size - px * size * 0.75f, by - uy * size - py * size * 0.75f, 3.5f, color);
        }
    }

    /** Time until the nearest beat of a place's pulse — NaN when not active or not yet returned. */
    float toBeat(String place, long now) {
        FarPlace farPlace = FarPlaces.byId(place);
        if (farPlace == null || !active(now)) {
            return Float.NaN;
        }
        float age = since(now) - echo(farPlace.distance());
        if (age < 0) {
            return Float.NaN;
        }
        // off appears to be positive after a beat, so the negated value is the time still to wait
        // before it.
        return -DeepPulse.near(DeepPulse.of(farPlace), age).off();
    }

    String state(String place, long now) {
        FarPlace farPlace = FarPlaces.byId(place);
        return "active=" + active(now)
                + " hits=" + hits.getOrDefault(place, 0)
                + " known=" + (farPlace != null && known(farPlace));
    }

    private void ring(SkyBrush brush, SkyView view, float depth, float width, int color) {
        // Below 0.3 the ring is too small to draw, which covers the heart.
        if (depth < 0.3f) {
            return;
        }
        int anchored = 0;
        // AROUND + 1 points close the loop. A failed projection resets anchored, so no segment
        // bridges the gap.
        for (int i = 0; i <= AROUND; i++) {
            if (!view.project(Rift.offset(NADIR, (float) Math.PI * 2.0f * i / AROUND, depth), point)) {
                anchored = 0;
                continue;
            }
            if (anchored == 1 && (view.onScreen(point[0], point[1], 40f) || view.onScreen(anchor[0], anchor[1], 40f))) {
                brush.line(anchor[0], anchor[1], point[0], point[1], width, color);
            }
            anchor[0] = point[0];
            anchor[1] = point[1];
            anchored = 1;
        }
    }

    /** Fills the band between two radii with one quad per segment. */
    private void band(SkyBrush brush, SkyView view, float outer, float inner, int color) {
        for (int i = 0; i < AROUND; i++) {
            float a0 = (float) Math.PI * 2.0f * i / AROUND;
            float a1 = (float) Math.PI * 2.0f * (i + 1) / AROUND;
            if (!view.project(Rift.offset(NADIR, a0, outer), spot)
                    || !view.project(Rift.offset(NADIR, a1, outer), point)
                    || !view.project(Rift.offset(NADIR, a1, Math.max(0.01f, inner)), anchor)
                    || !view.project(Rift.offset(NADIR, a0, Math.max(0.01f, inner)), corner)) {
                continue;
            }
            if (view.onScreen(spot[0], spot[1], 60f) || view.onScreen(anchor[0], anchor[1], 60f)) {
                brush.quad(spot[0], spot[1], point[0], point[1], anchor[0], anchor[1], corner[0], corner[1], color);
            }
        }
    }

    /** Draws the charge indicator, then the cone: its layers, sweep, echoes, toll mark and miss cue. */
    void paint(SkyBrush brush, SkyView view, SkyPainter painter, long now) {
        // The charge indicator at the aim while the strike is held.
        float held = charge(now);
        if (held > 0 && view.project(observation.aim(), spot)) {
            brush.centered("observatory/glow", spot[0], spot[1], Math.round(90 - 50 * held),
                    Ui.alpha(HEAT, 0.3f + 0.5f * held));
            brush.arc(spot[0], spot[1], 22, 0, (float) (Math.PI * 2) * held, 2.5f,
                    Ui.alpha(HOT, 0.9f));
        }
        float amount = amount(now);
        if (amount <= 0) {
            return;
        }
        float t = since(now);
        // A dark lid under the cone.
        brush.layer();
        brush.fill(0, 0, view.width(), view.height(), Ui.alpha(0xFF0A0302, 0.7f * amount));
        // Solid bands, ground to heart.
        brush.layer();
        // There are eight edges (ground, the six tops, the heart), giving seven bands, one per
        // TONES entry.
        float[] edges = new float[TOPS.length + 2];
        edges[0] = 0;
        System.arraycopy(TOPS, 0, edges, 1, TOPS.length);
        edges[edges.length - 1] = 6371f;
        for (int b = 0; b + 1 < edges.length; b++) {
            band(brush, view, radius(edges[b]), radius(edges[b + 1]),
                    Ui.alpha(TONES[Math.min(b, TONES.length - 1)], 0.62f * amount));
        }
        // Boundary rings and the surface rim.
        brush.layer();
        for (float layer : TOPS) {
            ring(brush, view, radius(layer), 1.5f, Ui.alpha(0xFFF0E2CC, 0.5f * amount));
        }
        ring(brush, view, SURFACE, 2.0f, Ui.alpha(HEAT, 0.6f * amount));
        // The sweep front running from the surface down to the heart.
        float front = WAVE * 6371.0f / 6371.0f;
        if (t < front) {
            float depth = SURFACE * (1 - t / front);
            ring(brush, view, depth, 3.0f, Ui.alpha(HOT, 0.9f * amount));
            ring(brush, view, Math.min(SURFACE, depth + 1.5f), 6.0f, Ui.alpha(HEAT, 0.35f * amount));
        }
        // Reflections from each boundary travelling back up to the surface.
        for (float layer : TOPS) {
            float heard = WAVE * layer / 6371.0f;
            // A reflection takes as long to rise as the sweep took to reach its boundary. The 0.3
            // s floor stops the 35 km reflection, reached after about 0.018 s, from flashing by.
            float arc = (t - heard) / Math.max(0.3f, heard);
            if (arc > 0 && arc < 1) {
                ring(brush, view, radius(layer) + (SURFACE - radius(layer)) * arc, 1.5f,
                        Ui.alpha(HOT, 0.5f * (1 - arc) * amount));
            }
        }
        brush.layer();

        for (FarPlace place : places()) {
            echoOf(brush, view, painter, place, t, now, amount);
        }

        // The tolled place gets four rotating arcs for a while.
        FarPlace strike = tolled == null ? null : FarPlaces.byId(tolled);
        if (strike != null && now - tolledAt < 8000 && view.project(where(strike), spot)) {
            // This gives one full turn roughly every 3.14 s.
            float off = -(now % 100000) / 500.0f;
            for (int arm = 0; arm < 4; arm++) {
                float ang = off + arm * (float) Math.PI / 2;
                brush.arc(spot[0], spot[1], 34, ang, ang + 0.9f, 2.0f,
                        Ui.alpha(0xFF000000 | strike.tint(), amount));
            }
        }

        // The miss cue: a red ring flaring at the aim after an off-beat click.
        float fade = Math.max(0, 1 - (now - missAt) / 400.0f);
        if (fade > 0 && view.project(observation.aim(), spot)) {
            brush.arc(spot[0], spot[1], 18, 0, (float) (Math.PI * 2), 2.0f, Ui.alpha(0xFFFF3A2A, fade));
        }
    }
}

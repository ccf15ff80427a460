package me.welbevik.unbound.client.space.far;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.moment.ActiveMoments;
import me.welbevik.unbound.client.moment.Stage;
import me.welbevik.unbound.network.FarSightPayload;
import me.welbevik.unbound.network.MomentPayload;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.far.FarRoads;
import me.welbevik.unbound.space.far.FarTarget;
import me.welbevik.unbound.util.Num;
import me.welbevik.unbound.util.Rgb;
import me.welbevik.unbound.worldgen.Hashing;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** Client vision for weave jumps.
 *
 *  <p>Draws the charge around a ship seen jumping along the WEAVE road by other
 *  players, and the depart and arrive tears that the server syncs as Far Sight
 *  markers. Everything is fed to the shared Far Sight stage.</p>
 */
public final class StitchSight {

    /** Master switch for the drawn visuals. */
    public static boolean enabled = true;
    /** Tint used by demo sights. */
    public static int demoTint = StitchSight.LILAC;

    /** Beyond this squared-root camera range nothing is drawn. */
    private static final double SEEN = 224;
    /** Beyond this camera range the charge pull and the lint are skipped. */
    private static final double DETAIL = 112;

    private static final int PALE = 0xF2E6FF;
    private static final int CORE = 0xFFFAFF;
    private static final int LILAC = 0xB27CFF;

    private static final float DEPART_LIFE = 8.0f;
    private static final float ARRIVE_LEAD = 2.0f;
    private static final float ARRIVE_LIFE = 6.0f;

    /** Seconds a called-off arrival takes to fade out. */
    private static final float CALL_OFF = 0.45f;

    /** Pleat rows in a tear. */
    private static final int ROWS = 20;
    private static final float ZIP = 0.5f;
    /** Camera range over which the sight fades in as the camera moves away. */
    private static final float CLOSE_FROM = 16f;
    private static final float CLOSE_TO = 6f;
    /** Hard cap on live sights. */
    private static final int MOST = 8;

    /** Ships currently showing a weave charge. */
    private static final Set<ShipEntity> CHARGING =
            Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Ships whose charge sound has played. Weak keys let removed ships drop out without explicit
     * cleanup.
     */
    private static final Set<ShipEntity> SOUNDED =
            Collections.newSetFromMap(new WeakHashMap<>());
    /** Live depart and arrive sights, synced and demo alike. */
    private static final List<Sight> SIGHTS = new ArrayList<>();

    // Demo charge state, drawn every frame while demoCharge is not negative.
    private static @Nullable Vec3 demoAt;
    private static Vec3 demoForward = new Vec3(1, 0, 0);
    private static float demoSize = 6;
    private static float demoCharge = -1;

    static {
        // Registers the frame feed once, when the class is first loaded.
        Stage.source(StitchSight::feed);
    }

    private StitchSight() {}

    /** One warp mouth, wherever it came from. */
    private static final class Sight {
        /** {@code 0} depart, {@code 1} arrive. */
        final int kind;
        final Vec3 centre;
        /** Opening axis. */
        final Vec3 forward;
        final int colour;
        /** Ship width in blocks. */
        final float size;
        /** Game tick the sight's age is counted from. */
        final long base;
        /**
         * Kept so feed drops the sight when the client switches level.
         */
        final ClientLevel level;
        /** Per-sight hash seed, derived from tick and position so every viewer agrees. */
        final int seed;
        /** Fixed age for demo sights, NaN for live ones. */
        final float frozen;
        /** Whether the one-shot moment has already been played. */
        boolean moment;
        /** Age at which the sight was called off, else NaN. */
        float called = Float.NaN;

        Sight(int kind, Vec3 centre, Vec3 forward, int colour, float size, long base,
              ClientLevel level, float frozen) {
            this.kind = kind;
            this.centre = centre;
            this.forward = forward;
            this.colour = hue(colour);
            this.size = size;
            this.base = base;
            this.level = level;
            // Multiplication binds tighter than ^, so the three scaled terms are XORed:
            // (int)(base*31) ^ floor(x)*73 ^ floor(z)*19.
            this.seed = (int) (base * 31) ^ Mth.floor(centre.x) * 73 ^ Mth.floor(centre.z) * 19;
            this.frozen = frozen;
            // Demo sights start with the moment already marked, so feed never plays it for them.
            // demo() plays it itself when jumpWhen falls in the window.
            this.moment = !Float.isNaN(frozen);
        }

        /** Where the tear opens: ahead of the nose on departure, behind the centre on arrival. */
        Vec3 tearAt() {
            float half = StitchSight.half(size);
            return kind == 0
                    ? centre.add(forward.scale(half + gap(half)))
                    : centre.subtract(forward.scale(half * 0.8f));
        }

        /** Plays the one-shot moment at the tear. */
        void moment(long now, int ahead) {
            Vec3 at = tearAt();
            ActiveMoments.play(new MomentPayload(kind == 0 ? "weave/depart" : "weave/arrive",
                    at.x, at.y, at.z, colour, -1, now - ahead, false, 0));
        }

        float age(double now) {
            // Ticks to seconds at 20 per tick-second. An arrival anchored 40 ticks ahead reads
            // -2.0 here, and negative ages drive the pre-rip effects.
            return Float.isNaN(frozen) ? (float) ((now - base) / 20.0) : frozen;
        }

        /** How much of the mouth is drawn at {@code now}; a called-off sight fades out. */
        float shown(double now) {
            return Float.isNaN(called) ? 1f
                    : 1f - Num.smoothstep(0f, CALL_OFF, age(now) - called);
        }

        boolean over(double now) {
            float age = age(now);
            // Once called off, the sight ends CALL_OFF seconds after the call, whatever its kind's
            // normal life.
            if (!Float.isNaN(called)) return age > called + CALL_OFF;
            return kind == 0 ? age > DEPART_LIFE : age > ARRIVE_LIFE;
        }
    }

    /** Entry point for a warp marker synced by the server. */
    public static void play(FarSightPayload payload) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        long now = level.getGameTime();

        // Kind 2 is a call-off, not a sight. It only fades live arrivals within 2 blocks.
        if (payload.kind() == 2) {
            callOff(new Vec3(payload.x(), payload.y(), payload.z()), now);
            return;
        }

        long anchor;
        // Example: a time 100 ticks ahead clamps to 60, so the age starts at -3 s.
        if (payload.kind() == 1) {
            // Arrival: start up to three seconds ahead, never in the past.
            anchor = now + Mth.clamp(payload.time() - now, 0, 60);
        } else {
            // Departure: start at most two seconds late and never from the future.
            long age = now - payload.time();
            // A marker stamped 30 ticks ago anchors at now - 30, so the sight starts 1.5 s in. One
            // 50 ticks old, or one stamped in the future, starts fresh at now.
            anchor = now - (age >= 0 && age <= 40 ? age : 0);
        }

        add(new Sight(payload.kind(), new Vec3(payload.x(), payload.y(), payload.z()),
                Vec3.directionFromRotation(payload.pitch(), payload.yaw()), payload.colour() & 0xFFFFFF,
                payload.size(), anchor, level, Float.NaN));
    }

    /** Fades out live arrivals near {@code at}, or all of them when {@code at} is null. */
    private static void callOff(@Nullable Vec3 at, double now) {
        for (Sight sight : SIGHTS) {
            // Only live arrivals that are not yet called off qualify. Departures and frozen demo
            // arrivals are never faded.
            if (sight.kind != 1 || !Float.isNaN(sight.called) || !Float.isNaN(sight.frozen)) continue;
            // distanceToSqr below 4 means closer than 2 blocks. The same radius is used when add()
            // replaces a sight.
            if (at == null || sight.centre.distanceToSqr(at) < 4) sight.called = sight.age(now);
        }
    }

    private static void add(Sight sight) {
        // A new sight replaces one of the same kind at the same spot.
        SIGHTS.removeIf(other -> other.kind == sight.kind
                && other.centre.distanceToSqr(sight.centre) < 4
                && Float.isNaN(other.frozen) == Float.isNaN(sight.frozen));
        // Evicts the oldest sight by insertion order to stay within MOST.
        if (SIGHTS.size() >= MOST) SIGHTS.removeFirst();
        SIGHTS.add(sight);
    }

    // ------------------------------------------------------------------------- charge mirror

    /** Per-tick tracking of ships charging a weave jump, with a one-time sound. */
    public static void tick(ShipEntity ship) {
        // Leaving the charge clears SOUNDED too, so the next charge of the same ship sounds again.
        if (!charging(ship)) {
            if (!CHARGING.isEmpty()) {
                CHARGING.remove(ship);
            }
            SOUNDED.remove(ship);
            return;
        }
        CHARGING.add(ship);
        // The ship is tracked even when visuals are off, but the sound is held back. It plays once
        // per charge.
        if (!enabled || SOUNDED.contains(ship)) return;
        // The sound waits until 35% progress, while the tear is fading in (0.20 to 0.40).
        if (ship.jumpProgress(0) >= 0.35f) {
            SOUNDED.add(ship);
            // Played where the tear opens, ahead of the ship's nose.
            Vec3 forward = Vec3.directionFromRotation(ship.getXRot(), ship.getYRot());
            float half = half(ship.form().width());
            // Same offset as tearAt and the charge mouth, so the sound comes from where the tear
            // is drawn.
            Vec3 at = ship.position().add(0, ship.fxPivot(), 0).add(forward.scale(half + gap(half)));
            sound(ModSounds.of("act.far.stitch"), at, 2.0f, 0.5f);
            sound(ModSounds.layer(SoundEvents.WOOL_BREAK), at, 1.6f, 0.55f);
        }
    }

    /** Whether the ship is jumping along the WEAVE road and the local player is not aboard. */
    public static boolean charging(ShipEntity ship) {
        if (ship.isRemoved() || !ship.jumping()) return false;
        SpaceMap.Body target = ship.jumpTarget();
        FarTarget far = target == null ? null : FarTarget.parse(target.id());
        if (far == null || far.road() != FarRoads.WEAVE) return false;
        LocalPlayer self = Minecraft.getInstance().player;
        // With no local player, nothing counts as charging.
        return self != null && !ship.hasPassenger(self);
    }

    /** HUD breakdown. */
    public static int count() {
        return CHARGING.size() + SIGHTS.size();
    }

    // ------------------------------------------------------------------------- demo

    /**
     * Development entry point: {@code charge}, {@code depart} or {@code arrive} at a
     * given place, {@code cancel} to call off arrivals, and null to clear everything.
     */
    public static void demo(@Nullable String kind, @Nullable Vec3 at, Vec3 forward,
                            float size, float jumpWhen) {
        ClientLevel level = Minecraft.getInstance().level;
        if ("cancel".equals(kind)) {
            if (level != null) callOff(null, level.getGameTime());
            return;
        }

        // Any new verb first clears the previous demo.
        demoAt = null;
        demoCharge = -1;
        // Only frozen demo sights are removed. A demo arrival made with NaN jumpWhen is live and
        // stays.
        SIGHTS.removeIf(sight -> !Float.isNaN(sight.frozen));

        if (kind == null || at == null || level == null) {
            // A null verb also clears the synced sights.
            if (kind == null) SIGHTS.clear();
            return;
        }
        Vec3 axis = forward.normalize();
        switch (kind) {
            case "charge" -> {
                demoAt = at;
                demoForward = axis;
                demoSize = size;
                // The clamp keeps demoCharge non-negative, so feed draws it, and strictly inside
                // (0, 1).
                demoCharge = Mth.clamp(jumpWhen, 0.01f, 0.99f);
            }
            case "depart", "arrive" -> {
                int kindCode = kind.equals("depart") ? 0 : 1;
                long now = level.getGameTime();
                // With NaN jumpWhen an arrival becomes a live sight anchored ARRIVE_LEAD (40
                // ticks) ahead. A departure starts at now.
                long base = Float.isNaN(jumpWhen) && kindCode == 1
                        ? now + Math.round(ARRIVE_LEAD * 20f) : now;
                Sight sight = new Sight(kindCode, at, axis, demoTint, size, base, level, jumpWhen);
                add(sight);
                // The moment starts jumpWhen*20 ticks back, so its timeline matches the frozen
                // age. Ages outside the window skip it.
                if (!Float.isNaN(jumpWhen) && jumpWhen >= 0
                        && jumpWhen < (kindCode == 0 ? 3.4f : 2.4f))
                    sight.moment(now, Math.round(jumpWhen * 20));
            }
            default -> {
            }
        }
    }

    // ------------------------------------------------------------------------- render

    private static void feed(Stage.Frame frame) {
        // Even with visuals off, the list is pruned and moments still play. The CHARGING set is
        // pruned by tick instead.
        if (!enabled) {
            // Nothing is drawn, but the one-shot moments still play.
            for (Iterator<Sight> it = SIGHTS.iterator(); it.hasNext(); ) {
                Sight sight = it.next();
                if (sight.level != frame.level || sight.over(frame.time)) {
                    it.remove();
                    continue;
                }
                if (!sight.moment && Float.isNaN(sight.called)
                        && sight.age(frame.time) >= 0) {
                    sight.moment = true;
                    // Passing base as the start keeps the moment in step with the sight's age even
                    // if this frame is late.
                    sight.moment(sight.base, 0);
                }
            }
            return;
        }

        // Wrapped so the float keeps its precision for the animation phases.
        float now = (float) (frame.time % 100000.0);

        // Local copy so the null check and the use read the same value.
        Vec3 demoAt = StitchSight.demoAt;
        if (demoAt != null && demoCharge >= 0)
            charge(frame, demoAt, demoForward, half(demoSize), demoCharge,
                    hue(demoTint), 17, now);

        if (!CHARGING.isEmpty())
            for (Iterator<ShipEntity> it = CHARGING.iterator(); it.hasNext(); ) {
                ShipEntity ship = it.next();
                if (ship.level() != frame.level || !charging(ship)) {
                    it.remove();
                    continue;
                }
                float progress = ship.jumpProgress(frame.partial);
                // Charges are drawn only strictly between 0 and 1 progress.
                if (progress <= 0f || progress >= 1f) continue;

                Vec3 at = ship.getPosition(frame.partial).add(0, ship.fxPivot(), 0);
                if (frame.camera.distanceToSqr(at) > SEEN * SEEN) continue;

                charge(frame, at,
                        Vec3.directionFromRotation(ship.getViewXRot(frame.partial), ship.getViewYRot(frame.partial)),
                        half(ship.form().width()), progress, hue(tint(ship)), ship.getId() * 31, now);
            }

        if (SIGHTS.isEmpty()) return;
        for (Iterator<Sight> it = SIGHTS.iterator(); it.hasNext(); ) {
            Sight sight = it.next();
            if (sight.level != frame.level || sight.over(frame.time)) {
                it.remove();
                continue;
            }

            float age = sight.age(frame.time);
            float half = half(sight.size);
            boolean depart = sight.kind == 0;
            Vec3 at = sight.tearAt();

            float shown = sight.shown(frame.time);
            // The visuals freeze at the call-off age while shown fades them, so a called-off
            // arrival stops where it was.
            if (!Float.isNaN(sight.called)) age = Math.min(age, sight.called);

            // The moment plays whatever the camera distance.
            if (!sight.moment && Float.isNaN(sight.called) && age >= 0) {
                sight.moment = true;
                sight.moment(sight.base, 0);
            }

            // Culling comes after the moment, so a far sight still plays it.
            if (frame.camera.distanceToSqr(at) > SEEN * SEEN) continue;

            if (depart) depart(frame, sight, at, half, age);
            else arrive(frame, sight, at, half, age, shown);
        }
    }

    // ------------------------------------------------------------------------- charge

    private static void charge(Stage.Frame frame, Vec3 at, Vec3 forward, float half, float t,
                               int colour, int seed, float now) {
        Vec3 across = axis(forward);
        float setback = gap(half);
        Vec3 mouth = at.add(forward.scale(half + setback));
        Vec3 side = across(mouth, across, frame.camera);
        double camera = frame.camera.distanceTo(at);
        float size = height(half);
        float fibre = step(size);
        float blend = close(frame.camera, mouth, across, size);

        float alive = Num.smoothstep(0.0f, 0.35f, t);
        float shut = Num.smoothstep(0.82f, 1.0f, t);
        float quiver = 0.85f + 0.15f * Mth.sin(now * (0.25f + 0.9f * t * t));

        // The needle runs from behind the ship out toward the mouth as the charge builds.
        float reach = (half + 0.6f) * alive + (setback - 0.4f) * Num.smoothstep(0.4f, 0.95f, t);
        Vec3 tail = at.subtract(forward.scale(half + 0.6f + 1.6f * alive));
        Vec3 tip = at.add(forward.scale(Math.max(0.3f, reach)));
        needle(frame, tail, tip, 0.3f + 0.4f * t, 1.2f + 2.0f * t + half * 0.8f * shut,
                (0.3f + 0.7f * alive) * quiver, colour);
        star(frame, tip, PALE, (1.8f + 4.5f * t) * quiver, (0.35f + 0.6f * t) * quiver);

        if (shut > 0) {
            // Near the end a pale chord spans the hull and a star flares at its centre.
            frame.ray(new Stage.Ray(at.subtract(forward.scale(half + 0.6f)), at.add(forward.scale(half + 0.6f)), PALE,
                    half * 0.9f, half * 0.9f, 0.4f * shut * quiver));
            star(frame, at, colour, (3.0f + half * 1.6f) * shut * quiver, 0.5f * shut);
        }

        // A trailing thread behind the needle.
        thread(frame, tail, forward, across, side, fibre,
                8 + 22 * alive, 1.3f * (1 - t), 0.25f + 0.6f * Num.smoothstep(0.15f, 0.6f, t), colour, now, seed);

        // The tear opens once the charge is under way.
        float see = Num.smoothstep(0.20f, 0.40f, t);
        if (see > 0) {
            float open = Num.smoothstep(0.35f, 0.90f, t) * (1.0f + 0.06f * Mth.sin(now * 0.7f));
            tear(frame, mouth, across, side, size, widest(size) * open, see * (0.75f + 0.25f * quiver) * blend, colour, seed);
        }

        // Strands are skipped beyond DETAIL and before 30% progress.
        if (camera < DETAIL && t > 0.30f)
            pull(frame, mouth, across, side, size, Num.smoothstep(0.30f, 0.60f, t) * blend, t, colour, now, seed);
    }

    // ------------------------------------------------------------------------- depart and arrive

    private static void depart(Stage.Frame frame, Sight sight, Vec3 at, float half, float age) {
        Vec3 forward = sight.forward;
        Vec3 across = axis(forward);
        Vec3 side = across(at, across, frame.camera);
        float size = height(half);
        float fibre = step(size);
        int colour = sight.colour;
        double camera = frame.camera.distanceTo(at);
        float blend = close(frame.camera, at, across, size);

        // The needle slides from behind the ship into the tear.
        if (age < 0.4f) {
            float tt = age / 0.4f;
            Vec3 nose = sight.centre.subtract(forward.scale(half + 2.2f));
            needle(frame, nose.lerp(at, tt * tt), at, 0.7f * (1 - 0.5f * tt),
                    (2.6f + half * 0.8f) * (1 - 0.6f * tt), 1 - 0.4f * tt, colour);
        }

        float kept = pulse(age, 0.0f, 0.18f, 0.70f) * blend;
        if (kept > 0) {
            star(frame, at, CORE, fibre * (1.6f + 6.0f * kept), kept);
            star(frame, at, colour, fibre * (3.2f + 9.0f * kept), 0.6f * kept);
        }

        if (age < 0.75f) {
            float t = Mth.clamp((age - 0.08f) / 0.5f, 0.0f, 1.0f);
            Vec3 nose = sight.centre.subtract(forward.scale(half + 2.2f + 28));
            line(frame, nose.lerp(at, t * t), at, 0.25f * fibre, 0.75f * fibre,
                    1.0f - Num.smoothstep(0.55f, 0.75f, age), colour);
        }

        // The tear holds open, then squeezes shut.
        if (age < 0.72f) {
            // The opening holds at 1.12 until 0.30 s, then cubic-eases to zero at 0.68 s, just
            // before the 0.72 s cutoff.
            float squash = age < 0.30f ? 1.12f : 1.12f * (1.0f - ease(Mth.clamp((age - 0.30f) / 0.38f, 0.0f, 1.0f)));
            tear(frame, at, across, side, size, widest(size) * squash, blend, colour, sight.seed);
        }

        // The forward seam starts at 0.55 s, as the tear squeezes shut.
        seam(frame, at, across, side, size, age, 0.55f, false, blend, colour, sight.seed);

        scar(frame, at, across, side, size,
                Num.smoothstep(0.55f, 0.75f, age) * (1.0f - Num.smoothstep(1.0f, 7.0f, age)) * 0.9f * blend,
                Rgb.mix(PALE, colour, Mth.clamp(age / 3.0f, 0.0f, 1.0f)));

        lint(frame, at, size, camera,
                Num.smoothstep(0.6f, 1.1f, age) * (1.0f - Num.smoothstep(4.0f, 8.0f, age)) * 0.9f, colour, sight.seed);
    }

    private static void arrive(Stage.Frame frame, Sight sight, Vec3 at, float half, float age, float shown) {
        Vec3 forward = sight.forward;
        Vec3 across = axis(forward);
        Vec3 side = across(at, across, frame.camera);
        float size = height(half);
        float fibre = step(size);
        int colour = sight.colour;
        double camera = frame.camera.distanceTo(at);
        float blend = close(frame.camera, at, across, size) * shown;

        // A scar before the rip, and a fainter one after the mouth closes.
        scar(frame, at, across, side, size,
                (Num.smoothstep(-2.0f, -1.2f, age) * (1.0f - Num.smoothstep(-0.45f, -0.2f, age)) * 0.85f
                + Num.smoothstep(0.9f, 1.25f, age) * (1.0f - Num.smoothstep(1.5f, 5.5f, age)) * 0.5f) * blend,
                Rgb.mix(colour, PALE, 0.4f));

        // The rewound seam starts 1.3 s before the rip and fades out by -0.3 s.
        seam(frame, at, across, side, size, age, -1.3f, true, blend, colour, sight.seed);

        float open = Num.smoothstep(-0.5f, -0.08f, age) * (1.0f - Num.smoothstep(0.3f, 1.15f, age));
        if (open > 0) {
            tear(frame, at, across, side, size, widest(size) * open, blend, colour, sight.seed);
        }

        float kept = pulse(age, -0.3f, -0.05f, 0.5f) * blend;
        if (kept > 0) {
            star(frame, at, CORE, fibre * (1.6f + 5.0f * kept), kept);
            star(frame, at, colour, fibre * (3.2f + 7.5f * kept), 0.6f * kept);
        }

        // The needle shoots out of the mouth and keeps going.
        float travel = 10.0f * Math.max(0.0f, age);
        Vec3 tail = sight.centre.add(forward.scale(travel - half));
        if (age > -0.3f && age < 0.9f) {
            float out = Num.smoothstep(-0.3f, 0.0f, age);
            float fade = 1.0f - Num.smoothstep(0.05f, 0.9f, age);
            Vec3 tip = at.lerp(sight.centre.add(forward.scale(half + 0.6f)), out).add(forward.scale(travel));
            needle(frame, age < 0.0f ? at : tail.subtract(forward.scale(0.6f)), tip, 0.6f,
                    2.2f + half * 0.7f * fade, fade * shown, colour);
            star(frame, tip, PALE, 3.0f + 3.0f * fade, 0.8f * fade * shown);
        }

        if (age > -0.1f && age < 2.6f) {
            line(frame, tail, at.lerp(tail, Num.smoothstep(1.0f, 2.4f, age)), 0.2f * fibre, 0.65f * fibre,
                    Num.smoothstep(-0.1f, 0.15f, age) * (1.0f - Num.smoothstep(1.4f, 2.6f, age)) * shown, colour);
        }

        lint(frame, at, size, camera,
                Num.smoothstep(-2.0f, -1.0f, age) * (1.0f - Num.smoothstep(2.0f, 6.0f, age)) * 0.8f * shown, colour,
                sight.seed);
    }

    // ------------------------------------------------------------------------- pieces

    private static void needle(Stage.Frame frame, Vec3 from, Vec3 to, float core, float glow, float opacity,
                               int colour) {
        if (opacity <= 0.004f) return;
        // The layer count decides whether the two outer glow rays are added.
        int layers = Quality.layers(3);
        frame.ray(new Stage.Ray(from, to, CORE, core, core * 1.4f, opacity));
        if (layers >= 2) frame.ray(new Stage.Ray(from, to, colour, glow, glow * 1.15f, 0.6f * opacity));
        if (layers >= 3) frame.ray(new Stage.Ray(from, to, colour, glow * 2.6f, glow * 3.0f, 0.2f * opacity));
    }

    private static void line(Stage.Frame frame, Vec3 from, Vec3 to, float core, float glow, float opacity,
                             int colour) {
        if (opacity <= 0.004f) return;
        frame.ray(new Stage.Ray(from, to, PALE, core, core, opacity));
        frame.ray(new Stage.Ray(from, to, colour, glow, glow, 0.45f * opacity));
    }

    /** A star that fades out as the camera comes close, and never grows past the view. */
    private static void star(Stage.Frame frame, Vec3 at, int colour, float size, float opacity) {
        float distance = (float) frame.camera.distanceTo(at);
        float fade = Num.smoothstep(6.0f, 16.0f, distance);
        // The size cap keeps a near star at most 0.8 of its distance, so it never fills the view.
        if (opacity * fade > 0.004f)
            frame.star(new Stage.Star(at, colour, Math.min(size, 0.8f * distance), opacity * fade));
    }

    private static void thread(Stage.Frame frame, Vec3 at, Vec3 forward, Vec3 across, Vec3 side,
                               float fibre, float length, float amp, float opacity, int colour, float now, int seed) {
        // Four segments walked back along the axis, each pushed sideways and bowed.
        Vec3 prev = at;
        for (int i = 1; i <= 4; i++) {
            float tt = i / 4.0f;
            double out = Mth.sin(now * 0.15f + i * 1.3f + seed) * amp * tt;
            double lift = -Mth.sin(tt * Mth.PI) * 1.2f * (0.4f + amp);
            Vec3 next = at.subtract(forward.scale(length * tt)).add(side.scale(out)).add(across.scale(lift));
            line(frame, prev, next, 0.2f * fibre, 0.7f * fibre, opacity * (1 - 0.55f * tt), colour);
            prev = next;
        }
    }

    /** The tear: rows of edge patches on both lips, with woven fill where it is wide enough. */
    private static void tear(Stage.Frame frame, Vec3 at, Vec3 across, Vec3 side, float size, float width,
                             float opacity, int colour, int seed) {
        if (opacity <= 0.004f) return;
        float fibre = step(size);
        int edge = Rgb.mix(colour, PALE, 0.3f);
        Vec3 up = across.scale(fibre * 0.5f);
        Vec3 wide = side.scale(fibre);
        // Jitter scales with the opening, so a nearly shut tear lies straight.
        float jitter = Math.min(1.0f, width / fibre);
        for (int i = 0; i < ROWS; i++) {
            // Row centres run from +size down to -size. Example: size 23 and fibre 2.3 put row 0
            // at 21.85 and row 19 at -21.85.
            float along = size - (i + 0.5f) * fibre;
            // The opening follows (1 - along²/size²)^0.7, so it is widest at the centre and
            // narrows to the floor of 0.05 fibre at the ends. Each row is scaled by a seeded 0.7
            // to 1.3.
            float open = Math.max(0.05f * fibre,
                    width * (float) Math.pow(Math.max(0.0f, 1.0f - along * along / (size * size)), 0.7)
                    * (0.7f + 0.6f * Hashing.unit32(seed, i, 1)));
            // Rows cycle through four quarter bands of the texture.
            float v = i % 4 * 0.25f;
            Vec3 row = at.add(across.scale(along))
                    .add(side.scale((Hashing.unit32(seed, i, 2) - 0.5f) * 0.45f * fibre * jitter));
            frame.patch(new Stage.Patch(row.subtract(side.scale(open)), wide, up, "tear_edge", edge, opacity,
                    0.0f, v, 1.0f, v + 0.25f));
            // The right lip flips u so both lips mirror each other.
            frame.patch(new Stage.Patch(row.add(side.scale(open)), wide, up, "tear_edge", edge, opacity,
                    1.0f, v, 0.0f, v + 0.25f));
            // The weave fill is added only once the gap exceeds 0.13 fibre. Its u span grows with
            // the opening and is capped at the full texture.
            if (open > 0.13f * fibre) {
                float u = Math.min(0.5f, open / (4.0f * fibre));
                frame.patch(new Stage.Patch(row, side.scale(open), up, "tear_weave", colour, 0.55f * opacity,
                        0.5f - u, v, 0.5f + u, v + 0.25f));
            }
        }
        if (Quality.glow() && width > 0.1f) {
            float glow = 0.26f * opacity * Math.min(1.0f, width / fibre);
            float thick = fibre + width * 1.6f;
            frame.ray(new Stage.Ray(at.add(across.scale(size)), at, colour, thick, thick * 1.5f, glow));
            frame.ray(new Stage.Ray(at.subtract(across.scale(size)), at, colour, thick, thick * 1.5f, glow));
        }
    }

    /**
     * The seam: a zip running along the tear and a row of cross stitches laid behind it,
     * starting at {@code start}; {@code rewind} runs it the other way and fades it early.
     */
    private static void seam(Stage.Frame frame, Vec3 at, Vec3 across, Vec3 side, float size, float age,
                             float start, boolean rewind, float opacity, int colour, int seed) {
        float fade = (rewind ? 1.0f - Num.smoothstep(-0.5f, -0.3f, age) : 1.0f) * opacity;
        if (fade <= 0.004f || age < start) return;
        int stitches = Quality.high() ? 11 : Quality.low() ? 7 : 9;
        float fibre = step(size);
        float reach = size * 0.86f;
        float dir = rewind ? -1.0f : 1.0f;
        float since = age - start;
        float pulse = pulse(since, 0.45f, 0.56f, 1.25f);

        float zip = Math.min(1.0f, 1.0f - Num.smoothstep(0.5f, 1.2f, since) + 0.6f * pulse) * fade;
        if (zip > 0.004f) {
            float run = Mth.clamp(since / ZIP, 0.0f, 1.0f);
            Vec3 from = at.add(across.scale(-dir * reach));
            // As run goes 0 to 1, the zip end moves from -dir*reach to +dir*reach.
            Vec3 to = at.add(across.scale(dir * reach * (2.0f * run - 1.0f)));
            frame.ray(new Stage.Ray(from, to, CORE, 0.3f * fibre, 0.45f * fibre, zip));
            frame.ray(new Stage.Ray(from, to, colour, fibre * (1.0f + 1.4f * pulse), fibre * (1.3f + 1.4f * pulse),
                    0.5f * zip));
            if (since < 0.6f) star(frame, to, CORE, 2.6f * fibre, 0.95f * fade);
        }

        if (pulse * fade > 0.004f) {
            star(frame, at, CORE, size * (0.6f + 0.9f * pulse), pulse * fade);
            if (Quality.glow()) star(frame, at, colour, size * (1.2f + 1.0f * pulse), 0.5f * pulse * fade);
        }

        for (int i = 0; i < stitches; i++) {
            // Stitches are spaced evenly from -reach to +reach, mirrored by dir. The divisor is at
            // least 6.
            float along = dir * ((float) i / (stitches - 1) * 2.0f - 1.0f) * reach;
            // Stitches light one after another, 0.5 s from the first to the last.
            float local = since - 0.5f * i / (stitches - 1);
            if (local < 0.0f) continue;
            // Each stitch ramps up over 0.08 s, decays to 0.4 by 1 s, then fades by 2.4 s. The
            // pulse acts as a floor.
            float strength = Math.max(local < 0.08f ? local / 0.08f
                    : local < 1.0f ? 1.0f - 0.6f * (local - 0.08f) / 0.92f
                    : 0.4f * (1.0f - Num.smoothstep(1.0f, 2.4f, local)), pulse) * fade;
            if (strength <= 0.004f) continue;
            float span = fibre * (0.9f + 0.12f * Hashing.unit32(seed, i, 3));
            Vec3 stitch = at.add(across.scale(along));
            int tone = Rgb.mix(CORE, colour, Mth.clamp(local / 1.2f, 0.0f, 0.8f) * (1.0f - pulse));
            frame.patch(new Stage.Patch(stitch, side.scale(span), across.scale(span), "stitch_cross", tone, strength,
                    0.0f, 0.0f, 1.0f, 1.0f));
            if (Quality.glow() && local < 0.5f) {
                float fresh = 1.0f - local / 0.5f;
                star(frame, stitch, PALE, fibre * (1.2f + 1.6f * fresh), 0.85f * fresh * fade);
            }
        }
    }

    /** A faint row of scar patches along the axis, brightest in the middle. */
    private static void scar(Stage.Frame frame, Vec3 at, Vec3 across, Vec3 side, float size, float opacity,
                             int colour) {
        if (opacity <= 0.004f) return;
        float fibre = step(size);
        int count = 10;
        for (int i = 0; i < count; i++) {
            // Ten patches two fibres apart span -9 to +9 fibres, inside the ±10-fibre height.
            float along = (i + 0.5f - count / 2.0f) * 2.0f * fibre;
            float middle = 1.0f - Math.abs(along) / (size + fibre);
            frame.patch(new Stage.Patch(at.add(across.scale(along)), side.scale(0.5f * fibre), across.scale(fibre),
                    "scar", colour, opacity * (0.4f + 0.6f * middle), 0.0f, 0.0f, 1.0f, 1.0f));
        }
    }

    /** Drifting lint embers, only near the camera and not on low quality. */
    private static void lint(Stage.Frame frame, Vec3 at, float size, double camera, float opacity, int colour,
                             int seed) {
        if (opacity <= 0.004f || Quality.low() || camera > DETAIL) return;
        float fibre = step(size);
        frame.embers(new Stage.Embers(at.subtract(0, size, 0), "lint", colour, PALE, 32, 1.5f * fibre, 2.0f * size,
                0.012f, 0.45f * fibre, opacity, seed + 7));
    }

    /** Short strands drawn sideways into the mouth, looping on a seeded cycle. */
    private static void pull(Stage.Frame frame, Vec3 at, Vec3 across, Vec3 side, float size, float opacity,
                             float t, int colour, float now, int seed) {
        if (opacity <= 0.004f) return;
        float fibre = step(size);
        int count = Quality.count(12);
        float period = 22.0f - 8.0f * t;
        for (int i = 0; i < count; i++) {
            // Each strand gets its own phase offset. A new cycle index reseeds its slot along the
            // tear.
            float clock = now + Hashing.unit32(seed, i, 5) * period;
            int cycle = Mth.floor(clock / period);
            float u = clock / period - cycle;
            float slot = (Hashing.unit32(seed + cycle, i, 6) * 2.0f - 1.0f) * size * 0.9f;
            double sign = (i & 1) == 0 ? 1.0 : -1.0;
            float behind = fibre * (0.7f + 10.5f * (1.0f - u) * (1.0f - u));
            float ahead = fibre * (2.0f + 4.0f * t) * (1.0f - 0.5f * u);
            float hold = opacity * (0.35f + 0.5f * t) * Mth.sin(u * Mth.PI);
            Vec3 base = at.add(across.scale(slot));
            boolean pale = Hashing.unit32(seed, i, 7) < 0.3f;
            frame.ray(new Stage.Ray(base.add(side.scale(sign * (behind + ahead))), base.add(side.scale(sign * behind)),
                    pale ? PALE : colour, 0.2f * fibre, fibre * (0.5f + 0.35f * t), hold));
        }
    }

    private static float half(float size) {
        // Example: width 6 gives half 4. Results are held to 2.5 to 12.
        return Mth.clamp(size * 0.5f + 1.0f, 2.5f, 12.0f);
    }

    private static float height(float size) {
        // Callers pass half here. Example: half 4 gives 29.4, and the result stays within 23 to
        // 36.
        return Mth.clamp(size * 4.6f + 11.0f, 23.0f, 36.0f);
    }

    private static float step(float height) {
        // Rows are one fibre apart, so ROWS (20) fibres cover the full height on both sides of the
        // centre. Example: height 23 gives fibre 2.3.
        return 2.0f * height / ROWS;
    }

    private static float widest(float size) {
        return 0.31f * size;
    }

    private static float gap(float half) {
        // Sets the tear ahead of the nose by the tear's widest opening plus a margin. It
        // recomputes height from half, as callers do. Example: half 4 gives height 29.4, widest
        // 9.11 and a gap of about 12.4 blocks.
        return 1.5f + 1.2f * widest(height(half));
    }

    /** 0 when the camera is within 6 blocks of the tear's axis segment, 1 from 16 blocks out. */
    private static float close(Vec3 camera, Vec3 at, Vec3 across, float size) {
        Vec3 to = camera.subtract(at);
        // Nearest point on the tear's axis segment, so the fade follows the whole tear, not just
        // its centre.
        double slide = Mth.clamp(to.dot(across), -size, size);
        return Num.smoothstep(CLOSE_TO, CLOSE_FROM, (float) camera.distanceTo(at.add(across.scale(slide))));
    }

    private static int hue(int colour) {
        // Every tint is blended with LILAC, so all sights share a lilac cast.
        return Rgb.mix(LILAC, colour, 0.3f);
    }

    private static Vec3 axis(Vec3 forward) {
        // Removes forward's component from up, leaving an axis perpendicular to forward; this
        // assumes forward is unit length. A near-vertical forward falls back to x.
        Vec3 axis = new Vec3(0, 1, 0).subtract(forward.scale(forward.y));
        if (axis.lengthSqr() < 1.0e-4) axis = new Vec3(1, 0, 0).subtract(forward.scale(forward.x));
        return axis.normalize();
    }

    private static Vec3 across(Vec3 at, Vec3 axis, Vec3 camera) {
        // Side is perpendicular to both the axis and the view line, so patches face the camera. A
        // fixed vector stands in when the camera sits on the axis.
        Vec3 side = axis.cross(camera.subtract(at));
        if (side.lengthSqr() < 1.0e-6) side = axis.cross(new Vec3(0.31, 0.2, 0.93));
        return side.normalize();
    }

    private static int tint(ShipEntity ship) {
        SpaceMap.Body body = ship.jumpTarget();
        FarTarget far = body == null ? null : FarTarget.parse(body.id());
        if (far == null) return LILAC;
        // The destination's tint wins over the road's. Alpha is masked off.
        return (far.to() != null ? far.to().tint() : far.road().tint()) & 0xFFFFFF;
    }

    private static void sound(SoundEvent sound, Vec3 at, float volume, float pitch) {
        SoundManager manager = Minecraft.getInstance().getSoundManager();
        manager.play(new SimpleSoundInstance(sound, SoundSource.PLAYERS, volume, pitch,
                SoundInstance.createUnseededRandom(), at.x, at.y, at.z));
    }

    private static float ease(float t) {
        return t * t * t;
    }

    /** 0 outside (lo, hi), 1 at {@code mid}. */
    private static float pulse(float x, float lo, float mid, float hi) {
        if (x <= lo || x >= hi) return 0f;
        return x < mid
                ? Num.smoothstep(lo, mid, x)
                : 1f - Num.smoothstep(mid, hi, x);
    }
}

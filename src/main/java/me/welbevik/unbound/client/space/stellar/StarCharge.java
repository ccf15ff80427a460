package me.welbevik.unbound.client.space.stellar;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.moment.Stage;
import me.welbevik.unbound.client.space.far.BerthFx;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.stellar.StarPlace;
import me.welbevik.unbound.space.stellar.StarPlaces;
import me.welbevik.unbound.worldgen.Hashing;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The jump-charge bloom: drawn for ships charging a jump to a star place, as seen by
 * players who are not aboard them.
 *
 * <p>The bow glows white and takes the tint of where the ship is going, a ring shock
 * contracts onto it once the charge is past 40%, and nearby streaks converge on it.
 * Ships that {@link BerthFx} places outside draw its two shapes instead - the fold and
 * the well. Close up, boss particles add motes and sparks around the ship.
 */
public final class StarCharge {

    /** Past this distance the charge is not painted. */
    private static final double SEEN = 224.0;

    /** Within this distance, particles, streaks and embers are added. */
    private static final double DETAIL = 112.0;

    private static final int STREAKS = 24;
    private static final int EMBERS = 48;

    /** Warm default tint, used when the destination gives none. */
    private static final int HOME = 0xFFE8B0;

    /** Ships currently charging; weakly held so removed ships drop out. */
    private static final Set<ShipEntity> CHARGING = Collections.newSetFromMap(new WeakHashMap<>());

    static {
        // Runs once, when this class is first initialised, and hands feed to Stage.
        Stage.source(StarCharge::feed);
    }

    private StarCharge() {
    }

    public static void tick(ShipEntity ship) {
        if (!charging(ship)) {
            // When nothing is charging, this skips the weak-map lookup.
            if (!CHARGING.isEmpty()) {
                CHARGING.remove(ship);
            }
            return;
        }
        CHARGING.add(ship);
        Vec3 camera = Minecraft.getInstance().gameRenderer.mainCamera().position();
        Vec3 pivot = ship.position().add(0.0, ship.fxPivot(), 0.0);
        if (camera.distanceToSqr(pivot) > DETAIL * DETAIL) {
            return;
        }
        // Partial tick 0 gives tick-time progress, not an interpolated value.
        float charge = ship.jumpProgress(0.0F);
        RandomSource random = ship.level().getRandom();
        int tint = tint(ship);
        // Before quality scaling this is 1 at no charge and 4 at full charge.
        int n = Quality.particles(1 + Math.round(3.0F * charge));
        for (int i = 0; i < n; i++) {
            Vec3 direction = sphere(random.nextFloat(), random.nextFloat());
            double distance = 7.0 + random.nextDouble() * 9.0;
            Vec3 at = pivot.add(direction.scale(distance));
            // Skips particles spawned within 3 of the camera, since 9 is 3 squared.
            if (camera.distanceToSqr(at) < 9.0) {
                continue;
            }
            // The velocity points back at the pivot with length distance/7.2, so a mote spawned
            // 14.4 away starts moving inward at 2.0.
            Vec3 drift = direction.scale(-distance / 7.2);
            BossParticle.Kind kind = random.nextInt(4) == 0 ? BossParticle.Kind.SPARK : BossParticle.Kind.MOTE;
            ship.level().addParticle(
                    new BossParticle(kind, random.nextInt(3) == 0 ? 0xFFFFFF : tint, 0.6f + random.nextFloat() * 0.5f),
                    at.x, at.y, at.z, drift.x, drift.y, drift.z);
        }
    }

    /**
     * A ship counts only while it is jumping to a star place and the local player is not aboard.
     */
    public static boolean charging(ShipEntity ship) {
        if (ship.isRemoved() || !ship.jumping()) {
            return false;
        }
        SpaceMap.Body target = ship.jumpTarget();
        if (target == null || !StarPlaces.isTarget(target)) {
            return false;
        }
        LocalPlayer player = Minecraft.getInstance().player;
        return player != null && !ship.hasPassenger(player);
    }

    public static int count() {
        return CHARGING.size();
    }

    /** Demo state: drawn only while both a place and a way are set. Bypasses ships entirely. */
    private static @Nullable Vec3 demoAt;
    private static BerthFx.@Nullable Way demoWay;
    private static float demoProgress;

    public static void demo(@Nullable Vec3 at, BerthFx.@Nullable Way way, float progress) {
        demoAt = at;
        demoWay = way;
        // The demo progress is held strictly inside (0, 1), the same open range in which ship
        // charges are painted.
        demoProgress = Mth.clamp(progress, 0.01f, 0.99f);
    }

    private static void feed(Stage.Frame frame) {
        // The fields are copied once, so the null check and the drawing below see the same pair
        // even if demo() runs meanwhile.
        Vec3 demoAt = StarCharge.demoAt;
        BerthFx.Way demoWay = StarCharge.demoWay;
        if (demoAt != null && demoWay != null) {
            int tint = demoWay == BerthFx.Way.DARK ? 0xB27CFF : 0xFF7A2C;
            // Time is wrapped below 100000 before narrowing to float, which keeps enough
            // fractional precision for the sine motion.
            float t = (float) (frame.time % 100000.0);
            frame.star(new Stage.Star(demoAt, 0xFFFFFF, 1.6f + 6.0f * demoProgress * demoProgress,
                    Math.min(1.0f, 0.3f + 0.7f * demoProgress)));
            // Demo streaks use a fixed seed of 7.
            outside(frame, demoWay, demoAt, demoProgress, t, Math.round(STREAKS * Quality.cues()),
                    26.0f - 14.0f * demoProgress, 30.0f - 8.0f * demoProgress, 7, tint);
        }
        if (CHARGING.isEmpty()) {
            return;
        }
        for (ShipEntity ship : CHARGING) {
            // Charge state can change between ticks, so ships kept in the set are rechecked every
            // frame. Ships in another level are skipped.
            if (ship.level() != frame.level || !charging(ship)) {
                continue;
            }
            float charge = ship.jumpProgress(frame.partial);
            if (charge <= 0.0f || charge >= 1.0f) {
                continue; // nothing to paint before the charge starts or once it completes
            }
            Vec3 pivot = ship.getPosition(frame.partial).add(0.0, ship.fxPivot(), 0.0);
            // Plain distance, because paint() compares it against DETAIL unsquared.
            double distance = frame.camera.distanceTo(pivot);
            if (distance > SEEN) {
                continue;
            }
            paint(frame, ship, pivot, distance, charge);
        }
    }

    private static void paint(Stage.Frame frame, ShipEntity ship, Vec3 pivot, double distance, float charge) {
        int tint = tint(ship);
        float t = (float) (frame.time % 100000.0);
        // White heat: a small hot point that swells with the charge and trembles faster
        // as it builds, flaring over the last tenth.
        float swell = charge * charge;
        float tremble = 0.8f + 0.2f * Mth.sin(t * (0.12f + 0.85f * swell));
        // This is zero until 90% charge and then climbs to 1; at charge 0.95 it is 0.5.
        float rush = Mth.clamp((charge - 0.9f) / 0.1f, 0.0f, 1.0f);
        frame.star(new Stage.Star(pivot, 0xFFFFFF, (1.6f + 6.0f * swell + 10.0f * rush) * tremble,
                Math.min(1.0f, 0.3f + 0.7f * charge)));
        if (Quality.glow()) {
            frame.star(new Stage.Star(pivot, tint, (4.0f + 16.0f * swell + 14.0f * rush) * tremble,
                    0.25f + 0.45f * charge));
        }

        // The shock front: once past 40% the bow throws a ring that contracts onto it.
        if (charge > 0.4f) {
            // The ring repeats every 30 time units and shrinks from radius 26 to 0. Its strength
            // peaks mid-cycle and ramps in between 40% and 70% charge.
            float phase = (t % 30.0f) / 30.0f;
            frame.shock(new Stage.Shock(pivot, 26.0f * (1.0f - phase),
                    0.35f * Mth.sin(phase * Mth.PI) * Mth.clamp((charge - 0.4f) / 0.3f, 0.0f, 1.0f), tint));
        }

        if (distance > DETAIL) {
            return;
        }
        // Streaks cycle faster and start closer as the charge runs.
        int streaks = Math.round(STREAKS * Quality.cues());
        // From charge 0 to 1 the cycle shortens from 26 to 12 and the start distance drops from 30
        // to 22.
        float span = 26.0f - 14.0f * charge;
        float start = 30.0f - 8.0f * charge;
        // Seeding by entity id keeps neighbouring ships from sharing streak patterns.
        int seed = ship.getId() * 31;

        // A ship placed outside draws the shared outside shapes instead.
        BerthFx.Way berthed = BerthFx.outside(ship);
        // The outside shapes replace both the streaks and the embers below.
        if (berthed != null) {
            outside(frame, berthed, pivot, charge, t, streaks, span, start, seed, tint);
            return;
        }

        for (int i = 0; i < streaks; i++) {
            // Each streak has its own offset into a cycle of length span. wave counts finished
            // cycles and phase runs 0 to 1 within one: with t 100, span 20 and an offset of 10,
            // cycle is 110, wave 5 and phase 0.5.
            float cycle = t + Hashing.unit32(seed, i, 3) * span;
            int wave = Mth.floor(cycle / span);
            float phase = cycle / span - wave;
            // The direction is rehashed with the wave, so each pass of a streak comes from a new
            // direction yet stays steady across the frames of that pass.
            Vec3 direction = sphere(Hashing.unit32(seed + wave, i, 1), Hashing.unit32(seed + wave, i, 2));
            // The distance falls quadratically from 1.2 + start to 1.2 over one phase, fastest at
            // the beginning.
            float near = 1.2f + start * (1.0f - phase) * (1.0f - phase);
            float length = (2.0f + 8.0f * charge) * (1.0f - phase * 0.5f);
            // The sine fades each streak in and out at the ends of its phase.
            float alpha = (0.2f + 0.8f * charge) * Mth.sin(phase * Mth.PI);
            int color = Hashing.unit32(seed, i, 4) < 0.35f ? 0xFFFFFF : tint;
            frame.ray(new Stage.Ray(pivot.add(direction.scale(near + length)), pivot.add(direction.scale(near)),
                    color, 0.06f, 0.2f + 0.3f * charge, alpha));
        }

        // Sparks around the bow, from a spread that narrows as the charge builds.
        float rise = 3.0f + 13.0f * (1.0f - charge);
        frame.embers(new Stage.Embers(pivot.subtract(0.0, rise, 0.0), "spark", tint, 0xFFFFFF, EMBERS,
                rise, rise * 2.0f, 0.0f, 0.30f + 0.10f * charge, 0.25f + 0.6f * charge, seed));
    }

    /**
     * Draws the shape for the given way: the fold for {@code DARK}, the well otherwise,
     * followed by rising sparks.
     */
    private static void outside(Stage.Frame frame, BerthFx.Way way, Vec3 pivot, float charge,
                                float t, int streaks, float span, float start, int seed, int tint) {
        if (way == BerthFx.Way.DARK) {
            fold(frame, pivot, charge, t, streaks, span, start, seed, tint);
        } else {
            well(frame, pivot, charge, t, streaks, span, seed, tint);
        }
        // rise goes from 12 at no charge down to 3, with half the embers of the plain bloom.
        float rise = 3.0f + 9.0f * (1.0f - charge);
        frame.embers(new Stage.Embers(pivot.subtract(0.0, rise, 0.0), "spark", tint, 0xFFFFFF, EMBERS / 2,
                rise, rise * 2.0f, 0.0f, 0.30f + 0.10f * charge, 0.25f + 0.6f * charge, seed));
    }

    /**
     * The fold: a vertical seam through the pivot, with streaks converging on it from
     * both flanks as seen from the camera.
     */
    private static void fold(Stage.Frame frame, Vec3 pivot, float charge, float t, int streaks, float span,
                             float start, int seed, int tint) {
        Vec3 toCamera = pivot.subtract(frame.camera);
        // This is the horizontal perpendicular to the camera's line of sight, so the rain reaches
        // the seam from the sides on screen. It vanishes when the camera is straight above or
        // below, hence the x-axis fallback.
        Vec3 flank = new Vec3(-toCamera.z, 0.0, toCamera.x);
        Vec3 mouth = flank.lengthSqr() < 1.0E-4 ? new Vec3(1.0, 0.0, 0.0) : flank.normalize();
        Vec3 up = new Vec3(0.0, 1.0, 0.0);
        float max = 6.0f + 14.0f * charge;
        float hold = 0.75f + 0.25f * Mth.sin(t * (0.2f + 0.9f * charge * charge));

        // The seam: rays from below and above into the pivot, with tinted glow layers on higher quality.
        boolean glow = Quality.glow();
        boolean layered = glow && Quality.layers(3) >= 3;
        for (int side = -1; side <= 1; side += 2) {
            Vec3 to = pivot.add(0.0, side * max, 0.0);

            float flicker = hold * (0.6f + 0.4f * charge);
            frame.ray(new Stage.Ray(to, pivot, 0xFFF6DC, 0.16f, 0.55f + 0.45f * charge, flicker));
            frame.ray(new Stage.Ray(to, pivot, 0xFFD080, 0.50f, 1.5f + 1.3f * charge, hold * (0.4f + 0.5f * charge)));
            if (glow) {
                frame.ray(new Stage.Ray(to, pivot, tint, 1.40f, 4.2f + 3.4f * charge, hold * (0.16f + 0.24f * charge)));
            }
            if (layered) {
                frame.ray(new Stage.Ray(to, pivot, tint, 2.6f, 8.0f + 6.0f * charge, hold * (0.07f + 0.1f * charge)));
            }
        }

        // Points strung along the seam.
        int points = Math.max(3, Math.round(7.0f * Quality.cues()));
        for (int p = 0; p < points; p++) {
            // Spaces the points evenly inside (-1, 1); with 4 points they sit at -0.75, -0.25,
            // 0.25 and 0.75.
            float s = (p + 0.5f) / points * 2.0f - 1.0f;
            float glint = 0.5f + 0.5f * Mth.sin(t * 0.35f - p * 1.1f);
            frame.star(new Stage.Star(pivot.add(0.0, s * max, 0.0), ((p & 1) == 0) ? 0xFFE0A0 : tint,
                    (0.9f + 1.7f * charge) * (0.6f + 0.6f * glint), (0.3f + 0.55f * charge) * glint));
        }

        frame.embers(new Stage.Embers(pivot.subtract(0.0, max, 0.0), "spark", 0xFFE0A0, tint, 28, 1.1f,
                max * 2.0f, 0.03f, 0.3f + 0.12f * charge, 0.35f + 0.55f * charge, seed + 5));

        // The rain: streaks spread along the seam's height, converging on it from both flanks.
        int rain = streaks * 2;
        for (int i = 0; i < rain; i++) {
            float cycle = t + Hashing.unit32(seed, i, 3) * span;
            int wave = Mth.floor(cycle / span);
            float phase = cycle / span - wave;
            // Picks a height along the seam between -max and max.
            float station = (Hashing.unit32(seed + wave, i, 1) * 2.0f - 1.0f) * max;
            // The alternating sign sends even streaks in from one flank and odd ones from the
            // other.
            double face = (i & 1) == 0 ? 1.0 : -1.0;
            float near = 0.5f + start * (1.0f - phase) * (1.0f - phase);
            float length = (5.0f + 13.0f * charge) * (1.0f - phase * 0.5f);
            float alpha2 = (0.3f + 0.7f * charge) * Mth.sin(phase * Mth.PI);
            boolean gold = Hashing.unit32(seed, i, 4) < 0.3f;
            Vec3 at = pivot.add(up.scale(station));
            frame.ray(new Stage.Ray(at.add(mouth.scale(face * (near + length))), at.add(mouth.scale(face * near)),
                    gold ? 0xF2E6FF : tint, 0.22f, (gold ? 1.0f : 0.7f) + 0.6f * charge, alpha2));
        }
    }

    /**
     * The well: two counter-turning rings around the pivot, sparks gathered on the deck,
     * and streaks falling into it from above.
     */
    private static void well(Stage.Frame frame, Vec3 pivot, float charge, float t, int streaks, float span,
                             int seed, int tint) {
        // At least 8 vertices keep the rings round at low quality.
        int verts = Math.max(8, Math.round(16 * Quality.cues()));
        boolean heat = Quality.glow();

        // A warm ring below the pivot and a smaller cold one above, turning the other way.
        for (int ring = 0; ring < 2; ring++) {
            // The rings shrink to 40% at full charge: 15 to 6 below and 10.5 to 4.2 above.
            float rim = (ring == 0 ? 15.0f : 10.5f) * (1.0f - 0.6f * charge);
            float turn = t * (ring == 0 ? 0.020f : -0.031f);
            int color = ring == 0 ? HOME : 0x70D8FF;
            double lift = ring == 0 ? -1.5 : 1.5;
            float alpha = 0.5f + 0.5f * charge;
            for (int i = 0; i < verts; i++) {
                float spin = turn + Mth.TWO_PI * i / verts;
                // b lies 0.72 of a segment past a, so each ring is drawn as dashes with gaps
                // between them.
                float twist = turn + Mth.TWO_PI * (i + 0.72f) / verts;
                Vec3 a = pivot.add(Mth.cos(spin) * rim, lift, Mth.sin(spin) * rim);
                Vec3 b = pivot.add(Mth.cos(twist) * rim, lift, Mth.sin(twist) * rim);
                frame.ray(new Stage.Ray(a, b, color, 1.0f, 1.0f, alpha));
                if (heat) {
                    frame.ray(new Stage.Ray(a, b, color, 2.8f, 2.8f, 0.28f * alpha));
                }
                if ((i & 1) == 0) {
                    float glint = 0.6f + 0.4f * Mth.sin(t * 0.3f + i * 1.7f + ring);
                    frame.star(new Stage.Star(a, 0xFFFFFF, (0.9f + 0.9f * charge) * glint, (0.4f + 0.5f * charge) * glint));
                }
            }
        }

        // The mast: one ray down through the well.
        if (heat) {
            frame.ray(new Stage.Ray(pivot.add(0.0, 14.0, 0.0), pivot.add(0.0, -3.0, 0.0), tint, 1.2f,
                    5.0f + 3.0f * charge, 0.12f + 0.30f * charge));
        }

        // Sparks gathered on the deck, closing in as the charge runs.
        float decks = 9.0f * (1.0f - 0.6f * charge);
        frame.embers(new Stage.Embers(pivot.subtract(0.0, 1.5, 0.0), "spark", tint, HOME,
                EMBERS * 2 / 3, decks + 3.0f, 6.0f, 0.04f, 0.3f + 0.12f * charge, 0.35f + 0.55f * charge,
                seed + 5));

        // Streaks falling into the well from above, spread over the deck.
        for (int i = 0; i < streaks; i++) {
            float cycle = t + Hashing.unit32(seed, i, 3) * span;
            int wave = Mth.floor(cycle / span);
            float phase = cycle / span - wave;
            float spin = Hashing.unit32(seed + wave, i, 1) * Mth.TWO_PI;
            // The square root spreads streaks evenly over the disc's area instead of bunching them
            // at the centre.
            float reach = (float) Math.sqrt(Hashing.unit32(seed + wave, i, 2)) * decks;
            // A streak starts 18 above the deck and ends 2 below it, so it crosses the deck plane
            // before fading.
            float near = 20.0F * (1.0F - phase) * (1.0F - phase) - 2.0F;
            float length = (2.0f + 7.0f * charge) * (1.0f - phase * 0.5f);
            float alpha2 = (0.2f + 0.8f * charge) * Mth.sin(phase * Mth.PI);
            boolean gold = Hashing.unit32(seed, i, 4) < 0.3f;
            Vec3 at = pivot.add(Mth.cos(spin) * reach, 0.0, Mth.sin(spin) * reach);
            frame.ray(new Stage.Ray(at.add(0.0, near + length, 0.0), at.add(0.0, near, 0.0),
                    gold ? 0xFFC870 : tint, 0.22f, (gold ? 1.0f : 0.7f) + 0.6f * charge, alpha2));
        }
    }

    /** The ship's bow colour: its outside way's colour, else its destination's tint, else {@link #HOME}. */
    private static int tint(ShipEntity ship) {
        BerthFx.Way berthed = BerthFx.outside(ship);
        if (berthed != null) {
            // These are the same two colours as the demo tint in feed; change them together.
            return berthed == BerthFx.Way.DARK ? 0xB27CFF : 0xFF7A2C;
        }
        SpaceMap.Body target = ship.jumpTarget();
        StarPlace place = target == null ? null : StarPlaces.destination(target);
        // Masking drops the alpha byte and leaves only RGB.
        return place == null ? HOME : place.tint() & 0xFFFFFF;
    }

    /**
     * Maps two uniform values in [0, 1] to an evenly spread unit direction: a picks the height y
     * in [-1, 1] and b the angle. The max keeps rounding from giving a tiny negative when y is ±1.
     */
    private static Vec3 sphere(float a, float b) {
        double y = a * 2.0 - 1.0;
        double ring = Math.sqrt(Math.max(0.0, 1.0 - y * y));
        double theta = b * Math.PI * 2.0;
        return new Vec3(Math.cos(theta) * ring, y, Math.sin(theta) * ring);
    }
}

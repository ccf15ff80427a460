package me.welbevik.unbound.client.event;

import java.util.ArrayList;
import java.util.List;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.client.sky.CelestialBody;
import me.welbevik.unbound.client.sky.Rings;
import me.welbevik.unbound.client.sky.Skies;
import me.welbevik.unbound.client.sky.Sky;
import me.welbevik.unbound.event.Events;
import me.welbevik.unbound.event.hook.GasGiantsSites;
import me.welbevik.unbound.worldgen.Hashing;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * The four gas-giant events drawn into the sky: comet_impact as a fragment train,
 * jovian_sprites as brief flashes, ring_spokes as drifting blobs on the ring, and
 * uranian_aurora as cross-fading spots.
 */
public final class GasGiantsSky {

    private static final Identifier COMA = ModCommon.id("giants/comet_coma");
    private static final Identifier SPOKE = ModCommon.id("giants/spoke_blob");
    private static final Identifier SPRITE = ModCommon.id("giants/sprite_flash");

    private static final int FRAGMENTS = 12;
    /** Inner and outer radius of the spoke band. */
    private static final float SPOKE_INNER = 1.53f;
    private static final float SPOKE_OUTER = 1.95f;

    private GasGiantsSky() {}

    /**
     * Returns an empty list when no events are active. Events whose strength is zero or below are
     * skipped, and unknown ids draw nothing.
     */
    public static List<EventSky.Drawn> drawn(ClientLevel level, float angle, float dayBrightness) {
        List<Events.Active> events = Events.active(level);
        if (events.isEmpty()) return List.of();
        List<EventSky.Drawn> out = new ArrayList<>();
        // The partial tick smooths motion between ticks. Strength and the comet's progress still
        // use whole ticks.
        double time = (double) level.getGameTime() + Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
        // Doubled then clamped, so any day brightness of 0.5 or more counts as fully visible. For
        // example, 0.3 gives 0.6.
        float vis = Mth.clamp(dayBrightness * 2f, 0f, 1f);
        for (Events.Active active : events) {
            float strength = active.strength(level.getGameTime());
            if (strength <= 0f) continue;
            switch (active.event().id()) {
                case "comet_impact" -> comet(out, active, strength, vis, time);
                case "jovian_sprites" -> sprites(out, active, strength, vis, time);
                case "ring_spokes" -> spokes(out, level, active, strength, vis, angle, time);
                case "uranian_aurora" -> aurora(out, active, strength, vis, time);
                default -> {}
            }
        }
        return out;
    }

    /** The incoming comet: a train of fragments along an arc from a fixed heading,
     * fewer of them left as the event progresses. */
    private static void comet(List<EventSky.Drawn> out, Events.Active active, float strength, float vis, double time) {
        float frac = active.progress((long) time);
        // The fragment count shrinks with progress: 12 at the start, 6 halfway, and clamped so at
        // least one is always left.
        int shown = Mth.clamp(Math.round(FRAGMENTS * (1f - frac)), 1, FRAGMENTS);
        // The seed depends only on the start, so the heading holds for the whole event. view()
        // repeats this seed and the altitude formula and must stay in step with them.
        long seed = Hashing.fmix(active.start() * 31 + 0x2545F491L);
        float yaw = GasGiantsSites.unit(seed, 0) * Mth.TWO_PI;
        float alt = (38f + GasGiantsSites.unit(seed, 1) * 24f) * Mth.DEG_TO_RAD;
        Vector3f dir = direction(yaw, alt);
        // The altitude stays between 38 and 62 degrees, so dir is never vertical and this cross
        // product never collapses to zero.
        Vector3f right = new Vector3f(dir).cross(0f, 1f, 0f).normalize();
        float glow = strength * (0.8f + 0.2f * vis);
        // The train drifts 0 to 10 degrees over the event.
        float scroll = frac * 10.0f * Mth.DEG_TO_RAD; // the train does not stay put
        for (int i = 0; i < shown; i++) {
            // The surviving fragments are always the highest ages. Each keeps its tint and offset
            // as the count drops.
            int age = FRAGMENTS - shown + i;
            // Fragments are spaced 2.4 degrees apart around the middle age, so ages 0 to 11 span
            // -14.4 to +12 degrees, before scroll.
            float a = scroll + (age - FRAGMENTS / 2f) * 2.4f * Mth.DEG_TO_RAD;
            float tint = 0.6f + 0.4f * GasGiantsSites.unit(seed + age, 2);
            // Each fragment is drawn as a head and a few smaller, dimmer puffs trailing it.
            for (int hop = 0; hop < 4; hop++) {
                // Each puff trails 0.55 degrees behind the one before.
                Vector3f pos = arc(dir, right, a - hop * 0.55f * Mth.DEG_TO_RAD);
                float s = (hop == 0 ? 2.6f : 2.2f - hop * 0.35f) * (0.8f + 0.4f * tint);
                // The puffs' alpha factors are 1, 0.43, 0.31 and 0.19 from head to tail.
                float a_ = glow * tint * (hop == 0 ? 1f : 0.55f - hop * 0.12f);
                out.add(body(COMA, pos, s, new Vector4f(1f, 1f, 1f, a_)));
            }
        }
    }

    /** Brief flashes low over the horizon, at most one per 23-tick slot, quick to
     * brighten and slower to fade. */
    private static void sprites(List<EventSky.Drawn> out, Events.Active active, float strength, float vis, double time) {
        // A flash can outlast its slot, so check this slot and the one before.
        long now = (long) Math.floor(time / 23.0f);
        for (long slot = now - 1; slot <= now; slot++) {
            long seed = Hashing.fmix(active.start() * 17 + slot * 0x9E3779B97F4A7C15L);
            // A slot stays empty when its first draw is above 0.65.
            if (GasGiantsSites.unit(seed, 0) > 0.65f) continue; // this slot stays empty
            // Each flash starts 0 to 10 ticks into its slot and lives 12 ticks.
            float age = (float) (time - slot * 23.0) - GasGiantsSites.unit(seed, 1) * 10f;
            if (age < 0f || age > 12f) continue;
            // The flash ramps to full over 2 ticks, then fades to zero over the next 10.
            float fade = age < 2f ? age / 2f : 1f - (age - 2f) / 10f; // quick in, slow out
            float yaw = GasGiantsSites.unit(seed, 2) * Mth.TWO_PI;
            float alt = (4f + GasGiantsSites.unit(seed, 3) * 9f) * Mth.DEG_TO_RAD;
            float size = 6f + GasGiantsSites.unit(seed, 4) * 5f;
            out.add(upright(SPRITE, yaw, alt, size, new Vector4f(1f, 1f, 1f, strength * fade * (0.35f + 0.65f * vis))));
        }
    }

    /** Spokes drifting on the ring: blobs looping along the band, fainter at the
     * inner and outer edges, skipping whatever lies in the planet's shadow. */
    private static void spokes(List<EventSky.Drawn> out, ClientLevel level, Events.Active active, float strength, float vis, float angle, double time) {
        Sky sky = Skies.of(level.dimension());
        Rings rings = sky == null ? null : sky.rings();
        // With no sky or no rings for this dimension, no spokes are drawn.
        if (rings == null) return;
        float latitude = rings.latitude() * Mth.DEG_TO_RAD;
        // cos and sin of one angle give a unit vector, which inShadow requires.
        Vector3f sunDir = new Vector3f(0f, Mth.cos(angle), Mth.sin(angle));
        float veil = Mth.lerp(vis, 0.55f, 1.0f) * strength;
        long seed = Hashing.fmix(active.start() * 31 + 0x0B5AD4ECL);
        for (int i = 0; i < 14; i++) {
            long s = Hashing.fmix(seed + i);
            float period = 1800f + GasGiantsSites.unit(s, 0) * 1200f; // 90-150 s loops
            // loop is this spoke's position in its own loop, from 0 to 1, offset per spoke.
            float loop = (float) ((time + GasGiantsSites.unit(s, 1) * period) % period) / period;
            // life is zero at both ends of the loop, which hides the jump when the loop wraps.
            float life = Mth.sin(loop * Mth.PI); // drift in, drift out
            float phase = GasGiantsSites.unit(s, 2) * Mth.PI;
            // The spoke advances 0.8 rad per loop and wraps within half a turn.
            float srcAngle = (phase + loop * 0.8f) % Mth.PI;
            if (srcAngle < 0.12f || srcAngle > Mth.PI - 0.12f) continue; // skip the ends of the arc
            float scale = 0.85f + 0.5f * GasGiantsSites.unit(s, 3);
            for (int seg = 0; seg < 10; seg++) {
                // t runs from 0 to 1 inclusive across the 10 segments.
                float t = seg / 9f;
                float radius = Mth.lerp(t, SPOKE_INNER, SPOKE_OUTER);
                // The shadow test uses planet-centred coordinates, without the observer offset
                // that ringPoint applies.
                if (inShadow(radius, srcAngle, latitude, sunDir)) continue;
                // Segment alpha is 0.75 at the band edges and 1 in the middle.
                float a_ = 0.75f + 0.25f * Mth.sin(t * Mth.PI);
                Vector3f pos = ringPoint(radius, srcAngle, latitude);
                float size = 1.9f * scale * (0.8f + 0.4f * t);
                out.add(body(SPOKE, pos, size, new Vector4f(1f, 0.96f, 0.86f, 0.5f * life * a_ * veil)));
            }
        }
    }

    /** Aurora spots: each cycle eases in, flickers near its end and then holds dim;
     * every spot swells slowly and cross-fades between two textures. */
    private static void aurora(List<EventSky.Drawn> out, Events.Active active, float strength, float vis, double time) {
        long now = (long) time;
        long cycle = GasGiantsSites.cycle(active, now);
        // Ticks since the current cycle began.
        float inCycle = (float) (time - cycle);
        float envelope;
        // The aurora reaches full brightness after 80 ticks.
        if (inCycle < 560f) envelope = Mth.clamp(inCycle / 80f, 0f, 1f); // full rays, easing in
        else if (inCycle < 600f) envelope = (now / 2 % 2 == 0) ? 1f : 0.3f; // flicker
        else envelope = 0.15f; // a quiet hold, never dark
        // The seed includes the cycle, so the spots move to new places each cycle.
        long seed = Hashing.fmix(active.start() * 31 + cycle * 0x9E3779B97F4A7C15L + 0x1B873593L);
        float a_ = strength * envelope * (0.3f + 0.7f * vis);
        for (int i = 0; i < 7; i++) {
            long s = Hashing.fmix(seed + i);
            float yaw = GasGiantsSites.unit(s, 0) * Mth.TWO_PI;
            float alt = (18f + GasGiantsSites.unit(s, 1) * 50f) * Mth.DEG_TO_RAD;
            float size = 20f + GasGiantsSites.unit(s, 2) * 16f;
            // A slow brightness swell per spot.
            float shimmer = 0.8f + 0.2f * Mth.sin(time / 37f + i * 1.3f);
            // Cross-fade between the two textures, each spot offset in phase.
            double cross = time / 50f + i * 0.7f;
            int step = Mth.floor(cross);
            // The two textures' weights always sum to one. For example, cross 3.25 gives texture 1
            // at 0.75 and texture 0 at 0.25. floorMod keeps the index at 0 or 1.
            float blend = (float) (cross - step);
            out.add(upright(ModCommon.id("giants/aurora_spot_" + Math.floorMod(step, 2)), yaw, alt, size,
                    new Vector4f(1f, 1f, 1f, a_ * shimmer * (1f - blend))));
            out.add(upright(ModCommon.id("giants/aurora_spot_" + Math.floorMod(step + 1, 2)), yaw, alt, size,
                    new Vector4f(1f, 1f, 1f, a_ * shimmer * blend)));
        }
    }

    /** Look angles (yaw, pitch) toward where an active event sits in the sky. */
    public static float[] view(Events.Active active) {
        Vector3f dir = active.event().id().equals("comet_impact")
                ? direction(GasGiantsSites.unit(Hashing.fmix(active.start() * 31 + 0x2545F491L), 0) * Mth.TWO_PI,
                        (38f + GasGiantsSites.unit(Hashing.fmix(active.start() * 31 + 0x2545F491L), 1) * 24f) * Mth.DEG_TO_RAD)
                : ringPoint(1.74f, Mth.HALF_PI, 28.0f * Mth.DEG_TO_RAD); // a point on the ring
        float yaw = (float) Math.atan2(-(-dir.z()), dir.x()) * Mth.RAD_TO_DEG;
        // Pitch is negative above the horizon. The clamp keeps asin in its domain despite
        // rounding.
        float pitch = -(float) Math.asin(Mth.clamp(dir.y(), -1f, 1f)) * Mth.RAD_TO_DEG;
        return new float[]{yaw, pitch};
    }

    /** Unit vector for az/alt-style coordinates (colatitude from +Y). */
    private static Vector3f direction(float azimuth, float altitude) {
        float colatitude = Mth.HALF_PI - altitude;
        // Altitude 0 lies on the horizon and half pi points straight up (+Y). Azimuth 0 faces +Z.
        return new Vector3f(Mth.sin(colatitude) * Mth.sin(azimuth), Mth.cos(colatitude), Mth.sin(colatitude) * Mth.cos(azimuth));
    }

    /** A point on the great circle through {@code dir} and {@code right}, {@code angle}
     * away from {@code dir}. */
    private static Vector3f arc(Vector3f dir, Vector3f right, float angle) {
        // dir and right must be orthonormal. An angle of 0 returns dir itself.
        return new Vector3f(dir).mul(Mth.cos(angle)).add(new Vector3f(right).mul(Mth.sin(angle))).normalize();
    }

    /** A body at a world direction. */
    private static EventSky.Drawn body(Identifier texture, Vector3f dir, float size, Vector4f color) {
        // The clamp keeps acos in its domain when rounding pushes y just past ±1.
        float colatitude = (float) Math.acos(Mth.clamp(dir.y(), -1f, 1f));
        float azimuth = (float) Math.atan2(dir.x(), dir.z()) * Mth.RAD_TO_DEG;
        return new EventSky.Drawn(new CelestialBody(texture, size, 0f, 0f, 0f, azimuth, 1f, 0),
                texture, colatitude, color);
    }

    /** A body standing at azimuth/altitude, oriented upright against the horizon. */
    private static EventSky.Drawn upright(Identifier texture, float azimuth, float altitude, float size, Vector4f color) {
        // Azimuth arrives in radians and is stored in degrees. Altitude becomes colatitude.
        return new EventSky.Drawn(new CelestialBody(texture, size, 0f, 0f, 0f, azimuth * Mth.RAD_TO_DEG, 1f, 0),
                texture, Mth.HALF_PI - altitude, color);
    }

    /** Direction to a point on the ring at the given radius and angle theta, the ring
     * tilted by the latitude. */
    private static Vector3f ringPoint(float radius, float theta, float latitude) {
        // Subtracting 1 from y gives the direction as seen from (0, 1, 0) rather than from the
        // ring's centre.
        return new Vector3f(
                -radius * Mth.sin(theta) * Mth.sin(latitude),
                radius * Mth.sin(theta) * Mth.cos(latitude) - 1f,
                radius * Mth.cos(theta)).normalize();
    }

    /** Whether the planet's shadow (unit sphere, unit-length sun direction) covers the spot. */
    private static boolean inShadow(float radius, float theta, float latitude, Vector3f sunDir) {
        Vector3f p = new Vector3f(
                -radius * Mth.sin(theta) * Mth.sin(latitude),
                radius * Mth.sin(theta) * Mth.cos(latitude),
                radius * Mth.cos(theta));
        float along = p.dot(sunDir);
        // A point is shadowed when it lies on the side away from the sun and within distance 1,
        // the planet's radius, of the sun axis.
        return along < 0f && p.lengthSquared() - along * along < 1f;
    }
}

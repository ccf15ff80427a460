package me.welbevik.unbound.client.weather;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.event.EventSky;
import me.welbevik.unbound.client.event.GasGiantsParticle;
import me.welbevik.unbound.client.sky.CelestialBody;
import me.welbevik.unbound.event.WorldEvent;
import me.welbevik.unbound.event.hook.GasGiantsHooks;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.util.Loaded;
import me.welbevik.unbound.util.Since;
import me.welbevik.unbound.weather.GiantStorms;
import me.welbevik.unbound.weather.Weathers;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * <p>Client-side particles, sounds and sky pieces for the giant-planet {@link Weathers}.</p>
 */
public final class GiantsWeatherFx {

    private static final String   HELIUM  = "helium_rain";

    private static final int STEADY = 1;

    private GiantsWeatherFx() {}

    public static void tick(ClientLevel level, LocalPlayer player) {
        long    time = level.getGameTime();
        RandomSource rng   = level.getRandom();

        if (Weathers.strength(level, "io_current") > 0f) beams(level, player, time, rng);
        float rain = Weathers.strength(level, HELIUM);
        if (rain > 0f) splashes(level, player, rain, time, rng);
        if (Weathers.strength(level, "wizard_eye") > 0f) eyes(level, player, time, rng);
    }

    /*
     * Io currents -- beams rising from the surface (or from the deck under the player when close) about a hundred and forty blocks up.
     * Each is drawn as the column itself, a glowing foot where it meets the ground, and sparks and trails around that foot.
     */

    private static void beams(ClientLevel level, LocalPlayer player, long time, RandomSource rng) {
        double span = Quality.far(240.0);
        for (GiantStorms.Beam beam : GiantStorms.beams(level, player.getX(), player.getZ(), span)) {
            int bx = Mth.floor(beam.x()), bz = Mth.floor(beam.z());
            if (!Loaded.chunkAt(level, bx, bz)) continue;

            int surface = GasGiantsHooks.surface(level, bx, bz);
            // Within 90 blocks the beam is grounded on the deck found under the player's height,
            // so it meets the level the player is on.
            int overhead = distance(beam, player) < 90.0 ? GiantStorms.foot(level, beam, player.getY()) : surface;

            double dist = distance(beam, player);

            column(level, beam, overhead, surface, dist, time, rng);
            if (dist < Quality.far(110.0)) foot(level, beam, overhead, time, rng);

            if (dist < 44.0) {
                float close = (float) (1.0 - dist / 44.0);
                // Each beam hums once every 60 ticks on a tick picked by its id, spreading the
                // sounds of nearby beams apart; floorMod keeps negative ids in 0..59. Volume rises
                // from 0.4 at 44 blocks to 1.2 at the beam.
                if ((time % 60) == Math.floorMod(beam.id(), 60))
                    play(level, beam.x(), overhead + 2.0, beam.z(), ModSounds.of("act.weather.current"), 0.4f + 0.8f * close, 0.5f);

                // Per tick, within 22 blocks, the crack chance is 5% times beam strength.
                if (dist < 22.0 && rng.nextFloat() < 0.05f * beam.strength())
                    play(level, beam.x(), overhead + 1.0, beam.z(), ModSounds.of("act.weather.current.crack"), 0.18f, 1.8f + 0.2f * rng.nextFloat());
            }
        }
    }

    private static double distance(GiantStorms.Beam beam, LocalPlayer player) {
        return Math.hypot(beam.x() - player.getX(), beam.z() - player.getZ());
    }

    /** The pillar itself: a stack of upright billboards, a wider haze up close, and blobs falling down the beam. */
    private static void column(ClientLevel level, GiantStorms.Beam beam, int overhead, int surface, double dist, long time, RandomSource rng) {
        float strength = beam.strength();

        // Below 0.02 strength the column and haze are skipped, but blobs may still fall.
        if (strength > 0.02f) {
            float spacing = dist < 96.0 ? 1.7f : 3.4f;
            // Rungs are 2*spacing apart starting at overhead+spacing, so the column always tops
            // out near surface+140 whatever deck it starts from. E.g. overhead=surface, spacing
            // 1.7: ceil(140/3.4) = 42 rungs.
            int   rungs   = Mth.ceil((surface - overhead + 140) / (2F * spacing));
            int   phase   = (int) (time / 4);

            // Alpha falls from full strength at the foot to about 35% at the top rung.
            for (int i = 0; i < rungs; i++)
                GasGiantsParticle.weather(level, beam.x(), overhead + spacing + i * 2F * spacing, beam.z(), "io_beam", 2)
                        .pick(phase + i).facing(GasGiantsParticle.Facing.UPRIGHT).life(1)
                        .size(spacing).alpha(strength * (1f - 0.65f * i / rungs)).fade(0, 0).glow().spawn();

            // a faint thicker haze, only up close — the part that gives the column volume against the open sky.
            if (Quality.glow() && dist < Quality.far(180.0)) {
                float width = 4.6f;
                // Same stacking as the rungs, reaching about surface+98; 98/9.2 rounds up to 11
                // mists when overhead equals the surface.
                int   mists = Mth.ceil((surface - overhead + 98f) / (2F * width));

                for (int i = 0; i < mists; i++)
                    GasGiantsParticle.weather(level, beam.x(), overhead + width + i * 2F * width, beam.z(), "io_haze", 1)
                            .facing(GasGiantsParticle.Facing.UPRIGHT).life(1).size(width)
                            .alpha(strength * (0.35f + 0.65f * (1f - (float) i / mists))).fade(0, 0).glow().spawn();
            }
        }

        // blobs dropping down the beam from somewhere above the surface, living until they reach the foot.
        if (dist < Quality.far(140.0) && Quality.particle(rng) && rng.nextFloat() < 0.6f * strength) {
            // Blobs start between the surface and 70 blocks above it and fall 1.6 to 2.4 blocks
            // per tick; life is the drop to the foot divided by that speed. E.g. 70 blocks at 2.0
            // gives 35 ticks.
            double top = surface + 140.0 * (0.5 * rng.nextDouble());
            double fall = 1.6 + rng.nextDouble() * 0.8;

            GasGiantsParticle.weather(level,
                            beam.x() + rng.nextGaussian() * 0.25,
                            top,
                            beam.z() + rng.nextGaussian() * 0.25, "io_blob", 3)
                    .life((int) ((top - overhead) / fall)).size(0.3f + rng.nextFloat() * 0.2f)
                    .motion(0, -fall, 0).drag(1f).glow().fade(2, 4).spawn();
        }
    }

    /** The impact: a pool of light on the ground, a ring of orbiting grit, sparks and a lingering trail. */
    private static void foot(ClientLevel level, GiantStorms.Beam beam, int overhead, long time, RandomSource rng) {
        float strength = beam.strength();

        // the pool — one flattened billboard, breathing so it never looks painted on.
        float breathing = 0.8f + 0.2f * Mth.sin(time * 0.31f + beam.id());
        GasGiantsParticle.weather(level, beam.x(), overhead + 0.06, beam.z(), "io_foot", 1)
                .facing(GasGiantsParticle.Facing.FLAT).life(1).size(5.2f)
                .alpha(0.85f * strength * breathing).fade(0, 0).glow().spawn();

        // a skirt of bright grit orbiting the edge of the pool, bobbing slightly up and down.
        int grit = Quality.high() ? 10 : Quality.low() ? 4 : 7;
        for (int i = 0; i < grit; i++) {
            // Grit is spread evenly round the circle, turns 0.14 rad per tick and sits 2.0 to 3.2
            // blocks out.
            float angle = time * 0.14f + i * Mth.TWO_PI / grit, away = 2.6f + 0.6f * Mth.sin(time * 0.05f + i);

            GasGiantsParticle.weather(level,
                            beam.x() + Mth.cos(angle) * away,
                            overhead + 0.25 + 0.15 * Mth.sin(2F * angle),
                            beam.z() + Mth.sin(angle) * away, "io_ring", 1)
                    .life(1).size(0.2f).alpha(strength).fade(0, 0).glow().spawn();
        }

        // short-lived sparks jumping around the foot.
        if (Quality.particle(rng) && rng.nextFloat() < 0.7f * strength) {
            float dir = rng.nextFloat() * Mth.TWO_PI;
            double lift  = rng.nextDouble() * 4.5;

            GasGiantsParticle.weather(level,
                            beam.x() + Mth.cos(dir) * lift,
                            overhead + 0.3 + rng.nextDouble() * 2.5,
                            beam.z() + Mth.sin(dir) * lift, "io_spark", 4).frames(-1)
                    .life(6).size(0.35f + rng.nextFloat() * 0.35f).glow().fade(0, 2).spawn();
        }

        // and a slow-fading trail left flat on the ground as the beam moves.
        if ((time % 4) == 0 && Quality.particle(rng))
            GasGiantsParticle.weather(level,
                            beam.x() + rng.nextGaussian() * 0.8,
                            overhead + 0.04,
                            beam.z() + rng.nextGaussian() * 0.8, "io_tail", 3)
                    .facing(GasGiantsParticle.Facing.FLAT).life(220).size(1.6f + rng.nextFloat() * 0.9f)
                    .alpha(0.75f * strength).fade(6, 150).glow().spawn();
    }

    /*
     * Helium rain -- splashes and ripples on the surface around the player, plus an occasional sound.
     */

    private static void splashes(ClientLevel level, LocalPlayer player, float rain, long time, RandomSource rng) {
        // Full rain asks for 14 splashes per tick before quality scaling; half rain asks for 7.
        int wanted = Quality.particles(Mth.ceil(14f * rain));

        for (int i = 0; i < wanted; i++) {
            // Splash points are uniform over a 30 by 30 square centred on the player.
            double dx = player.getX() + (rng.nextDouble() * 2.0 - 1.0) * 15.0;
            double dz = player.getZ() + (rng.nextDouble() * 2.0 - 1.0) * 15.0;

            int cx = Mth.floor(dx), cz = Mth.floor(dz);
            if (!Loaded.chunkAt(level, cx, cz)) continue;

            int surface = GasGiantsHooks.surface(level, cx, cz);
            // Points whose surface is more than 14 blocks above or below the player are dropped,
            // so no splashes show on a distant deck.
            if (Math.abs(surface - player.getY()) > 14.0) continue;

            // a bright puff at the surface...
            GasGiantsParticle.weather(level, dx, surface + 0.12, dz, "helium_splash", 4).frames(-1)
                    .life(8).size(0.26f + rng.nextFloat() * 0.1f).glow().fade(0, 3).spawn();

            // ...and the spreading ripple on the puddle.
            GasGiantsParticle.weather(level, dx, surface + 0.04, dz, "helium_ripple", 1)
                    .facing(GasGiantsParticle.Facing.FLAT).life(16).size(0.14f, 1.05f)
                    .alpha(0.9f).fade(0, 8).glow().spawn();
        }

        // One chance every 9 ticks, taken with probability equal to the rain strength.
        if ((time % 9) == 0 && rng.nextFloat() < rain)
            play(level, player.getX() + rng.nextGaussian() * 5.0, player.getY(), player.getZ() + rng.nextGaussian() * 5.0, ModSounds.of("act.weather.neon"), 0.25f, 1.7f + 0.3f * rng.nextFloat());
    }

    /*
     * Wizard's eye -- a swirling wall of particles around each eye, streaks inside it, a rising core, marks on the deck and vortex sounds.
     */

    private static void eyes(ClientLevel level, LocalPlayer player, long time, RandomSource rng) {
        WeatherLooks.Look wall = WeatherLooks.get("eye_wall");
        WeatherLooks.Look streak = WeatherLooks.get("eye_streak");
        // Without both looks, no part of the eye is drawn: no wall, core, marks or sound.
        if (wall == null || streak == null) return;

        for (GiantStorms.Eye eye : GiantStorms.eyes(level, player.getX(), player.getZ(), Quality.far(220.0))) {
            if (!Loaded.chunkAt(level, Mth.floor(eye.x()), Mth.floor(eye.z()))) continue;

            double dist  = Math.hypot(eye.x() - player.getX(), eye.z() - player.getZ());
            // Within 2.2 radii the deck under the player (searched 40 blocks) is used, so effects
            // sit on the level the player stands on; farther out the eye's own base is used.
            // marksState repeats this rule.
            int    floor = dist < eye.radius() * 2.2
                    ? GiantStorms.deck(level, player.getBlockX(), player.getBlockZ(), player.getY(), 40)
                    : GiantStorms.base(level, eye);

            float str = eye.strength(), radius = eye.radius();

            // the wall — particles swirling around the eye at its radius, more of them when close.
            int licks = Quality.cues(Mth.ceil((dist < 120.0 ? 9f : 3f) * str));
            for (int i = 0; i < licks; i++) {
                float angle = rng.nextFloat() * Mth.TWO_PI, jitter = radius + (float) rng.nextGaussian() * 2.6f;
                // heights bunch toward the deck and thin toward the top
                double height = floor - 1.0 + Math.pow(rng.nextDouble(), 1.6) * 20.0;
                DriftParticle lick = new DriftParticle(level, eye.x() + Mth.cos(angle) * jitter, height, eye.z() + Mth.sin(angle) * jitter, wall, WorldEvent.Drift.Motion.SWIRL, 0.55f + 0.45f * str);
                // Angular speed is divided by the radius, so the wall's speed along its path stays
                // about the same whatever the jitter.
                lick.swirl(eye.x(), eye.z(), angle, jitter, eye.spin() * (0.32f + 0.1f * rng.nextFloat()) / jitter, 0.006f + 0.01f * rng.nextFloat());
                Minecraft.getInstance().particleEngine.add(lick);
            }

            // streaks swirling inside and around the wall, only at closer range.
            if (dist < Quality.far(140.0)) {
                int streaks = Quality.particles(Mth.ceil(4f * str));
                for (int i = 0; i < streaks; i++) {
                    // Streaks land from 0.35 to 1.35 radii out, inside the wall and just past it.
                    float angle = rng.nextFloat() * Mth.TWO_PI, reach = radius * (0.35f + rng.nextFloat());

                    DriftParticle bolt = new DriftParticle(level, eye.x() + Mth.cos(angle) * reach, floor + 0.5 + rng.nextDouble() * 12.0, eye.z() + Mth.sin(angle) * reach, streak, WorldEvent.Drift.Motion.SWIRL, str);
                    bolt.swirl(eye.x(), eye.z(), angle, reach, eye.spin() * 0.55f / reach, 0f);
                    Minecraft.getInstance().particleEngine.add(bolt);
                }
            }

            // the core — puffs rising out of the centre of the eye.
            int core = Quality.cues(Mth.ceil(3f * str));
            for (int i = 0; i < core; i++) {
                float angle = rng.nextFloat() * Mth.TWO_PI;
                // The square root spreads puffs evenly over the core disc instead of crowding the
                // centre.
                double lift = Math.sqrt(rng.nextDouble()) * eye.core();

                GasGiantsParticle.weather(level, eye.x() + Mth.cos(angle) * lift, floor + rng.nextDouble() * 3.0, eye.z() + Mth.sin(angle) * lift, "eye_core", 3)
                        .life(110 + rng.nextInt(30)).size(1.1f, 3.6f).motion(rng.nextGaussian() * 0.01, 0.34 + rng.nextDouble() * 0.12, rng.nextGaussian() * 0.01).drag(1f).alpha(0.95f)
                        .fade(10, 35).spawn();
            }

            // and some glittering dust rising from the core when close.
            if (dist < Quality.far(80.0) && Quality.particle(rng)) {
                float angle = rng.nextFloat() * Mth.TWO_PI;
                // Without a square root the dust is denser toward the centre.
                double reach = rng.nextDouble() * eye.core();

                GasGiantsParticle.weather(level, eye.x() + Mth.cos(angle) * reach, floor + rng.nextDouble() * 6.0, eye.z() + Mth.sin(angle) * reach, "diamond_dust", 4).frames(3)
                        .life(60).size(0.08f).motion(0, 0.3, 0).drag(1f).glow().fade(3, 10).spawn();
            }

            // marks on the deck tracing the wall.
            if (dist < Quality.far(150.0)) marks(level, eye, floor, time, str);

            // and the sound of the vortex, louder in the core.
            if (dist < radius * 1.6 && (time % 50) == 0) play(level, player.getX(), player.getEyeY() + 2.0, player.getZ(), ModSounds.of("act.weather.vortex"), 0.5f * str, 0.55f);
            if (dist < eye.core() + 2.0 && (time % 40) == 0) play(level, player.getX(), player.getY(), player.getZ(), ModSounds.of("act.weather.vortex.core"), 0.8f * str, 0.6f);
        }
    }


    private static final Map<Long, int[]> MARK_TOPS   = new HashMap<>();
    private static long                   marksAt     = Long.MIN_VALUE;
    private static int                    marksRefreshed;

    /** The floor each cached ring was sampled from, reported by {@link #marksState}. */
    private static final Map<Long, Integer> MARK_TIERS = new HashMap<>();

    /*
     * Debug: a summary of the mark cache and of the nearest eye within 400 blocks. The eye and its floor are read fresh,
     * so the answer does not depend on the cache it describes.
     */
    public static String marksState(ClientLevel level, LocalPlayer player) {
        GiantStorms.Eye nearest = null;
        for (GiantStorms.Eye eye : GiantStorms.eyes(level, player.getX(), player.getZ(), 400.0))
            if (nearest == null || Math.hypot(eye.x() - player.getX(), eye.z() - player.getZ()) < Math.hypot(nearest.x() - player.getX(), nearest.z() - player.getZ())) nearest = eye;

        if (nearest == null) return "refreshed=" + marksRefreshed + " eyes=" + MARK_TOPS.size() + " no eye";

        double dist = Math.hypot(nearest.x() - player.getX(), nearest.z() - player.getZ());
        // Same floor rule as in eyes(), so "wanted" can be compared directly with the cached tier.
        int wanted = dist < nearest.radius() * 2.2
                ? GiantStorms.deck(level, player.getBlockX(), player.getBlockZ(), player.getY(), 40)
                : GiantStorms.base(level, nearest);

        // Null means the nearest eye has not been sampled since the last clear; it prints as "-".
        Integer tier = MARK_TIERS.get(nearest.id());

        // Locale.ROOT keeps the number format the same on every system locale.
        return String.format(Locale.ROOT, "refreshed=%d eyes=%d tier=%s wanted=%d eye=%.0f,%.0f away=%.0f", marksRefreshed, MARK_TOPS.size(), tier == null ? "-" : tier.toString(), wanted, nearest.x(), nearest.z(), dist);
    }

    /** A dashed ring of flat marks on the deck along the eye wall, turning with the eye's spin. */
    private static void marks(ClientLevel level, GiantStorms.Eye eye, int floor, long time, float str) {
        float radius = eye.radius(), spin = eye.spin();
        // One mark sample per 1.6 blocks of circumference, at least 24. E.g. radius 30 gives
        // ceil(117.8) = 118.
        int   ringN  = Math.max(24, Mth.ceil(Mth.TWO_PI * radius / 1.6f));
        float offR   = time * 0.002f * spin;

        // Both maps are cleared together so MARK_TIERS never describes a ring that MARK_TOPS no
        // longer holds; marksRefreshed counts clears for the debug line.
        if (Since.passed(time, marksAt, 10)) {
            MARK_TOPS.clear();
            MARK_TIERS.clear();
            marksAt = time;
            marksRefreshed++;
        }

        // Deck heights along the ring, cached per eye id until the next refresh; each column is sampled from 3 blocks above the floor.
        int[] tops = MARK_TOPS.computeIfAbsent(eye.id(), id -> {
            MARK_TIERS.put(id, floor);

            int[] out = new int[ringN];
            for (int i = 0; i < ringN; i++) {
                float angle = ((float) i / ringN) * Mth.TWO_PI;
                out[i] = GiantStorms.deck(level, Mth.floor(eye.x() + Mth.cos(angle) * radius), Mth.floor(eye.z() + Mth.sin(angle) * radius), floor + 3.0, 16);
            }

            return out;
        });

        // The bound on tops.length covers a ring cached under an older ringN; the loop stops at
        // whichever is shorter.
        for (int i = 0; i < ringN && i < tops.length; i++) {
            float t = (float) i / ringN;
            // 28 dashes round the ring; the gaps slide along as the offset grows with time.
            if (((t * 28f + offR * 28f) % 1f) > 0.55f) continue;
            float angle = t * Mth.TWO_PI;

            double dx = eye.x() + Mth.cos(angle) * radius, dz = eye.z() + Mth.sin(angle) * radius;
            GasGiantsParticle.weather(level, dx, tops[i] + 0.05, dz, "eye_mark", 1)
                    .facing(GasGiantsParticle.Facing.FLAT).life(1).size(0.55f).alpha(0.9f * str)
                    .fade(0, 0).glow().spawn();
        }
    }

    /*
     * The halo -- built fresh per call from the sun angle and handed to the sky as {@link EventSky.Drawn} bodies:
     * the ring, a pillar, two sun dogs, an arc above the sun and, outside low quality, a band of 24 pieces around the horizon at the sun's elevation.
     */

    /** Ring size that puts the 22° halo at the right distance from the sun. */
    private static final float HALO_SIZE   = 100f * (float) Math.tan(Math.toRadians(22)) / 0.82f;

    public static void halo(List<EventSky.Drawn> out, float strength, float sunAngle) {
        // The sun moves in the y-z plane, so dir.x is always 0 and az is either 0 or π.
        Vector3f dir   = new Vector3f(0f, Mth.cos(sunAngle), Mth.sin(sunAngle));
        float   elev  = (float) Math.asin(Mth.clamp(dir.y(), -1f, 1f));
        // Fade ramps from zero at -0.05 rad of elevation to full at 0.07 rad, scaled by strength.
        float   fade  = strength * Mth.clamp((elev + 0.05f) / 0.12f, 0f, 1f);
        if (fade <= 0.01f) return;

        float az = (float) Math.atan2(dir.x(), dir.z());

        out.add(body(sprite("halo_ring"), dir, HALO_SIZE, fade * 0.95f));
        out.add(upright(sprite("halo_pillar"), az, elev, 15f, fade * 0.8f));

        // sun dogs 22° to either side (spread wider as the sun climbs), and an arc 22° above the sun.
        float dogGap = (float) Math.toRadians(22) / Math.max(0.35f, Mth.cos(elev));
        out.add(upright(sprite("halo_dog_r"), az - dogGap, elev, 8.5f, fade));
        out.add(upright(sprite("halo_dog_l"), az + dogGap, elev, 8.5f, fade));
        out.add(upright(sprite("halo_arc"),   az, elev + (float) Math.toRadians(22), 26f, fade * 0.85f));

        if (!Quality.low()) {
            for (int i = 0; i < 24; i++) {
                float bandAz = az + i * Mth.TWO_PI / 24f;
                // At the horizon, 100 * tan 7.5° * 1.08 gives about 14.2; pieces are 15° apart.
                float bandSize = 100f * (float) Math.tan(Math.toRadians(7.5) * Mth.cos(elev)) * 1.08f;
                out.add(upright(sprite("halo_band"), bandAz, elev, bandSize, fade * 0.55f));
            }
        }
    }

    private static Identifier sprite(String sprite) {
        return ModCommon.id("weather/" + sprite);
    }

    /** A sky body centred on direction {@code dir}. */
    private static EventSky.Drawn body(Identifier id, Vector3f dir, float size, float alpha) {
        // Theta is measured down from straight up, and phi is the azimuth in degrees (57.295776
        // degrees per radian).
        float theta = (float) Math.acos(Mth.clamp(dir.y(), -1f, 1f));
        float phi   = (float) Math.atan2(dir.x(), dir.z()) * 57.295776f;

        return new EventSky.Drawn(new CelestialBody(id, size, 0f, 0f, 0f, phi, 1f, 0), id, theta, white(alpha));
    }

    /** A sky body at azimuth {@code az} and elevation {@code centre}, both in radians. */
    private static EventSky.Drawn upright(Identifier id, float az, float centre, float size, float alpha) {
        float phi = az * 57.295776f;
        // Subtracting the elevation from π/2 gives the same from-zenith angle that body() uses.
        return new EventSky.Drawn(new CelestialBody(id, size, 0f, 0f, 0f, phi, 1f, 0), id, Mth.HALF_PI - centre, white(alpha));
    }

    private static Vector4f white(float alpha) {
        // The clamp keeps alpha within 0..1 when strength times the factors leaves that range.
        return new Vector4f(1f, 1f, 1f, Mth.clamp(alpha, 0f, 1f));
    }

    /*
     * Small helpers
     */

    private static void play(ClientLevel level, double x, double y, double z, SoundEvent sound, float volume, float pitch) {
        // The WEATHER source puts these sounds under the weather volume slider; false plays them
        // with no distance delay.
        level.playLocalSound(x, y, z, sound, SoundSource.WEATHER, volume, pitch, false);
    }

    private static void play(ClientLevel level, double x, double y, double z, Holder<SoundEvent> sound, float volume, float pitch) {
        play(level, x, y, z, sound.value(), volume, pitch);
    }
}

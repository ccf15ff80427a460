/*
 * Registers one callback with Stage and one with MomentScene, once, through init. The Stage
 * callback, feed, draws each frame from two lists in EmitterClient: short-lived flares, which it
 * also prunes, and launches, which it turns into ground patterns, lights, embers, beam columns and
 * shocks. The MomentScene callback layers ride, arrival and scene values into grade, flash and
 * rumble. MUTED names parts to skip at draw time. The far and beyond helpers turn distance into
 * smoothstep fades, and mix and deep blend packed RGB colours.
 */
package me.welbevik.unbound.client.space.emitter;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.moment.MomentScene;
import me.welbevik.unbound.client.moment.Stage;
import me.welbevik.unbound.space.emitter.EmitterLaunch;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Feeds emitter flares and launch columns into the shared {@link Stage}, and
 * drives the {@link MomentScene} grade, flash and rumble for rides, arrivals
 * and emitter scenes.
 */
public final class EmitterStage {

    /** Column widths, lift width and column height. */
    public static final float CORE = 2.8F, VEIL = 26F, LIFT = 0.73F, HEIGHT = 300F;

    /**
     * Passed unchanged to every launch's hex ground pattern in feed.
     */
    private static final float PATTERN = 40f;

    /**
     * Guards init so that the two sources are registered only once, however often init is called.
     */
    private static boolean ready;

    /**
     * Per-slot totals of elapsed nanoseconds, with call counts beside them in CPU_CALLS. Slots run
     * from 0 to 2, and any other index throws.
     */
    public static final long[] CPU = new long[3];
    public static final int[] CPU_CALLS = new int[3];

    /**
     * Expects started to be an earlier System.nanoTime() reading. It adds the elapsed time and
     * counts one call for the slot.
     */
    public static void cpu(int slot, long started) {
        CPU[slot] += System.nanoTime() - started;
        CPU_CALLS[slot]++;
    }

    /** Muted thread keys: scene, flares, ground, light, embers, core, veil, shock. */
    public static final Set<String> MUTED = new HashSet<>();

    private static final float MODULE_TICKS = 110f, BURN_TICKS = 46f, HEAT_TICKS = 110f, DRONE_TICKS = 80f, LIFT_TICKS = 36f;

    private EmitterStage() {
    }

    public static void init() {
        if (ready) return;
        ready = true;
        Stage.source(EmitterStage::feed);
        // Contributions stack in a fixed order: ride, arrival, far glow and flash, then scene. The
        // "scene" mute skips only the last block.
        MomentScene.source((mix, lv, cam, partial) -> {
            EmitterClient.Ride ride = EmitterClient.ride();
            if (ride != null) {
                // Fades in over 26 ticks and out between ticks 40 and 50 of the ride.
                float t = lv.getGameTime() - ride.start() + partial;
                // At t = 13 this gives 0.5 × 1 = 0.5, at t = 45 it gives 1 × 0.5 = 0.5, and from t
                // = 50 on it gives 0.
                float foot = Mth.clamp(t / 26f, 0f, 1f) * Mth.clamp((50f - t) / 10f, 0f, 1f);
                // The second grade term uses foot squared, so at foot 0.5 the values are 0.175 and
                // 0.2.
                mix.grade(0.35f * foot, 0.80f * foot * foot, ride.tint());
                mix.rumble(0.12f * foot);
            }
            // A negative value, or one of 16 or more, skips the flash. At afterAt = 8 the strength
            // is 0.5² × 0.85 ≈ 0.21, in a tint 70% of the way to white.
            float afterAt = EmitterClient.sinceArrival(lv, partial);
            if (afterAt >= 0f && afterAt < 16f) {
                // Arrival flash, fading quadratically over 16 ticks.
                mix.flash((1f - afterAt / 16f) * (1f - afterAt / 16f) * 0.85f, mix(EmitterClient.arrivalTint(), 0xFFFFFF, 0.7f));
            }
            float glow = EmitterScene.farGlow();
            // The 0.004 thresholds here and below skip contributions too weak to show.
            if (glow > 0.004f) mix.grade(0f, glow, EmitterScene.farColour());
            float farFlash = EmitterScene.farFlash();
            if (farFlash > 0.004f) mix.flash(farFlash, mix(EmitterScene.farColour(), 0xFFFFFF, 0.5f));

            float far = EmitterScene.strength(), flash = EmitterScene.flash();
            if ((far > 0.004f || flash > 0.004f) && !MUTED.contains("scene")) {
                mix.grade(0.72f * far, 0.80f * far, EmitterScene.colour());
                mix.flash(flash, 0xFFFFFF);
                mix.rumble(EmitterScene.rumble());
            }
        });
    }

    /** Smoothstep from 0 to 1 as the distance passes a range scaled to the render distance. */
    public static float far(double d) {
        // The base is 2.4 times the render distance in blocks, clamped to 180–420. With 8 chunks,
        // rd = 307.2 and the ramp spans 76.8 blocks, so d = 345.6 gives 0.5. With 12 chunks, rd
        // clamps to 420 and the ramp runs from 420 to 525.
        float rd = Minecraft.getInstance().options.getEffectiveRenderDistance() * 16f * 2.4f;
        rd = Mth.clamp(rd, 180f, 420f);
        float hand = Mth.clamp(((float) d - rd) / (rd * 0.25f), 0f, 1f);
        return hand * hand * (3f - 2f * hand);
    }

    /** Smoothstep from 0 at 70% to 1 at 90% of the render distance. */
    public static float beyond(double d) {
        // With 10 chunks, rd = 160 and the ramp runs from 112 to 144, so d = 128 returns 0.5.
        float rd = Minecraft.getInstance().options.getEffectiveRenderDistance() * 16f;
        float hand = Mth.clamp(((float) d - rd * 0.7f) / (rd * 0.2f), 0f, 1f);
        return hand * hand * (3f - 2f * hand);
    }

    private static void flares(Stage.Frame frame) {
        // Walks backwards so expired flares can be removed in place.
        List<EmitterClient.Flare> flares = EmitterClient.flares();
        for (int i = flares.size() - 1; i >= 0; i--) {
            EmitterClient.Flare flare = flares.get(i);
            float age = (float) (frame.time - flare.start());
            // Kind codes 5, 7, 9 and 10 pick a style, and any other code falls through to the
            // strike branch with a life of 46 ticks.
            boolean flash = flare.kind() == 5, bloom = flare.kind() == 7, sweep = flare.kind() == 9, drone = flare.kind() == 10;
            float life = flash ? 110f : bloom ? 110f : sweep ? 80f : drone ? 36f : 46f;
            // Flares are pruned before the mute and distance checks, so the list still shrinks
            // while muted. A flare up to 40 ticks early stays in the list but isn't drawn.
            if (age < -40f || age > life) {
                flares.remove(i);
                continue;
            }
            if (age < 0f) continue;
            if (MUTED.contains("flares")) continue;
            if (flare.at().distanceTo(frame.camera) > Quality.far(420))
                continue;
            float t = age / life;
            int tint = flare.tint();
            int hot = mix(tint, 0xFFFFFF, 0.6f);
            // Derived only from start time and position, so a flare keeps the same seed every
            // frame and its phases and embers don't jump.
            int seed = (int) (flare.start() * 31L) ^ flare.at().hashCode();
            if (drone) {
                // A pair of nozzles on either side of the flare.
                float swell = Mth.clamp(age / 30f, 0f, 1f);
                // Full after 3 ticks, and falling to zero over the last 8 of the 36 ticks, so age
                // 32 gives 0.5.
                float fade = Mth.clamp(age / 3f, 0f, 1f) * Mth.clamp((life - age) / 8f, 0f, 1f);
                // Ranges from 0.7 to 1.0, with a per-flare phase from the low six bits of the
                // seed.
                float breathe = 0.85f + 0.15f * Mth.sin(age * 2.3f + (seed & 63));
                // Runs only for side -1 and +1, one nozzle on each side.
                for (int side = -1; side <= 1; side += 2) {
                    Vec3 mouth = EmitterClient.droneNozzle(flare, swell, side);
                    frame.star(new Stage.Star(mouth, 0xF2FFFF, (0.25f + 0.45f * (1f - swell)) * breathe, 0.9f * fade));
                    frame.sign(new Stage.Sign(mouth, "soft", 0x4FE3FF, 0.9f * (1f - swell) + 0.3f, 0.5f * fade, 0f, false));
                }
                frame.light(new Stage.Light(flare.at().add(0, -0.6, 0), 5f, 0x4FE3FF, 0.55f * fade * (1f - 0.6f * swell)));
            } else if (sweep) {
                // Positive size sweeps outwards and upwards, otherwise back in.
                float e = flare.size() > 0 ? (age / life) : 1f - (age / life);
                // Squaring eases the motion. For an outward sweep at half life, e = 0.25, so the
                // wave sits 22.5 blocks out along from's x/z and 15.5 blocks up.
                e *= e;
                Vec3 wave = flare.at().add(flare.from().x * 90.0 * e, 4.0 + 46.0 * e, flare.from().z * 90.0 * e);
                // The trail uses e − 0.25, clamped at 0, so it waits at the base 4 blocks up until
                // e passes 0.25.
                Vec3 trail = flare.at().add(flare.from().x * 90.0 * Math.max(0f, e - 0.25f), 4.0 + 46.0 * Math.max(0f, e - 0.25f), flare.from().z * 90.0 * Math.max(0f, e - 0.25f));
                // Fades in over 8 ticks and out over the last 12 of the 80 ticks.
                float alpha = Mth.clamp(age / 8f, 0f, 1f) * Mth.clamp((life - age) / 12f, 0f, 1f);
                frame.star(new Stage.Star(wave, hot, 4.5f - 2f * e, 0.95f * alpha));
                frame.sign(new Stage.Sign(wave, "soft", tint, 9f - 4f * e, 0.55f * alpha, 0f, false));
                frame.ray(new Stage.Ray(trail, wave, hot, 0.30f, 1.3f, 0.8f * alpha));
                frame.embers(new Stage.Embers(trail, "spark", tint, hot, 16, 2.5f, 2.5f, 0.05f, 0.22f, alpha, seed));
            } else if (bloom) {
                // A swelling glow with rays pointing out in seeded directions.
                float grow = Mth.clamp(age / 24f, 0f, 1f);
                // Grows over 24 ticks and fades over the last 30 of the 110 ticks.
                float swell = grow * Mth.clamp((life - age) / 30f, 0f, 1f);
                float pulse = 0.82f + 0.18f * Mth.sin(age * 0.8f + (seed & 1023));
                float reach = flare.size();
                frame.sign(new Stage.Sign(flare.at(), "soft", tint, reach * 3.4f, 0.6f * swell * pulse, 0f, false));
                Vec3 facing = frame.camera.subtract(flare.at());
                // The glow is moved reach + 2 toward the camera only when the camera is farther
                // than reach + 3, so it never lands on or past the viewer.
                if (facing.lengthSqr() > (reach + 3.0) * (reach + 3.0))
                    frame.sign(new Stage.Sign(flare.at().add(facing.normalize().scale(reach + 2.0)), "soft", hot, reach * 1.9f, 0.34f * swell, 0f, false));
                int lanes = Quality.count(7);
                for (int lane = 0; lane < lanes; lane++) {
                    float a = ((seed & 1023) * 0.37f + lane * 2.399f) % Mth.TWO_PI;
                    // The elevation stays within ±0.9 radians. The vector built below has unit
                    // length, because cos²e·(cos²a + sin²a) + sin²e = 1.
                    float e = Mth.sin(((seed & 1023) * 0.11f) + lane * 1.7f) * 0.9f;
                    Vec3 dir = new Vec3(Mth.cos(a) * Mth.cos(e), Mth.sin(e), Mth.sin(a) * Mth.cos(e));
                    // Length runs from 0.5 to 1.6 times reach as the bloom grows, then varies by
                    // 0.8–1.2 per lane.
                    float length = reach * (0.5f + 1.1f * grow) * (0.8f + 0.4f * Mth.sin(lane * 4.1f + (seed & 1023)));
                    frame.ray(new Stage.Ray(flare.at(), flare.at().add(dir.scale(length)), hot, 0.40f, 1.4f + reach * 0.12f, 0.7f * swell * pulse));
                }
                frame.star(new Stage.Star(flare.at(), hot, reach * (0.3f + 0.5f * grow), 0.55f * swell));
            } else if (flash) {
                // Rises over 30 ticks and falls over the last 24 of the 110 ticks.
                float stay = Mth.clamp(age / 30f, 0f, 1f) * Mth.clamp((life - age) / 24f, 0f, 1f);
                frame.light(new Stage.Light(flare.at(), 6f + flare.size() * 0.5f, hot, 0.55f * stay));
                frame.star(new Stage.Star(flare.at(), hot, (2f + flare.size() * 0.12f) * (0.6f + 0.4f * Mth.sin(age * 0.5f)), 0.8f * stay));
                // The ember radius is at least 4 and shrinks from 1.2 to 0.5 times its base across
                // the life.
                frame.embers(new Stage.Embers(flare.at(), "spark", tint, hot, 60, Math.max(4f, flare.size() * 0.5f) * (1.2f - 0.7f * t), 5f, 0.12f, 0.2f, stay, seed));
            } else {
                // A strike: a short bolt from its origin, then a fading star, light and embers.
                float fade = 1f - t;
                // The bolt lasts 12 ticks, so age 6 draws it at half strength. Meanwhile the star
                // grows with t as its alpha falls with the square of fade.
                float bolt = Mth.clamp(1f - age / 12f, 0f, 1f);
                if (bolt > 0f)
                    frame.ray(new Stage.Ray(flare.from(), flare.at(), hot, 0.9f, 3f, 0.8f * bolt));
                frame.star(new Stage.Star(flare.at(), hot, flare.size() * (0.5f + 0.9f * t), 0.9f * fade * fade));
                frame.light(new Stage.Light(flare.at(), 16f, tint, 0.8f * fade));
                frame.embers(new Stage.Embers(flare.at(), "spark", tint, hot, 70, 5f + 16f * t, 10f, 0.3f, 0.3f, fade, seed));
            }
        }
    }

    private static void feed(Stage.Frame frame) {
        // Flares are drawn first, then launches. The launch loop runs only when the list has
        // entries.
        if (!EmitterClient.flares().isEmpty()) flares(frame);
        if (EmitterClient.launches().isEmpty()) return;
        for (EmitterClient.Launch launch : EmitterClient.launches()) {
            if (!launch.onGround(frame.level))
                continue;
            float ago = (float) (frame.time - launch.start());
            // The window of 620 ticks matches gone reaching 1, since rise 420 is ago 620.
            if (ago < 0f || ago > 620f)
                continue;
            float charge = EmitterLaunch.charge(ago);
            float beam = EmitterLaunch.beam(ago);
            float flash = EmitterLaunch.flash(ago);
            float rise = ago - 200f; // negative while charging
            // Fades out from rise 360 to 420, which is ago 560 to 620.
            float gone = Mth.clamp((rise - 360f) / 60f, 0f, 1f);
            int tint = launch.tint();
            int hot = mix(tint, 0xFFFFFF, 0.6f);
            int seed = launch.pos().hashCode();
            // Centred on the launch block, 1.2 above its base.
            Vec3 mouth = new Vec3(launch.pos().getX() + 0.5, launch.pos().getY() + 1.2, launch.pos().getZ() + 0.5);
            double dist = mouth.distanceTo(frame.camera);
            float near = 1f - far(dist);
            // Launches almost fully faded by distance are skipped before any drawing.
            if (near <= 0.010f) continue;
            // While charging, the spread is 5 + 17·charge², which is 22 at charge 1, the value it
            // starts from once rising. It then widens to 40 over 14 ticks.
            float spread = rise < 0f ? (5f + 17f * charge * charge) : 22f + 18f * Mth.clamp(rise / 14f, 0f, 1f);
            float thread = (rise < 0f ? (0.30f + 0.60f * charge) : (1f - gone)) * near;
            // After rise, the mouth starts at 1 and bottoms out at 0.15 from rise 20.4 onward.
            float mouthAlpha = rise < 0f ? 0.55f * charge : Math.max(0.15f, 1f - rise / 24f) * (1f - gone);
            if (!MUTED.contains("ground"))
                frame.ground(new Stage.Ground(launch.pos(), "hex", tint, hot, PATTERN, spread, 3.5f, thread, mouthAlpha * near, thread * 0.5f,
                    13f, "star", 11f, thread * Math.max(charge * charge, beam > 0f ? 1f : 0f), seed));
            if (!MUTED.contains("light"))
                frame.light(new Stage.Light(mouth, 10f, rise < 0f ? tint : hot, (0.20f + 0.35f * Math.max(charge, beam) + 0.4f * flash) * (1f - gone) * near));
            // Embers are drawn only within the distance Quality.far returns for 140.
            if (dist < Quality.far(140) && !MUTED.contains("embers")) {
                float stir = Math.max(charge * 0.7f, beam > 0f ? 1f : 0f) * (1f - gone);
                frame.embers(new Stage.Embers(mouth, "spark", tint, hot, 170, 36f, 28f, 0.20f + 0.25f * Math.max(charge, beam), 0.24f, stir, seed));
            }
            // Core, veil and shock are drawn only while beam is positive.
            if (beam <= 0f)
                continue;
            // Climbs 60 blocks per tick from 12 and caps at HEIGHT, which it reaches at rise 4.8.
            float top = Math.min(HEIGHT, 12f + rise * 60f);
            // Wrapped clock keeps the float phase precise.
            float slow = (float) (frame.time % 4096.0);
            // Varies between 0.91 and 1.09.
            float shimmer = 1f + 0.06f * Mth.sin(slow * 0.9f) + 0.03f * Mth.sin(slow * 2.3f);
            // Stays at 0 until beam passes 0.14, then rises linearly to 1 at beam 1.
            float ascent = Mth.clamp((beam - 0.14f) / 0.86f, 0f, 1f);
            Vec3 high = mouth.add(0, top, 0);
            if (!MUTED.contains("core"))
                frame.beam(new Stage.Beam(mouth, high, "column_star", tint, Mth.lerp(ascent, LIFT, CORE) * shimmer + 1.6f * flash, near, rise + 3f, false, 0, true, seed));
            if (ascent > 0.02f && !MUTED.contains("veil")) {
                float write = 1f + 0.05f * Mth.sin(slow * 0.37f + 1.3f);
                // Without glow the veil is drawn brighter and narrowed to compensate.
                float cost = Quality.glow() ? 1f : 1.9f;
                // With x = near·ascent = 1 and no glow, alpha is scaled by 1.9 and width by 1/1.63
                // ≈ 0.61.
                float relief = Quality.glow() ? 1f : (0.3f + 0.7f * near * ascent) / (0.3f + 0.7f * near * ascent * cost);
                // The seed offset of 7 gives the veil a different pattern from the core of the
                // same launch.
                frame.beam(new Stage.Beam(mouth, high, "column_veil", deep(tint), (VEIL * (0.45f + 0.55f * ascent) * write + 5f * flash) * relief, near * ascent * cost, rise + 3f, false, 0, true, seed + 7));
            }
            // The ring starts at radius 3 and grows 2.1 per tick, while its alpha falls to 0 at
            // rise 34.
            if (rise < 34f && !MUTED.contains("shock"))
                frame.shock(new Stage.Shock(mouth, 3f + rise * 2.1f, (1f - rise / 34f) * near, tint));
        }
    }

    // Desaturates by pulling down the shared minimum channel, then darkens.
    private static int deep(int colour) {
        // For 0x4FE3FF the minimum is 79, and the result channels are 21, 140 and 162. No channel
        // can go negative, since each is at least the minimum, and none exceeds 204.
        int r = colour >> 16 & 0xFF, gr = colour >> 8 & 0xFF, b = colour & 0xFF;
        float lum = Math.min(r, Math.min(gr, b));
        r = Math.round((r - lum * 0.66f) * 0.8f);
        gr = Math.round((gr - lum * 0.66f) * 0.8f);
        b = Math.round((b - lum * 0.66f) * 0.8f);
        return r << 16 | gr << 8 | b;
    }

    /**
     * Blends each RGB channel linearly and drops the top byte. For example, mix(0x4FE3FF,
     * 0xFFFFFF, 0.6) gives 0xB9F4FF.
     */
    private static int mix(int a, int b, float t) {
        int r = Math.round(Mth.lerp(t, a >> 16 & 0xFF, b >> 16 & 0xFF));
        int g = Math.round(Mth.lerp(t, a >> 8 & 0xFF, b >> 8 & 0xFF));
        int bl = Math.round(Mth.lerp(t, a & 0xFF, b & 0xFF));
        return r << 16 | g << 8 | bl;
    }
}

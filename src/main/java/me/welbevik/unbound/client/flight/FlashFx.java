package me.welbevik.unbound.client.flight;

import java.util.ArrayDeque;

import me.welbevik.unbound.client.moment.Stage;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Short-lived client-side effects around rockets: impact flashes, the lift-off scorch, the plunge
 * into lava, and strands of light rising from the ground. Each is fed to the stage every frame until
 * it has run its course.
 */
public final class FlashFx {

    private static final int VOID = 0xB070FF;
    private static final int PALE = 0xF0E0FF;
    private static final int SEED = 0x5EED20;
    /** Ember colours for the plunge, apart from the lift-off's blues. */
    private static final int LAVA = 0xFF7A1E;
    private static final int HOT = 0xFFE2A0;
    private static final int MAGMA_SEED = 0x1AFA20;
    /** Reach of the plunge's scorch. */
    private static final float SPLASH = 7f;
    /** Reach of the lift-off scorch. */
    private static final float RING = 10f;

    /** How many of each effect are kept at once before the oldest goes. */
    private static final int MOST = 6;

    private static final ArrayDeque<Flash> FLASHES = new ArrayDeque<>();

    private record Flash(Vec3 at, int colour, float size, long start, int life) {}

    private static final ArrayDeque<Lift> LIFTS = new ArrayDeque<>();

    /** A lift-off scorch under a launch pad. */
    private record Lift(Vec3 pad, BlockPos floor, long start) {}

    private static final ArrayDeque<Strand> STRANDS = new ArrayDeque<>();

    private static final ArrayDeque<Plunge> PLUNGES = new ArrayDeque<>();

    private record Plunge(Vec3 at, BlockPos lava, long start) {}

    /** A strand, kept for two ticks unless it is sent again. */
    private record Strand(Vec3 foot, BlockPos floor, double top, float strain, float power,
            long until) {}

    /** When off, effects are still tracked but not drawn. */
    public static boolean enabled = true;

    static {
        Stage.source(FlashFx::feed);
    }

    private FlashFx() {}

    /**
     * Adds a flash. Of two flashes close together in place and time only the larger one is kept.
     */
    public static void flash(ClientLevel level, double x, double y, double z, int colour, float size) {
        long time = level.getGameTime();
        Vec3 at = new Vec3(x, y, z);
        for (var f : FLASHES) {
            if (Math.abs(time - f.start()) <= 3 && f.at().distanceToSqr(at) < 16.0 && f.size() >= size) return;
        }
        var it = FLASHES.iterator();
        while (it.hasNext()) {
            var f = it.next();
            // Of two flashes within 3 ticks and 4 blocks of each other, only the larger survives.
            // An equal or larger existing flash drops the new one. Every smaller one nearby is
            // removed before the new one goes in.
            if (Math.abs(time - f.start()) <= 3 && f.at().distanceToSqr(at) < 16.0) {
                if (f.size() >= size) return;
                it.remove();
            }
        }
        while (FLASHES.size() >= MOST) FLASHES.removeFirst();
        FLASHES.addLast(new Flash(at, colour, size, time, 22));
    }

    /** Adds a lift-off scorch. */
    static void liftoff(ClientLevel level, Vec3 pad, BlockPos floor) {
        long time = level.getGameTime();
        for (var l : LIFTS) {
            // A repeat from the same floor shortly after is ignored.
            if (l.floor().equals(floor) && time - l.start() < 80) return;
        }
        while (LIFTS.size() >= MOST) LIFTS.removeFirst();
        LIFTS.addLast(new Lift(pad, floor, time));
    }

    /** Adds a plunge into lava. */
    static void plunge(ClientLevel level, Vec3 at, BlockPos lava) {
        while (PLUNGES.size() >= MOST) PLUNGES.removeFirst();
        PLUNGES.addLast(new Plunge(at, lava, level.getGameTime()));
    }

    /** Adds or refreshes a strand at the given foot. */
    static void strand(ClientLevel level, Vec3 foot, BlockPos floor, double top, float strain, float power) {
        // A strand at the same spot replaces the old one rather than stacking on it.
        STRANDS.removeIf(s -> s.foot().distanceToSqr(foot) < 1);
        while (STRANDS.size() >= MOST) STRANDS.removeFirst();
        // Strain and power are held in 0..1 because every brightness and size below scales with
        // them directly.
        STRANDS.addLast(new Strand(foot, floor, top, Mth.clamp(strain, 0f, 1f), Mth.clamp(power, 0f, 1f),
                level.getGameTime() + 2));
    }

    private static void feed(Stage.Frame f) {
        boolean any = !FLASHES.isEmpty() || !LIFTS.isEmpty() || !STRANDS.isEmpty() || !PLUNGES.isEmpty();
        if (!any) return;

        var pit = PLUNGES.iterator();
        while (pit.hasNext()) {
            var q = pit.next();
            float age = (float) (f.time - q.start());
            // An entry stamped more than two ticks ahead of the frame time is also dropped, so a
            // clock that moved backwards cannot keep it alive indefinitely.
            if (age < -2 || age > 90) {
                pit.remove();
                continue;
            }
            // Expiry above still runs when drawing is off, so the queues keep draining.
            if (!enabled) continue;

            // Starts at full strength (1.6 capped to 1), is 0.4 at age 12, and is gone from age
            // 24. Negative ages are treated as 0 so the cap still holds.
            float flare = age < 24 ? Math.min(1f, Mth.square(1f - Math.max(0f, age) / 24f) * 1.6f) : 0f;
            float spread = Mth.clamp(age / 30f, 0f, 1f);
            // Ease-out growth: at age 15 the fraction is 0.5, giving 1 - 0.25 = 0.75, which is
            // 5.25 of the 7-block reach.
            spread = SPLASH * (1f - (1f - spread) * (1f - spread));
            // Quadratic fade reaching zero at age 90, the same age at which the plunge is removed.
            float glow = Mth.square(1f - Mth.clamp(age / 90f, 0f, 1f));

            Stage.Ground plunge = new Stage.Ground(q.lava(), "cracks", LAVA, HOT, SPLASH,
                    spread, 2f, glow, 1.6f * (1f - Mth.clamp(age / 40f, 0f, 1f)), 0.8f * flare, 8f, null, 0f, 0f,
                    MAGMA_SEED);
            f.ground(plunge);

            // Raised a little above the impact point.
            Vec3 mark = q.at().add(0.0, 0.4, 0.0);
            f.star(new Stage.Star(mark, LAVA, 5.5f, flare * 0.85f));
            // The core star grows from 60% to full size over the first 4 ticks.
            f.star(new Stage.Star(mark, HOT, 3f * (0.6f + 0.4f * Math.min(1f, age / 4f)), flare));
            f.light(new Stage.Light(q.at(), 12f, LAVA, flare));

            // A shock wave that grows and fades.
            float heat = Mth.clamp(age / 14f, 0f, 1f);
            heat = 1f - (1f - heat) * (1f - heat);
            Stage.Shock burst = new Stage.Shock(q.at(), 6f * heat, 0.5f * (1f - heat), LAVA);
            f.shock(burst);

            Stage.Embers sparks = new Stage.Embers(q.at(), "spark", LAVA, HOT,
                    48, 1.2f + spread * 0.6f, 3.2f,
                    0.06f, 0.24f, glow, 0x1AFA21);
            f.embers(sparks);
        }

        var fit = FLASHES.iterator();
        while (fit.hasNext()) {
            var fx = fit.next();
            float k = (float) (f.time - fx.start());
            if (k < -2 || k > fx.life()) {
                fit.remove();
                continue;
            }
            if (!enabled) continue;

            float a = Mth.clamp(k / fx.life(), 0f, 1f);
            float e = 1f - a;
            // Stays at full strength until about the first quarter of the life has passed, around
            // 5 of 22 ticks, then falls off quadratically.
            float flare = Math.min(1f, e * e * 1.7f);
            f.light(new Stage.Light(fx.at(), fx.size() * 2.6f, fx.colour(), flare));
            f.star(new Stage.Star(fx.at(), fx.colour(), fx.size() * (0.9f + 0.8f * a), flare * 0.9f));
            f.star(new Stage.Star(fx.at(), 0xFFFFFF, fx.size() * 0.5f, flare));

            // The ring reaches full radius at tick 14 with an ease-out, fading as it grows.
            float wave = Mth.clamp(k / 14f, 0f, 1f); wave = 1f - (1f - wave) * (1f - wave);
            f.shock(new Stage.Shock(fx.at(), fx.size() * 2.4f * wave, 0.55f * (1f - wave), fx.colour()));
        }

        var lit = LIFTS.iterator();
        while (lit.hasNext()) {
            var sc = lit.next();
            float k = (float) (f.time - sc.start());
            if (k < -2 || k > 96) {
                lit.remove();
                continue;
            }
            if (!enabled) continue;

            // Same flare shape as the plunge, stretched to 26 ticks.
            float flare = k < 26 ? Math.min(1f, Mth.square(1f - Math.max(0f, k) / 26f) * 1.6f) : 0f;
            float spread = Mth.clamp(k / 34f, 0f, 1f);
            spread = RING * (1f - (1f - spread) * (1f - spread));
            float fade = Mth.square(1f - Mth.clamp(k / 96f, 0f, 1f));

            // The scorched ring under the nozzles.
            Stage.Ground scorch = new Stage.Ground(sc.floor(), "cracks", VOID, PALE, RING,
                    spread, 2.4f, fade,
                    1.8f * (1f - Mth.clamp(k / 42f, 0f, 1f)), 0.8f * flare, 9f, null, 0f, 0f,
                    SEED);
            f.ground(scorch);

            // Raised off the pad so the glow sits above it.
            Vec3 mark = sc.pad().add(0.0, 0.6, 0.0);
            f.star(new Stage.Star(mark, VOID, 6.5f, flare * 0.8f));
            f.star(new Stage.Star(mark, PALE, 3.6f * (0.6f + 0.4f * Math.min(1f, k / 4f)), flare));
            f.light(new Stage.Light(sc.pad(), 13f, VOID, flare));

            float wave = Mth.clamp(k / 14f, 0f, 1f); wave = 1f - (1f - wave) * (1f - wave);
            f.shock(new Stage.Shock(sc.pad(), 7f * wave, 0.5f * (1f - wave), VOID));

            // A wider second wave, starting a few ticks later.
            float ring = Mth.clamp((k - 6f) / 22f, 0f, 1f); ring = 1f - (1f - ring) * (1f - ring);
            // Draws nothing before tick 6, then reaches its 12-block radius at tick 28.
            f.shock(new Stage.Shock(sc.pad(), 12f * ring, k < 6 ? 0f : 0.3f * (1f - ring), PALE));

            Stage.Embers ash = new Stage.Embers(sc.pad(), "shard", VOID, PALE,
                    60, 1.5f + spread * 0.8f, 2.6f,
                    0.05f, 0.24f, fade, 0x5EED21);
            f.embers(ash);
        }

        // Strands compare against the level's game time, the same clock their expiry was stamped
        // with, rather than the frame time.
        long now = f.level.getGameTime();
        var st = STRANDS.iterator();
        while (st.hasNext()) {
            var sp = st.next();
            // A strand lives from its last refresh until two ticks later. A stamp more than 40
            // ticks ahead is treated as stale.
            if (now > sp.until() || now < sp.until() - 40) {
                st.remove();
                continue;
            }
            if (!enabled) continue;

            Vec3 tip = sp.foot();

            if (sp.strain() > 0f) {
                float tension = sp.strain();

                // The time is wrapped before the float sine so the argument stays small enough to
                // keep its precision.
                float flicker = 0.75f + 0.25f * Mth.sin((float) (f.time % 1000.0) * 0.9f);

                f.star(new Stage.Star(tip.add(0.0, 0.7, 0.0), VOID, 1.6f + 2.6f * tension,
                        0.9f * tension * flicker));
                f.star(new Stage.Star(tip.add(0.0, 0.7, 0.0), 0xFFFFFF, 0.7f + 0.9f * tension, tension));
                f.light(new Stage.Light(tip, 9f, VOID, 0.8f * tension));

                Stage.Ground reached = new Stage.Ground(sp.floor(), "cracks", VOID, PALE,
                        RING, 4f * tension, 1.6f,
                        0.7f * tension, 0.9f * tension * flicker, 0f, 0f, null, 0f, 0f,
                        SEED);
                f.ground(reached);

                // Sparks that spread less the higher the strain.
                Stage.Embers held = new Stage.Embers(tip, "spark", VOID, PALE,
                        36, 2.8f - 1.6f * tension, 2.4f,
                        0.03f, 0.22f, tension, 0x5EED23);
                f.embers(held);
                f.ray(new Stage.Ray(tip, tip.add(0.0, 40.0, 0.0), PALE, 0.14f, 0.3f,
                        0.7f * tension * flicker));
            }

            // A column rising from the foot up to the strand's top.
            if (sp.power() > 0f) {
                // The column is at least 1 block tall even when the top is at or below the foot,
                // and at most 46.
                float reach = (float) Mth.clamp(sp.top() - tip.y, 1.0, 46.0);
                Vec3 at = new Vec3(tip.x, sp.top() - 0.2, tip.z);

                Stage.Embers rise = new Stage.Embers(tip, "spark", VOID, PALE,
                        64, 0.35f,
                        reach, 0.12f, 0.28f, sp.power(), 0x5EED22);
                f.embers(rise);
                f.ray(new Stage.Ray(tip, at, PALE,
                        0.16f, 0.3f, 0.55f * sp.power()));
                f.star(new Stage.Star(at, VOID, 2.4f, 0.85f * sp.power()));
            }
        }
    }
}

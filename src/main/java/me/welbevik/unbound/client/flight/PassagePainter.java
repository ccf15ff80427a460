/*
 * Paints one frame of the flight's passage screen from the scene's elapsed seconds. It fills the
 * sky, draws the rift starfield when the route is the rift, then the drifting fog, the shrinking
 * start world, the growing destination world, streaking motes and finally the bobbing vehicle,
 * with Ui.layer called between stages. Fog and mote positions come from seconds and from tables
 * filled once from a fixed seed. The vehicle's sprite frame follows the wall clock instead. The
 * sinking flag reverses the drift of fog and motes and moves both worlds to the opposite edges.
 */
package me.welbevik.unbound.client.flight;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.client.gui.Starfield;
import me.welbevik.unbound.client.gui.Ui;
import me.welbevik.unbound.rocket.Route;
import me.welbevik.unbound.rocket.World;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.util.Util;

/**
 * The in-between screen of a flight. The tier's vehicle climbs or sinks away from the start world
 * toward the destination world. The route reads differently from within: the rift is dark and full
 * of stars with a streaking wake; the vent is magma-red with embers drifting past.
 */
final class PassagePainter {
    /**
     * Seconds over which raw progress runs from 0 to 1; past this, eased only creeps upward at
     * 0.004 per second.
     */
    private static final float JOURNEY = 8.0f;
    /**
     * Texel size of the vehicle sprite, passed to blit as both region and texture size; drawn at
     * 256 px, each texel covers 2×2 pixels.
     */
    private static final int SPRITE = 128;

    private static final int VOID_SKY = 0xFF07040F;
    private static final int MAGMA_SKY = 0xFF1A0605;

    private static final Starfield VOID_STARS = new Starfield(4501L, 1000.0f, 600.0f, 9.0f, 2);

    /** A drifting particle: normalised x and y, speed, size and argb colour. */
    private record Mote(float x, float y, float speed, float size, int color) {}

    private static final Mote[] SPARKS = new Mote[40];
    private static final Mote[] EMBERS = new Mote[48];
    /**
     * Each cloud holds a horizontal fraction, a starting vertical phase and a factor in 0.5..1.5
     * that scales both drift speed and radius.
     */
    private static final float[][] CLOUDS = new float[9][3];

    static {
        // One seeded source fills sparks, then embers, then clouds, so changing any loop's count
        // or draw order shifts every later value.
        RandomSource source = RandomSource.create(4502L);
        for (int i = 0; i < SPARKS.length; i++) {
            // Sparks move 0.2 to 0.7 screen heights per second, are 1.5 to 3.5 px thick, and about
            // one in three takes the first colour.
            SPARKS[i] =
                    new Mote(
                            source.nextFloat(),
                            source.nextFloat(),
                            0.2f + source.nextFloat() * 0.5f,
                            1.5f + source.nextFloat() * 2.0f,
                            source.nextInt(3) == 0 ? 0xFFE0C8FF : 0xFFA070F0);
        }
        for (int i = 0; i < EMBERS.length; i++) {
            // Embers run slightly faster and larger: speed 0.25 to 0.85, size 1.5 to 4.0.
            EMBERS[i] =
                    new Mote(
                            source.nextFloat(),
                            source.nextFloat(),
                            0.25f + source.nextFloat() * 0.6f,
                            1.5f + source.nextFloat() * 2.5f,
                            source.nextInt(3) == 0 ? 0xFFFFE080 : 0xFFFF7A30);
        }
        for (float[] cloud : CLOUDS) {
            cloud[0] = source.nextFloat();
            cloud[1] = source.nextFloat();
            cloud[2] = 0.5f + source.nextFloat();
        }
    }

    private PassagePainter() {}

    /**
     * Hub destinations keep the climbing layout even on the vent route.
     */
    static boolean sinking(SpaceScene scene) {
        // Vent flights sink downward, unless they are heading for a hub.
        return scene.tier().route() == Route.VENT && !scene.to().hub();
    }

    static void draw(GuiGraphicsExtractor extractor, Ui.View view, SpaceScene scene) {
        int width = view.width();
        int height = view.height();
        float seconds = scene.seconds();
        float clock = seconds;
        // Linear progress clamped to 0..1, e.g. 4 s gives 0.5 and 12 s gives 1.
        float raw = Mth.clamp(seconds / JOURNEY, 0.0f, 1.0f);
        // Eased progress over the journey, then a slow creep once it has run its course.
        float eased = Ui.easeInOut(raw) + Math.max(0.0f, seconds - JOURNEY) * 0.004f;
        Route route = scene.tier().route();
        boolean sinking = sinking(scene);

        // The sky fill is drawn first and covers the whole view, so nothing from an earlier frame
        // shows through.
        extractor.fill(0, 0, width, height, route == Route.RIFT ? VOID_SKY : MAGMA_SKY);
        if (route == Route.RIFT) {
            VOID_STARS.draw(extractor, 0, 0, width, height, 0.0f, seconds * 12.0f, clock * 20.0f, 0.7f);
            Ui.layer(extractor);
        }
        clouds(extractor, width, height, seconds, route, sinking);
        Ui.layer(extractor);

        // Start world drifts off-screen as you leave it…
        float fromSize = Mth.lerp(eased, height * 0.70f, height * 0.06f);
        // Climbing, the start world sinks from 110% to 92% of the height, staying near the bottom
        // edge it was left behind at; sinking, it stays near the top, moving from −10% to 8%.
        float fromY =
                sinking
                        ? Mth.lerp(eased, -height * 0.10f, height * 0.08f)
                        : Mth.lerp(eased, height * 1.10f, height * 0.92f);
        // The start world sways ±8 px sideways and fades to half alpha as eased reaches 1.
        world(extractor, scene.from(), width * 0.5f + Mth.sin(seconds * 0.4f) * 8.0f, fromY,
                fromSize, clock, route, 1.0f - eased * 0.5f);
        Ui.layer(extractor);
        // …the destination grows out of the far side as you near it.
        float squared = eased * eased;
        float toSize = Mth.lerp(squared, 6.0f, height * 0.90f);
        // Climbing, the destination descends from 14% to 38% of the height; sinking, it rises from
        // 86% to 62%, so it always approaches from the far side.
        float toY =
                sinking
                        ? Mth.lerp(squared, height * 0.86f, height * 0.62f)
                        : Mth.lerp(squared, height * 0.14f, height * 0.38f);
        world(extractor, scene.to(), width * 0.5f, toY, toSize, clock, route, 1.0f);
        Ui.layer(extractor);

        motes(extractor, width, height, seconds, route, sinking);
        Ui.layer(extractor);
        // The vehicle is drawn last, after everything else.
        vehicle(extractor, scene, width, height, seconds, route, sinking);
    }

    /** Slow parallax fog drifting past. */
    private static void clouds(
            GuiGraphicsExtractor extractor,
            int width,
            int height,
            float seconds,
            Route route,
            boolean sinking) {
        int tint = route == Route.RIFT ? 0xFF5028A0 : 0xFFC24010;
        for (float[] cloud : CLOUDS) {
            // Position wraps into [0,1); it increases while climbing, so fog slides down the
            // screen, and decreases while sinking.
            float pos =
                    Mth.positiveModulo(
                            cloud[1]
                                    + seconds * 0.05f * cloud[2] * (sinking ? -1.0f : 1.0f),
                            1.0f);
            float cx = cloud[0] * width;
            // Wrapped position maps to −15%..115% of the height.
            float cy = pos * height * 1.3f - height * 0.15f;
            float cr = height * 0.70f * cloud[2];
            // The fade is sin(pos·π): 0 at both ends, where pos jumps back from 1 to 0, and 1 at
            // mid-screen, so the wrap is not visible.
            float arc = Mth.sin(pos * Mth.PI);
            Ui.centered(extractor, "space/glow", cx, cy, Math.round(cr), Ui.alpha(tint, 0.18f * arc));
        }
    }

    private static void motes(
            GuiGraphicsExtractor extractor,
            int width,
            int height,
            float seconds,
            Route route,
            boolean sinking) {
        // The rift route uses the spark table; every other route uses embers.
        Mote[] field = route == Route.RIFT ? SPARKS : EMBERS;
        for (Mote mote : field) {
            float pos =
                    Mth.positiveModulo(
                            mote.y() + seconds * mote.speed() * (sinking ? -1.0f : 1.0f), 1.0f);
            float x = mote.x() * width;
            float y = pos * height;
            float arc = Mth.sin(pos * Mth.PI);
            // Streak length grows with size and speed, e.g. size 2 and speed 0.5 give a 6 px
            // streak.
            float len = mote.size() * 6.0f * mote.speed();
            // Each mote is a stretched streak along its travel, not a dot.
            Ui.line(extractor, x, y, x, y + (sinking ? -len : len), mote.size() * 0.6f,
                    Ui.alpha(mote.color(), 0.7f * arc));
        }
    }

    private static void world(
            GuiGraphicsExtractor extractor,
            World world,
            float x,
            float y,
            float size,
            float clock,
            Route route,
            float alpha) {
        // Hub worlds are built from primitives and use no sprite.
        if (world.hub()) {
            hub(extractor, x, y, size, clock, route, alpha);
            return;
        }
        // Sprite paths join the route's folder and the world id, so each world needs one sprite
        // per route.
        String sprite = (route == Route.RIFT ? "observatory/rift/" : "observatory/vent/") + world.id();
        int glow = route == Route.RIFT ? 0xFF9060F0 : 0xFFFF8030;
        // A glow 1.9× the world's size sits behind it at 35% of the passed alpha.
        Ui.centered(extractor, "space/glow", x, y, Math.round(size * 1.9f), Ui.alpha(glow, 0.35f * alpha));
        Ui.layer(extractor);
        // Rounded size is held to at least 2 px so the destination, which starts at 6 px, never
        // vanishes.
        Ui.centered(extractor, sprite, x, y, Math.max(2, Math.round(size)), Ui.alpha(-1, alpha));
    }

    /** A hub world drawn by hand; its colours speak the route. */
    private static void hub(
            GuiGraphicsExtractor extractor,
            float x,
            float y,
            float size,
            float clock,
            Route route,
            float alpha) {
        // The radius is half the passed size, which is treated as a diameter.
        float r = size * 0.5f;
        if (route == Route.RIFT) {
            Ui.centered(extractor, "space/glow", x, y, Math.round(size * 1.6f),
                    Ui.alpha(0xFF6040C0, 0.3f * alpha));
            Ui.layer(extractor);
            Ui.disc(extractor, x, y, r, Ui.alpha(0xFF2A2820, alpha), 1);
            Ui.ring(extractor, x, y, r * 0.55f, r * 0.7f, Ui.alpha(0xFF6C4A88, alpha), 1);
            Ui.ring(extractor, x, y, r * 0.9f, r, Ui.alpha(0xFF3C3A2C, alpha), 1);
            // Six lights orbit at 0.62 r, turning 0.3 rad per second, each pulsing between 0.2 and
            // 1.0 brightness out of phase with the others.
            for (int i = 0; i < 6; i++) {
                float ang = i * Mth.TWO_PI / 6.0f + clock * 0.3f;
                float pulse = 0.6f + 0.4f * Mth.sin(clock * 4.0f + i);
                Ui.disc(extractor, x + Mth.cos(ang) * r * 0.62f, y + Mth.sin(ang) * r * 0.62f,
                        Math.max(1.0f, r * 0.05f), Ui.alpha(0xFFB890FF, pulse * alpha), 1);
            }
        } else {
            Ui.centered(extractor, "space/glow", x, y, Math.round(size * 1.8f),
                    Ui.alpha(0xFFFF6A20, 0.45f * alpha));
            Ui.layer(extractor);
            Ui.disc(extractor, x, y, r, Ui.alpha(0xFFE8600C, alpha), 1);
            Ui.ring(extractor, x, y, r * 0.5f, r * 0.58f, Ui.alpha(0xFF3A1206, 0.8f * alpha), 1);
            Ui.ring(extractor, x, y, r * 0.8f, r * 0.86f, Ui.alpha(0xFF3A1206, 0.8f * alpha), 1);
            // Eight fixed slanted spokes span the gap between the two dark rings, each sweeping
            // 0.25 rad as it goes outward.
            for (int i = 0; i < 8; i++) {
                float ang = i * Mth.TWO_PI / 8.0f + 0.3f;
                Ui.line(extractor, x + Mth.cos(ang) * r * 0.58f, y + Mth.sin(ang) * r * 0.58f,
                        x + Mth.cos(ang + 0.25f) * r * 0.80f, y + Mth.sin(ang + 0.25f) * r * 0.80f,
                        Math.max(1.0f, r * 0.04f), Ui.alpha(0xFF3A1206, 0.8f * alpha));
            }
            // A dark bar 0.7 r wide and 0.12 r tall crosses the centre.
            extractor.fill(
                    Math.round(x - r * 0.35f),
                    Math.round(y - r * 0.06f),
                    Math.round(x + r * 0.35f),
                    Math.round(y + r * 0.06f),
                    Ui.alpha(0xFF1A1418, alpha));
        }
    }

    private static void vehicle(
            GuiGraphicsExtractor extractor,
            SpaceScene scene,
            int width,
            int height,
            float seconds,
            Route route,
            boolean sinking) {
        // The frame cycles 0, 1, 2 every 110 ms of wall-clock time, independent of the scene's
        // seconds.
        int frame = (int) (Util.getMillis() / 110L % 3L);
        // The vehicle bobs ±5 px horizontally and ±4 px vertically, on different frequencies so
        // the path does not repeat simply.
        float cx = width * 0.5f + Mth.sin(seconds * 0.9f) * 5.0f;
        float cy = height * 0.5f + Mth.sin(seconds * 1.3f + 1.0f) * 4.0f;
        int size = 256;
        // Swaying the trail's far end by up to ±6 px makes it whip while its start stays fixed to
        // the vehicle.
        float tilt = Mth.sin(seconds * 2.0f) * 6.0f;
        if (route == Route.RIFT) {
            // A dashed tether trails off the bottom edge.
            float startY = cy + size * 0.36f;
            Ui.line(extractor, cx, startY, cx + tilt, height + 4.0f, 1.5f, Ui.alpha(0xFFE8DCFF, 0.9f));
            Ui.dashes(extractor, cx, startY, cx + tilt, height + 4.0f, 3.0f, Ui.alpha(0xFFB090FF, 0.5f),
                    6.0f, 10.0f, -seconds * 40.0f);
        } else {
            // The exhaust rakes upward past the top edge.
            float startY = cy - size * 0.34f;
            Ui.line(extractor, cx, startY, cx + tilt, -4.0f, 3.0f, Ui.alpha(0xFF4A4650, 0.95f));
            Ui.dashes(extractor, cx, startY, cx + tilt, -4.0f, 5.0f, Ui.alpha(0xFF8A8494, 0.7f),
                    4.0f, 4.0f, seconds * 25.0f);
        }
        Ui.layer(extractor);
        // The glow sits 0.2 × size below the vehicle while climbing and above it while sinking.
        Ui.centered(extractor, "observatory/glow",
                cx, cy + (sinking ? -size * 0.2f : size * 0.2f), 110,
                Ui.alpha(route == Route.RIFT ? 0xFF9060F0 : 0xFFFF8030, 0.35f));
        // The whole 128 px sprite is stretched to 256 px, read from the tier id plus the current
        // frame number.
        extractor.blit(
                RenderPipelines.GUI_TEXTURED,
                ModCommon.id("textures/space/" + scene.tier().id() + "_" + frame + ".png"),
                Math.round(cx - size / 2.0f),
                Math.round(cy - size / 2.0f),
                0.0f,
                0.0f,
                size,
                size,
                SPRITE,
                SPRITE,
                SPRITE,
                SPRITE);
    }
}

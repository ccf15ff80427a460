/*
 * Draws a small animated night scene whose detail follows a quality level, for use as a preview in
 * the quality picker. The star, ember and flake parameters are generated once from a fixed seed,
 * so every preview shows the same layout. Each call to draw lays out the sky, stars, glow, hills,
 * beam, ring, particles and vignette from back to front for one frame. It calls Ui.layer between
 * groups, so later groups are drawn over earlier ones. The level decides how much of each particle
 * list is drawn and which extras appear.
 */
package me.welbevik.unbound.client.gui;

import me.welbevik.unbound.client.Quality;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

/** The animated preview the quality picker shows: sky, glow, beam, ring and particles at the chosen level. */
final class QualityPreview {

    /**
     * Sizes of the three particle pools, which are the counts drawn on HIGH.
     */
    private static final int EMBERS = 36, FLAKES = 52, STARS = 26;

    private QualityPreview() {}

    // sky
    private static final int SKY_TOP = 0xFF05071A, SKY_LOW = 0xFF182451, HILLS = 0xFF0D1330, GROUND = 0xFF090B1A, RIM = 0xFF2B3470;
    private static final int BEAM = 0xFF5CE0E8, AURA = 0xFF8C7CF0;
    private static final int EMBER = 0xFFF0C868, EMBER_HOT = 0xFFFFF4D8, FLAKE = 0xFFCFE6FF;

    /** Fraction of each particle list drawn at the given level. */
    private static float share(Quality.Level level) {
        // The share sets how many particles draw is asked for: HIGH draws 36 embers and 52 flakes,
        // MEDIUM 18 and 26, and LOW round(9.0)=9 and 13.
        return switch (level) {
            case HIGH -> 1.00F;
            case MEDIUM -> 0.50F;
            case LOW -> 0.25F;
        };
    }

    /** Seeded particle parameters; positions are computed per frame in draw. */
    private record Ember(float angle, float speed, float phase, float life, int size, boolean hot) {}
    private record Flake(float x, float y, float speed, float sway, int size) {}
    private record Star(float x, float y, float phase, int size) {}

    private static final Ember[] EMBER_LIST = new Ember[EMBERS];
    private static final Flake[] FLAKE_LIST = new Flake[FLAKES];
    private static final Star[] STAR_LIST = new Star[STARS];

    static {
        // A fixed seed gives the same particle set on every run, so switching levels only changes
        // how many are shown, never where they are.
        RandomSource rng = RandomSource.create(2026L);
        // Angles are spread 1.1 rad either side of -HALF_PI, which points up on screen because y
        // grows downward. About one ember in five is 3 px wide and one in four uses the hot
        // colour.
        for (int i = 0; i < EMBERS; i++) EMBER_LIST[i] = new Ember(-Mth.HALF_PI + (rng.nextFloat() - 0.5F) * 2.2F,
                0.45F + rng.nextFloat() * 0.55F, rng.nextFloat(), 0.9F + rng.nextFloat() * 0.8F, rng.nextInt(5) == 0 ? 3 : 2, rng.nextInt(4) == 0);
        for (int i = 0; i < FLAKES; i++) FLAKE_LIST[i] = new Flake(rng.nextFloat(), rng.nextFloat(), 0.06F + rng.nextFloat() * 0.08F, rng.nextFloat() * Mth.TWO_PI, rng.nextInt(4) == 0 ? 3 : 2);
        // Star y is limited to the top 62% of the sky band, which keeps stars clear of the hills.
        for (int i = 0; i < STARS; i++) STAR_LIST[i] = new Star(rng.nextFloat(), rng.nextFloat() * 0.62F, rng.nextFloat() * Mth.TWO_PI, rng.nextInt(6) == 0 ? 2 : 1);
    }

    /** {@code time} drives the animation; {@code alpha} scales the opacity of everything drawn. */
    static void draw(GuiGraphicsExtractor gfx, Quality.Level level, int x, int y, int w, int h, float time, float alpha) {
        float share = share(level);

        // The horizon sits at 78% of the height, so h=100 puts it 78 px below y. The sky fills the
        // area above it and the ground fills the area below.
        int horizonY = y + Math.round(h * 0.78F);
        float cx = x + w / 2.0F;

        // Sky and stars; the stars twinkle except on LOW.
        gfx.fillGradient(x, y, x + w, horizonY, Ui.alpha(SKY_TOP, alpha), Ui.alpha(SKY_LOW, alpha));
        boolean twinkle = level != Quality.Level.LOW;
        for (Star s : STAR_LIST) {
            float a = twinkle ? 0.55F + 0.45F * Mth.sin(time * 1.7F + s.phase()) : 0.75F;
            int sx = x + Math.round(s.x() * w);
            int sy = y + Math.round(s.y() * (horizonY - y));
            gfx.fill(sx, sy, sx + s.size(), sy + s.size(), Ui.alpha(Ui.TEXT, alpha * a * 0.80F));
        }

        Ui.layer(gfx);

        // Horizon glow: pulsing, larger on HIGH with an extra aura, none on LOW.
        if (level != Quality.Level.LOW) {
            boolean high = level == Quality.Level.HIGH;
            float pulse = 0.85F + 0.15F * Mth.sin(time * 3.1F);
            Ui.centered(gfx, "space/glow", cx, horizonY - 4, Math.round(w * (high ? 0.85F : 0.6F)), Ui.alpha(BEAM, alpha * pulse * (high ? 0.32F : 0.2F)));
            int gw = Math.round(w * (high ? 1.10F : 0.75F)), gh = Math.round(h * (high ? 0.20F : 0.12F));
            Ui.sprite(gfx, "space/glow", Math.round(cx - gw / 2.0F), horizonY - gh / 2, gw, gh, Ui.alpha(BEAM, alpha * pulse * (high ? 0.50F : 0.32F)));
            if (high) {
                Ui.centered(gfx, "space/glow", cx, y + (horizonY - y) * 0.45F, Math.round(w * 0.50F), Ui.alpha(AURA, alpha * 0.18F));
            }
        }

        // Hills and ground.
        int segs = 18;
        for (int i = 0; i < segs; i++) {
            int sx0 = x + i * w / segs, sx1 = x + (i + 1) * w / segs;
            // The two sines keep the factor between 0 and 1, so no hill rises more than 9% of h
            // above the horizon. The integer segment bounds cover all w pixels even when w is not
            // a multiple of 18.
            int top = horizonY - Math.round(h * 0.09F * (0.50F + 0.32F * Mth.sin(i * 0.9F + 1.3F) + 0.18F * Mth.sin(i * 2.3F)));
            gfx.fill(sx0, top - 2, sx1, horizonY, Ui.alpha(HILLS, alpha));
        }
        gfx.fill(x, horizonY, x + w, y + h, Ui.alpha(GROUND, alpha));
        gfx.fill(x, horizonY, x + w, horizonY + 1, Ui.alpha(RIM, alpha));

        Ui.layer(gfx);

        // Beam with its star, then the ring.
        drawBeam(gfx, level, cx, y, horizonY, w, time, alpha);

        Ui.layer(gfx);

        drawRing(gfx, cx, horizonY, w, time, alpha);

        // Particles: the level's share of each list.
        int ember = Math.round(EMBERS * share);
        for (int i = 0; i < ember; i++) {
            Ember e = EMBER_LIST[i];
            // lifePhase loops from 0 to 1 and is offset per ember. t is how long the ember has
            // been alive, from 0 up to its life value.
            float lifePhase = ((time / e.life()) + e.phase()) % 1.0F;
            float t = lifePhase * e.life();
            float reach = e.speed() * h * 0.55F;
            float px = cx + Mth.cos(e.angle()) * reach * t;
            // The t² term is a downward pull that bends each ember back toward the ground. Embers
            // that drop below the horizon are skipped until their cycle restarts.
            float py = horizonY - 2 + Mth.sin(e.angle()) * reach * t + (0.5F * h * 0.75F) * t * t;
            if (py > horizonY) continue;
            float a = 1.0F - lifePhase;
            int size = e.size();
            gfx.fill(Math.round(px), Math.round(py), Math.round(px) + size, Math.round(py) + size, Ui.alpha(e.hot() ? EMBER_HOT : EMBER, alpha * a));
        }

        Ui.layer(gfx);

        int flake = Math.round(FLAKES * share);
        for (int i = 0; i < flake; i++) {
            Flake f = FLAKE_LIST[i];
            // The modulo wraps flakes back to the top edge and the left edge. Scaling by h-3 keeps
            // a 3 px flake inside the bottom edge.
            float fy = (f.y() + time * f.speed()) % 1.0F;
            float fx = (f.x() + time * f.speed() * 0.55F + 0.02F * Mth.sin(time * 1.3F + f.sway())) % 1.0F;
            int px = x + Math.round(fx * w);
            int py = y + Math.round(fy * (h - 3));
            int col = Ui.alpha(FLAKE, alpha * 0.8F);
            // A size-3 flake is drawn as a plus sign from two 1 px bars, and smaller flakes are
            // drawn as squares.
            if (f.size() >= 3) {
                gfx.fill(px + 1, py, px + 2, py + 3, col);
                gfx.fill(px, py + 1, px + 3, py + 2, col);
            } else {
                gfx.fill(px, py, px + f.size(), py + f.size(), col);
            }
        }

        // Vignette, on HIGH only.
        Ui.layer(gfx);

        if (level == Quality.Level.HIGH) {
            // The band is a ninth of the width and at least 8 px, so w=180 gives 20 px. The top
            // and bottom bands use plain gradients, and the sides are rotated by sideShade.
            int v = Math.max(8, w / 9);
            int dim = Ui.alpha(0xFF000000, alpha * 0.55F), clear = 0x00000000;
            gfx.fillGradient(x, y, x + w, y + v, dim, clear);
            gfx.fillGradient(x, y + h - v, x + w, y + h, clear, dim);
            sideShade(gfx, x, y, v, h, dim, false);
            sideShade(gfx, x + w - v, y, v, h, dim, true);
        }
    }

    private static void drawBeam(GuiGraphicsExtractor gfx, Quality.Level level, float cx, int top, int bottom, int w, float time, float alpha) {
        // HIGH gets the scrolling bands, outer glow and pulsing cross with a star sprite, and
        // MEDIUM gets the glow and a smaller cross. LOW gets only the flickering core, the white
        // centre line and the base bar.
        int tier = switch (level) { case HIGH -> 5; case MEDIUM -> 4; case LOW -> 2; };
        int bx = Math.round(cx);
        float flicker = 0.90F + 0.10F * Mth.sin(time * 23.0F);

        if (tier >= 5) {
            float span = bottom - top;
            for (int b = 0; b < 5; b++) {
                // Each of the five bands is offset by a fifth of a cycle, so the bands stay evenly
                // spaced as they scroll down the beam. Each band is two gradients that fade out
                // above and below its centre line, and the bands alternate between the beam and
                // aura colours.
                float t = ((time * 0.55F) + b / 5.0F) % 1.0F;
                int by = top + Math.round(t * span);
                int bw = Math.round(9 + 5 * Mth.sin(time * 2.0F + b * 1.7F));
                int bh = Math.round(span * 0.22F);
                int col = (b % 2 == 0) ? BEAM : AURA;
                gfx.fillGradient(bx - bw, by - bh / 2, bx + bw, by, 0x00000000, Ui.alpha(col, alpha * 0.16F));
                gfx.fillGradient(bx - bw, by, bx + bw, by + bh / 2, Ui.alpha(col, alpha * 0.16F), 0x00000000);
            }
        }
        if (tier >= 3) {
            gfx.fillGradient(bx - 9, top, bx + 9, bottom, Ui.alpha(BEAM, alpha * 0.08F), Ui.alpha(BEAM, alpha * 0.22F));
            gfx.fillGradient(bx - 5, top, bx + 5, bottom, Ui.alpha(BEAM, alpha * 0.14F), Ui.alpha(BEAM, alpha * 0.32F));
        }
        gfx.fillGradient(bx - 3, top, bx + 3, bottom, Ui.alpha(BEAM, alpha * 0.55F * flicker), Ui.alpha(BEAM, alpha * 0.95F * flicker));
        gfx.fillGradient(bx - 1, top, bx + 1, bottom, Ui.alpha(0xFFFFFFFF, alpha * 0.7F), Ui.alpha(0xFFFFFFFF, alpha));
        gfx.fill(bx - 4, bottom - 2, bx + 4, bottom + 1, Ui.alpha(0xFFFFFFFF, alpha * 0.9F));

        if (tier >= 4) {
            float pulse = 0.75F + 0.25F * Mth.sin(time * 5.0F);
            int arm = Math.round(w * (tier >= 5 ? 0.24F : 0.15F) * pulse);
            cross(gfx, bx, bottom - 1, arm, Ui.alpha(0xFFFFFFFF, alpha * 0.85F));
            if (tier >= 5) Ui.centered(gfx, "observatory/star_large", bx, bottom - 1, 30, Ui.alpha(0xFFE0FFFF, alpha * pulse));
        }
    }

    /**
     * Splits each arm into 6 steps whose alpha falls from full to 1/6. With arm=20 the steps end
     * at 3, 6, 10, 13, 16 and 20 px. Both horizontal arms use the full length, while the upward
     * arm uses half of it and there is no downward arm.
     */
    private static void cross(GuiGraphicsExtractor gfx, int x, int y, int arm, int color) {
        final int steps = 6;
        for (int i = 0; i < steps; i++) {
            int a0 = arm * i / steps, a1 = arm * (i + 1) / steps;
            int c = Ui.alpha(color, 1.0F - (float) i / steps);
            gfx.fill(x + a0, y, x + a1, y + 1, c);
            gfx.fill(x - a1, y, x - a0, y + 1, c);
            gfx.fill(x, y - a1 / 2, x + 1, y - a0 / 2, c);
        }
    }

    /** Ring of dots that expands and fades at the horizon, repeating every 1.3 time units. */
    private static void drawRing(GuiGraphicsExtractor gfx, float cx, int horizonY, int w, float time, float alpha) {
        // Over each 1.3-unit cycle the radius grows from 6 to 6+0.36w and the alpha falls to zero.
        // With w=200 the radius reaches 78 px. The 0.22 factor flattens the circle into an ellipse
        // that lies along the ground.
        float phase = (time / 1.3F) % 1.0F;
        float radius = 6.0F + phase * w * 0.36F;
        int points = 28;
        float a = (1.0F - phase) * alpha;
        for (int i = 0; i < points; i++) {
            float ang = Mth.TWO_PI * i / points;
            int px = Math.round(cx + Mth.cos(ang) * radius);
            int py = Math.round(horizonY + 1 + Mth.sin(ang) * radius * 0.22F);
            gfx.fill(px - 1, py, px + 1, py + 1, Ui.alpha(BEAM, a * 0.90F));
        }
    }

    /**
     * fillGradient runs from top to bottom, so the strip is drawn as an h by vw rectangle and then
     * rotated a quarter turn. On the left it is rotated by -90° about the bottom-left corner,
     * which puts the dark edge at x. On the right it is rotated by +90° about the top-right
     * corner, which puts the dark edge at x+vw. The push and pop keep the rotation from affecting
     * anything drawn afterward.
     */
    private static void sideShade(GuiGraphicsExtractor gfx, int x, int y, int vw, int h, int color, boolean right) {
        gfx.pose().pushMatrix();
        if (right) { gfx.pose().translate(x + vw, y); gfx.pose().rotate(Mth.HALF_PI); }
        else       { gfx.pose().translate(x, y + h); gfx.pose().rotate(-Mth.HALF_PI); }
        gfx.fillGradient(0, 0, h, vw, color, 0x00000000);
        gfx.pose().popMatrix();
    }
}

/*
 * Darkens the screen as the player gets close to the realm point held in RealmSpaces.KNOT, but
 * only inside the INTERRIFT dimension. depth turns horizontal distance from that point into a
 * strength from 0 to 1. draw eases the static shown value toward that strength each frame, then
 * paints a flat dark fill, layered edge vignettes and, with glow enabled, drifting dark bands.
 * shown and last carry state between frames, so draw is meant to be called once per frame. It
 * returns false whenever it painted nothing.
 */
package me.welbevik.unbound.client.rift;

import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.gui.Ui;
import me.welbevik.unbound.client.space.far.DiveFx;
import me.welbevik.unbound.client.space.far.StitchFx;
import me.welbevik.unbound.space.realm.RealmSpaces;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;

public final class KnotDark {

    private KnotDark() {}

    /**
     * Smoothed strength from 0 to 1; it is reset to zero whenever draw leaves early.
     */
    private static float shown;
    /**
     * Time of the previous draw call in milliseconds, used to measure the frame step.
     */
    private static long last;

    public static float depth(double x, double z) {
        double from = Math.sqrt((x - RealmSpaces.KNOT.x) * (x - RealmSpaces.KNOT.x) + (z - RealmSpaces.KNOT.z) * (z - RealmSpaces.KNOT.z));
        // core is 1 up to 650 blocks away and fades to 0 at 1000. heart rises from 0 at 70 blocks
        // to 1 at 250, so the darkest ring lies between 250 and 650. At the centre the result is
        // 0.3, and at 825 blocks it is 0.5 * 1 = 0.5.
        float core = (float) Mth.clamp((1000.0 - from) / 350.0, 0.0, 1.0);
        float heart = (float) Mth.clamp((from - 70.0) / 180.0, 0.0, 1.0);
        return core * (0.3f + 0.7f * heart);
    }

    public static boolean draw(GuiGraphicsExtractor gfx) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null || !RealmSpaces.INTERRIFT.equals(mc.level.dimension())) {
            shown = 0f;
            return false;
        }
        long now = Util.getMillis();
        // The step is capped at 0.1 s, so the first call (last is 0) or a long pause cannot snap
        // shown straight to the target.
        float dt = Math.min(0.1f, (now - last) / 1000f);
        last = now;
        if (StitchFx.playing() || DiveFx.playing()) {
            shown = 0f;
            return false;
        }
        float target = depth(mc.player.getX(), mc.player.getZ());
        // At 60 fps, dt is about 0.0167, so shown closes about 2.5% of the gap each frame.
        shown = Mth.lerp(Math.min(1f, dt * 1.5f), shown, target);
        if (shown < 0.01f) return false;

        int w = mc.getWindow().getGuiScaledWidth();
        int h = mc.getWindow().getGuiScaledHeight();
        int deep = 0xFF05030C;
        gfx.fill(0, 0, w, h, Ui.alpha(deep, 0.50f * shown));
        int bands = Quality.layers(3);
        int inner = Math.min(w, h);
        for (int band = 0; band < bands; band++) {
            // The bands == 1 case avoids dividing by zero. Otherwise gradient runs from 0 to 1
            // across the bands.
            float gradient = bands == 1 ? 1.0F : band / (float) (bands - 1);
            // The inset shrinks from 0.46 to 0.24 of the shorter side. Alpha is divided by bands,
            // so the stacked vignettes add up to about the same darkness at any quality.
            Ui.edgeVignette(gfx, w, h,
                    Math.round(inner * (0.46F - 0.22F * gradient)),
                    deep, 0.62f * shown * (0.75F + 0.5F * gradient) / bands);
        }
        if (Quality.glow()) {
            float t = now / 1000f;
            for (int skip = 0; skip < 5; skip++) {
                float y = h * (0.12f + 0.19f * skip) + Mth.sin(t * 0.31f + skip * 1.7f) * h * 0.06f;
                float t2 = h * (0.035f + 0.02f * Mth.sin(t * 0.23f + skip));
                // The centre moves right and wraps over a 1.6w span shifted by 0.3w, so it travels
                // from -0.3w to 1.3w. Each band reaches 0.3w either side, so it can slide fully
                // off screen.
                float x = ((t * (9f + skip * 3f) + skip * 97f) % (w * 1.6f)) - w * 0.30f;
                gfx.fill(Math.round(x - w * 0.30f), Math.round(y - t2),
                        Math.round(x + w * 0.30f), Math.round(y + t2), Ui.alpha(deep, 0.16f * shown));
            }
        }
        return true;
    }
}

package me.welbevik.unbound.client.flight;

import me.welbevik.unbound.client.gui.Ui;
import me.welbevik.unbound.rocket.RocketTier;
import me.welbevik.unbound.rocket.World;
import me.welbevik.unbound.rocket.Worlds;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;

import org.jspecify.annotations.Nullable;

/// The cutscene of a rocket crossing between worlds, drawn over everything while it runs.
///
/// A shutter closes over the screen when the scene starts and lifts again to reveal the flight
/// (600 ms each way); when the crossing finishes, it closes and lifts once more before the scene
/// clears. The space route is drawn by [SpacePainter], the others by [PassagePainter].
public final class SpaceScene {
    /**
     * Half of one shutter cycle in seconds. The 600 and 1200 ms literals below are this value and
     * twice it; change them together.
     */
    public static final float SHUTTER = 0.6f;
    private static @Nullable SpaceScene current;

    private final World from;
    private final World to;
    private final RocketTier tier;
    private final long startedAt;
    /**
     * A value of -1 means not yet finished.
     */
    private long endedAt = -1;

    private SpaceScene(World from, World to, RocketTier tier) {
        this.from = from;
        this.to = to;
        this.tier = tier;
        startedAt = Util.getMillis();
    }

    /// Begin the scene between two worlds by id; unknown ids start nothing.
    public static void start(String from, String to, RocketTier tier) {
        World a = Worlds.byId(from);
        World b = Worlds.byId(to);
        if (a == null || b == null) return;
        // Starting a scene replaces any scene already running.
        current = new SpaceScene(a, b, tier);
    }

    /// Mark the crossing as over: the closing shutter runs, then the scene clears.
    public static void finish() {
        // Only the first finish counts; repeated calls do not restart the closing shutter.
        if (current != null && current.endedAt < 0) current.endedAt = Util.getMillis();
    }

    /// True for as long as the scene runs, including the closing shutter after it finished.
    public static boolean active() {
        return current() != null;
    }

    public static @Nullable SpaceScene current() {
        // The scene clears lazily on access, 1200 ms after finishing. That is one full
        // close-and-lift of shutter(t), which returns 0 past 1.2 s.
        if (current != null && current.endedAt >= 0 && Util.getMillis() - current.endedAt > 1200) {
            current = null;
        }
        return current;
    }

    /// Whether the flight itself is visible: once the opening shutter has closed, and until the
    /// closing one has.
    public boolean shown() {
        long now = Util.getMillis();
        // The flight appears once the opening shutter is fully down (600 ms) and vanishes once the
        // closing one is. Each swap therefore happens behind a closed shutter.
        return now - startedAt >= 600 && (endedAt < 0 || now - endedAt < 600);
    }

    /// How far the shutter is down, 0..1: it closes and lifts again around the start and, once
    /// finished, around the end.
    public float shutter() {
        long now = Util.getMillis();
        float in = shutter((now - startedAt) / 1000f);
        // Taking the larger value keeps overlapping opening and closing shutters from stacking.
        float out = endedAt < 0 ? 0 : shutter((now - endedAt) / 1000f);
        return Math.max(in, out);
    }

    private static float shutter(float t) {
        if (t < 0 || t > 1.2f) return 0;
        // A triangle peaking at t = SHUTTER. The 1.15 factor holds it fully down while t / 0.6 is
        // within 0.13 of 1, about 0.52..0.68 s. At t = 0.3 the raw value is 0.575 before easing.
        return Ui.easeInOut(Mth.clamp((1 - Math.abs(t / SHUTTER - 1)) * 1.15f, 0, 1));
    }

    /// Seconds of the crossing since the opening shutter closed — the timeline the drawing follows.
    public float seconds() {
        // Zero throughout the opening shutter, so the flight timeline starts only when the screen
        // is fully covered.
        return Math.max(0, (Util.getMillis() - startedAt) / 1000f - SHUTTER);
    }

    public World from() {
        return from;
    }

    public World to() {
        return to;
    }

    public RocketTier tier() {
        return tier;
    }

    /// Render the scene while it is active: the flight (or black while it is hidden), the shutter
    /// bars over it, and the captions once the shutter is up.
    public static void draw(GuiGraphicsExtractor g) {
        // This call may clear a finished scene, so the null check must follow it.
        SpaceScene s = current();
        if (s == null) return;
        Ui.View v = Ui.begin(g, 0, 0);
        if (s.shown()) {
            SpacePainter.draw(g, v, s);
        } else {
            g.fill(0, 0, v.width(), v.height(), 0xFF05060C);
        }
        Ui.layer(g);
        FlightHud.bars(g, v, 1, s.shutter());
        // Captions appear only once the shutter is almost fully lifted.
        if (s.shown() && s.shutter() < 0.05f) {
            SpacePainter.captions(g, v, s);
        }
        Ui.end(g);
    }
}

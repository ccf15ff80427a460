package me.welbevik.unbound.client.observe;

import java.util.ArrayList;
import java.util.List;

import me.welbevik.unbound.client.gui.Texts;
import me.welbevik.unbound.client.gui.Ui;
import me.welbevik.unbound.progress.Progress;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.space.anomaly.Anomaly;
import me.welbevik.unbound.space.anomaly.SkySigns;
import me.welbevik.unbound.space.anomaly.TabbyDips;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;

/// The Tabby sign: draws the star disc with its dimming rim and light curve, checks shots before
/// they are sent, shows the server's replies and paints the info card.
public final class TabbyView {
    private static final String KEY = "anomaly.unbound.sign.tabby.";
    /// Length of the light-curve trace, in clock units.
    private static final long TRACE = 3000L;
    /// The star's base colour.
    private static final int STAR = 0xFFFFE6A8;

    private TabbyView() {}

    /**
     * Without a level the clock reads 0. Otherwise the partial tick is added so the dips and curve
     * move smoothly between ticks.
     */
    private static double clock() {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return 0;
        }
        return TabbyDips.clock(level)
                + Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
    }

    /// Whether the local player has the Tabby gear equipped.
    public static boolean shown() {
        return TabbyDips.equipped(Minecraft.getInstance().player);
    }

    /// The disc with its glow and rims, the dip arcs, and the light curve beside it.
    static void paint(SkyBrush brush, float cx, float cy, float radius, SkySigns.Sign sign,
                      float lift, Observation self) {
        double now = clock();
        float brightness = TabbyDips.brightness(now);
        float dip = TabbyDips.dip(now);
        float life = self.skyTime;
        // Never under 10, so a tiny projected star still shows a readable disc.
        float r = Math.max(10, radius * 1.1f);

        // The star's glow and rims, tinted as the dip deepens.
        int star = Ui.mix(STAR, 0xFFB8C4FF, dip * 0.6f);
        brush.centered("observatory/glow", cx, cy, Math.round(r * 4.2f),
                Ui.alpha(star, (0.25f + brightness * 0.35f) * lift));
        // Alpha runs 0.35 + 2.4 × (brightness − 0.75). At brightness 1 this gives 0.95, at 0.75 it
        // gives 0.35, and it fades further below that.
        brush.arc(cx, cy, r * 1.08f, 0, Mth.TWO_PI, 2f,
                Ui.alpha(star, (0.35f + 0.6f * (brightness - 0.75f) * 4f) * lift));
        brush.arc(cx, cy, r * 1.3f, 0, Mth.TWO_PI, 1f, Ui.alpha(star, 0.3f * brightness * lift));

        // Dark arcs creeping round the rim while the star dips.
        if (dip > 0.05f) {
            for (int i = 0; i < 5; i++) {
                // Each of the five arcs turns at its own speed with its own phase offset, so they
                // never move in step. The sweep scales with dip and shrinks to nothing as the dip
                // ends.
                float start = life * (0.25f + i * 0.07f) + i * 1.3f;
                float sweep = (0.25f + Math.abs((float) Math.sin(i * 2.1f + life * 0.2f)) * 0.35f) * dip;
                brush.arc(cx, cy, r * 1.08f, start, start + sweep, 3f,
                        Ui.alpha(0xFF04030A, 0.85f * dip * lift));
            }
        }

        // The dark disc covers the inner glow, leaving light only around the rim.
        brush.disc(cx, cy, r, Ui.alpha(0xFF05060C, 0.95f * lift));
        brush.arc(cx, cy, r * 0.98f, 0, Mth.TWO_PI, 1f, Ui.alpha(0xFF8C6A30, 0.8f * lift));

        // A pulsing ring while the dip is deep enough to shoot; the pulse runs on sky time.
        if (dip >= 0.8f) {
            float pulse = 0.5f + 0.5f * Mth.sin(life * 6f);
            brush.arc(cx, cy, r * (1.6f + pulse * 0.15f), 0, Mth.TWO_PI, 1.5f,
                    Ui.alpha(Ui.CYAN, (0.5f + pulse * 0.5f) * lift));
        }

        curve(brush, cx + r * 2.2f + 18, cy - 34, 132, 56, now, lift);
    }

    /// The recent light curve, with a dashed line at full brightness.
    private static void curve(SkyBrush brush, float x0, float y0, float w, float h, double now, float lift) {
        float caliper = 0.76f;
        brush.line(x0, y0 + h, x0 + w, y0 + h, 1f, Ui.alpha(Ui.SLATE, 0.6f * lift));
        brush.line(x0, y0, x0, y0 + h, 1f, Ui.alpha(Ui.SLATE, 0.6f * lift));
        // The vertical scale maps brightness 0.76 to the bottom and 1.02 to the top. This dashed
        // line marks brightness 1.0; with h = 56 it sits about 4.3 below the top.
        float lo = y0 + h * (1 - (1 - caliper) / 0.26f);
        brush.dashes(x0, lo, x0 + w, lo, 1f, Ui.alpha(Ui.SLATE, 0.5f * lift), 3f, 4f, 0);
        // With 66 steps, 67 samples cover the last TRACE units, about 45.5 units apart. The last
        // sample is exactly now.
        int steps = 66;
        float tailX = 0;
        float tailY = 0;
        for (int i = 0; i <= steps; i++) {
            double sample = now - TRACE + (double) (TRACE * i) / steps;
            float value = TabbyDips.brightness(sample);
            float sx = x0 + w * i / steps;
            float sy = y0 + h * (1 - (value - caliper) / 0.26f);
            if (i > 0) {
                // Segments stay the star colour down to 0.97, then shift toward cyan by (1 −
                // value) × 5. At 0.9 the mix is halfway; at 0.8 it is fully cyan.
                int color = value >= 0.97f ? STAR
                        : Ui.mix(STAR, Ui.CYAN, Mth.clamp((1 - value) * 5f, 0f, 1f));
                brush.line(tailX, tailY, sx, sy, 1.5f, Ui.alpha(color, 0.9f * lift));
            }
            tailX = sx;
            tailY = sy;
        }
        // Marker at the newest sample.
        brush.centered("observatory/star_large", tailX, tailY, 5, Ui.alpha(0xFFFFFFFF, lift));
    }

    /// Checks a shot before it is sent. Returns true, with a toast, when the gear is not equipped,
    /// no dip is near, or the star has not dimmed enough yet.
    static boolean early(Observation self, long now) {
        if (!shown()) {
            self.toasts.add(new Observation.Toast(Component.translatable(KEY + "mask"), Ui.TEXT_DIM, now, 2.6f));
            return true;
        }
        // The dip checks use the Tabby clock; now is kept for toast timing only.
        double now2 = clock();
        // Long.MIN_VALUE means no dip is near.
        if (TabbyDips.nearestDay(now2) == Long.MIN_VALUE) {
            self.toasts.add(new Observation.Toast(Component.translatable(KEY + "flat"), Ui.TEXT_DIM, now, 2.6f));
            Ui.play(ModSounds.layer(SoundEvents.NOTE_BLOCK_BASS), 0.7f, 0.4f);
            return true;
        }
        if (TabbyDips.dip(now2) < 0.8f) {
            // Shows how far the star has dimmed, e.g. brightness 0.88 shows 12.
            self.toasts.add(new Observation.Toast(Component.translatable(KEY + "early",
                    Math.round((1f - TabbyDips.brightness(now2)) * 100f)), Ui.TEXT_DIM, now, 2.6f));
            Ui.play(ModSounds.layer(SoundEvents.NOTE_BLOCK_BASS), 0.7f, 0.4f);
            return true;
        }
        return false;
    }

    /// Shows the server's reply to a Tabby shot as a toast.
    public static void reply(int kind, int day) {
        Observation self = Observation.current();
        // Replies that arrive with no open observation are dropped.
        if (self == null) {
            return;
        }
        long now = Util.getMillis();
        // Reply codes: 0 flat, 1 early, 2 again, 4 curve, 5 mask; 3 and any unknown code show the
        // dip toast. The second argument, 3, is the total number of dips.
        String tone = switch (kind) {
            case 0 -> "flat";
            case 1 -> "early";
            case 2 -> "again";
            case 4 -> "curve";
            case 5 -> "mask";
            default -> "dip";
        };
        int accent = kind == 4 ? Ui.GOLD
                : kind == 3 ? 0xFF000000 | Anomaly.TABBY.color() : Ui.TEXT_DIM;
        self.toasts.add(new Observation.Toast(Component.translatable(KEY + tone, day, 3),
                accent, now, 3.6f));
        if (kind == 4) {
            // Starts 600 after the first toast so the two appear one after the other.
            self.toasts.add(new Observation.Toast(Component.translatable(KEY + "curve_line"),
                    Ui.TEXT, now + 600, 4.5f));
            Ui.play(ModSounds.layer(SoundEvents.EXPERIENCE_ORB_PICKUP), 1.0f, 0.6f);
        } else if (kind == 3) {
            Ui.play(ModSounds.layer(SoundEvents.AMETHYST_BLOCK_CHIME), 0.7f, 0.9f);
        }
    }

    /// The Tabby info card, placed up and to the right of the screen centre.
    static void hud(GuiGraphicsExtractor g, Ui.View v, Progress progress) {
        List<Component> lines = new ArrayList<>();
        Anomaly tabby = Anomaly.TABBY;
        lines.add(Component.translatable(KEY + "what"));
        int dips = TabbyDips.dips(progress);
        // The instruction line drops once all 3 dips are counted.
        if (dips < 3) {
            lines.add(Component.translatable(KEY + "do", Texts.ATTACK).withStyle(ChatFormatting.AQUA));
        }
        lines.add(Component.translatable(KEY + "count", dips, 3).withStyle(ChatFormatting.GOLD));
        double now = clock();
        boolean hunting = TabbyDips.nearestDay(now) != Long.MIN_VALUE;
        lines.add(Component.translatable(hunting ? KEY + "tonight" : KEY + "steady",
                        Math.round(TabbyDips.brightness(now) * 100f))
                .withStyle(hunting ? ChatFormatting.AQUA : ChatFormatting.GRAY));
        // The real name stays hidden until the Tabby key is in progress.
        MutableComponent name = progress.has(tabby.key())
                ? Component.translatable(tabby.text("name")) : Component.translatable(KEY + "unknown");
        int[] size = Ui.tooltipSize(name, lines, 240);
        // Takes the smaller of the two positions. At width 1000 the right-edge bound is 766 − card
        // width and the centre bound is 546. Only a wide card is pushed left of the centre bound.
        int x = Math.min(
                // Kept clear of a column reserved along the right edge.
                v.width() - Math.min(210, v.width() / 4) - 24 - size[0],
                v.width() / 2 + 46);
        // Keeps the card at least 6 below the top on short screens.
        int y = Math.max(6, v.height() / 2 - 30 - size[1]);
        Ui.tooltipAt(g, name, Ui.mix(0xFF000000 | tabby.color(), 0xFFFFFFFF, 0.3f), lines, 240, x, y);
    }
}

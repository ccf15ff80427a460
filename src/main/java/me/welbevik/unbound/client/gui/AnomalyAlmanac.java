package me.welbevik.unbound.client.gui;

import java.util.Locale;

import me.welbevik.unbound.progress.Progress;
import me.welbevik.unbound.space.anomaly.Anomaly;
import me.welbevik.unbound.space.anomaly.Passes;
import me.welbevik.unbound.space.anomaly.SkySigns;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/// The pass block on an anomaly's dossier: a rough estimate while the pass is untracked, with the
/// sign count once the opening draws near, then a countdown once it is tracked.
final class AnomalyAlmanac {
    /**
     * Translation keys for this block are built by appending to this prefix.
     */
    private static final String KEY = "anomaly.unbound.codex.";

    private AnomalyAlmanac() {
    }

    /// Draws the block from [y]; `(x, w)` the column, [a] the fade.
    /// Returns the next free line.
    static int draw(GuiGraphicsExtractor g, Anomaly anomaly, Progress progress,
                    int x, int y, int w, float a) {
        var kind = anomaly.pass();
        var level = Minecraft.getInstance().level;
        // Nothing is drawn and y comes back unchanged when the anomaly has no pass or no client
        // level is loaded.
        if (kind == null || level == null) return y;
        int full = anomaly.color();
        long now = Passes.time(level);
        var pass = Passes.next(kind, now);

        Ui.text(g, Component.translatable(KEY + "almanac"), x + 20, y,
                Ui.alpha(0xFF000000 | full, a), 1);
        y += 14;

        // Not yet tracked: a rough estimate, and the sign count once the pass is near.
        if (!SkySigns.tracked(progress, anomaly, pass)) {
            var instrument = Component.translatable(KEY + "tool." + SkySigns.tier(anomaly).name()
                    .toLowerCase(Locale.ROOT));
            // Lengths are in ticks. From 48,000 the stay is given in whole days (72,000 → 3), from
            // 24,000 as a single day, and below that in minutes of 1,200 ticks each (6,000 → 5).
            var span = kind.length() >= 48_000
                    ? Component.translatable(KEY + "stay.days", kind.length() / 24_000)
                    : kind.length() >= 24_000
                    ? Component.translatable(KEY + "stay.day")
                    : Component.translatable(KEY + "stay.minutes", kind.length() / 1_200);
            y += Ui.paragraph(g, Component.translatable(KEY + "almanac.rough",
                            kind.minDays(), kind.maxDays(), span, instrument),
                    x + 20, y, w - 40, Ui.alpha(Ui.TEXT, a), 1);
            // The sign count appears only within the anomaly's lead before the pass opens.
            if (now >= pass.start() - SkySigns.lead(anomaly)) {
                y += 2;
                Ui.text(g, Component.translatable(KEY + "almanac.sign",
                                SkySigns.observations(progress, anomaly, pass), SkySigns.needed(anomaly)),
                        x + 20, y, Ui.alpha(Ui.GOLD, a), 1);
                y += 12;
            }
            return y + 10;
        }

        // Tracked: the clock running, and the mark while the pass is open.
        boolean open = pass.active(now);
        Ui.text(g, open
                        ? Component.translatable(KEY + "almanac.here", span(pass.end() - now))
                        : Component.translatable(KEY + "almanac.coming", span(pass.start() - now)),
                x + 20, y, Ui.alpha(open ? Ui.GOLD : Ui.TEXT, a), 1);
        y += 12;
        if (open && SkySigns.placed(anomaly))
            y += Ui.paragraph(g, Component.translatable(KEY + "almanac.mark"),
                    x + 20, y, w - 40, Ui.alpha(Ui.TEXT_DIM, a), 1);
        return y + 10;
    }

    /// A span in ticks written for reading: days and hours, hours and minutes, or minutes.
    static Component span(long ticks) {
        // A pass already past reads as zero rather than a negative span.
        long t = Math.max(0, ticks);
        // There are 24,000 ticks to a day and 1,000 to an hour, so 30,000 → 1 day 6 hours.
        if (t >= 24_000) return Component.translatable(KEY + "span.days",
                t / 24_000, (t % 24_000) / 1_000);
        if (t >= 2_400) return Component.translatable(KEY + "span.hours",
                t / 1_000, (t % 1_000) * 60 / 1_000);
        // Rounds to the nearest minute and never shows less than one, so a pass a few ticks away
        // reads as one minute.
        return Component.translatable(KEY + "span.minutes", Math.max(1L, Math.round(t / 1_200f)));
    }
}

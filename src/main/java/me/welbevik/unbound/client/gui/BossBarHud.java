/*
 * Replaces vanilla boss bars with the mod's own for every bar whose title carries an
 * `unbound:boss/<key>/<phase>/<phases>` insertion. `intercept` reads each boss packet and keeps
 * one mutable `Bar` per bar id in the static `BARS` map. `draw` runs each frame over that map: it
 * stacks the bars under the HUD top, animates fill, entrance, fade-out, phase crossfade and hints,
 * and reports each footprint to `HudTop`. A removed bar stays in the map until its fade has
 * finished, and `draw` deletes it then.
 */
package me.welbevik.unbound.client.gui;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.welbevik.unbound.creature.CreatureKind;
import me.welbevik.unbound.creature.CreatureRoster;
import me.welbevik.unbound.creature.boss.BossKind;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.game.ClientboundBossEventPacket;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.BossEvent;

import org.jspecify.annotations.Nullable;

/// The mod's own boss bars, drawn in place of the vanilla ones for bars whose names carry the
/// boss tag. Each boss supplies per-phase sprites for the frame, fill, end pieces and crest; the
/// bar adds the title above, a phase hint below, and the entrance, exit and phase-change effects.
public final class BossBarHud {
    /**
     * An insertion must start with this, and the rest must split on "/" into exactly three parts.
     */
    private static final String PREFIX = "unbound:boss/";
    /**
     * Title scale for the wide bar; `head` and `draw` compare `shape.title()` with it to choose a
     * 24 or 14 pixel title line.
     */
    private static final int SCALE = 2;
    private static final int WIDTH = 400;
    private static final int HEIGHT = 14;
    /**
     * Where the fill channel sits inside the frame. `CHANNEL_HEIGHT` also serves as the gap
     * between stacked bars.
     */
    private static final int CHANNEL_Y = 4;
    private static final int CHANNEL_HEIGHT = 6;
    private static final int FILL_INSET = 0;
    private static final int END_WIDTH = 60;
    private static final int END_HEIGHT = 54;
    private static final int END_OVERHANG = 20;
    /**
     * End pieces start this far above the bar's top, so `endHeight - endBarY` of each piece hangs
     * below it.
     */
    private static final int END_BAR_Y = 20;
    private static final int CREST_WIDTH = 88;
    private static final int CREST_HEIGHT = 62;
    private static final int CREST_RISE = 48;
    /**
     * Easing rate per millisecond for a bar's drift toward its slot; a 16 ms frame closes 0.192 of
     * the gap.
     */
    private static final float SETTLE = 0.012f;
    private record Shape(int width, int endWidth, int endHeight, int overhang, int endBarY,
                         int crestWidth, int crestHeight, int crestRise, int title) {}
    private static final Shape MASTER = new Shape(WIDTH, END_WIDTH, END_HEIGHT, END_OVERHANG,
            END_BAR_Y, CREST_WIDTH, CREST_HEIGHT, CREST_RISE, SCALE);
    /**
     * The narrower bar for bosses with an elite entry, with a scale-1 title.
     */
    private static final Shape ELITE = new Shape(280, 44, 38, 14, 12, 60, 42, 28, 1);

    /**
     * Timings in milliseconds, measured against `Util.getMillis()`.
     */
    private static final long APPEAR = 500L;
    private static final long OPEN = 250L;
    private static final long VANISH = 1_600L;
    private static final long CROSSFADE = 900L;
    private static final long POP = 650L;
    private static final long SHAKE = 520L;
    private static final long GLINT = 700L;
    private static final long HINT = 8_000L;
    private static final long HINT_FADE = 900L;
    private static final long HINT_OPEN = OPEN;
    /**
     * A hint that finds no room for this long is marked as given but never shown.
     */
    private static final long HINT_WAIT = 20_000L;

    private static final class Bar {
        final UUID id;
        final Shape shape;
        String boss;
        int phase;
        /**
         * The phase drawn before the latest change, crossfaded out during the switch.
         */
        int from;
        int phases;
        float progress;
        /**
         * The fill actually drawn, easing toward `progress`.
         */
        float shown;
        long added;
        /**
         * When the current phase's reveal begins. It equals `added` until the first phase change,
         * and `draw` uses that to tell whether a change is running.
         */
        long phaseAt;
        /**
         * Zero while the bar is live, otherwise the time its fade-out began.
         */
        long removedAt;
        /**
         * NaN until the bar has a slot, so its first placement snaps instead of easing.
         */
        float top = Float.NaN;
        /**
         * When the bar last got a slot; the opening and the slide-in both count from here.
         */
        long placed;
        boolean away;
        /**
         * The phase whose hint was last given, or -1 for none.
         */
        int hinted = -1;
        /**
         * Far enough in the past that `now - hintAt` cannot overflow and always exceeds `HINT`, so
         * no hint room is open.
         */
        long hintAt = Long.MIN_VALUE / 2;

        Bar(UUID id, String boss, int phase, int phases, float progress, long now) {
            this.id = id;
            this.shape = elite(boss) ? ELITE : MASTER;
            this.boss = boss;
            this.phase = phase;
            this.from = phase;
            this.phases = phases;
            this.progress = progress;
            this.shown = progress;
            this.added = now;
            this.placed = now;
            this.phaseAt = now;
        }
    }

    /**
     * Insertion order fixes the stacking order within each bar size.
     */
    private static final Map<UUID, Bar> BARS = new LinkedHashMap<>();
    /**
     * Zero before the first frame.
     */
    private static long lastDraw;

    private BossBarHud() {}

    /// The tag riding in a title as an insertion — `unbound:boss/<key>/<phase>/<phases>`.
    /// Null for every bar that is not one of ours.
    private static String @Nullable [] tagOf(Component component) {
        String insertion = component.getStyle().getInsertion();
        if (insertion == null || !insertion.startsWith(PREFIX)) return null;
        // For example `unbound:boss/warden/1/3` gives key, phase and phase count; a key containing
        // "/" yields more parts and is rejected.
        String[] parts = insertion.substring(PREFIX.length()).split("/");
        return parts.length == 3 ? parts : null;
    }

    /// Takes the bar out of the packet stream when it is one of ours, and records where it stands.
    /// True means the vanilla look stays out of the way for this packet.
    public static boolean intercept(ClientboundBossEventPacket packet) {
        // An array so the anonymous handler can write the result.
        boolean[] active = {false};
        long now = Util.getMillis();
        packet.dispatch(new ClientboundBossEventPacket.Handler() {
            @Override
            public void add(UUID id, Component name, float progress, BossEvent.BossBarColor color,
                            BossEvent.BossBarOverlay overlay, boolean darkenScreen,
                            boolean playMusic, boolean createWorldFog) {
                String[] tag = tagOf(name);
                if (tag == null) return; // left to vanilla
                Bar existing = BARS.get(id);
                // A re-added bar only cancels its fade and takes the new progress; its phase and
                // timers stay.
                if (existing == null) {
                    BARS.put(id, new Bar(id, tag[0], parse(tag[1]), parse(tag[2]), progress, now));
                    // The entrance sound plays only for a new bar.
                    Ui.play(ModSounds.of("act.boss.bar"), 0.6f, 0.8f);
                } else {
                    existing.removedAt = 0L;
                    existing.progress = progress;
                }
                active[0] = true;
            }

            @Override
            public void remove(UUID id) {
                Bar bar = BARS.get(id);
                if (bar != null) {
                    // Dropping progress to zero drains the fill during the fade.
                    bar.removedAt = now;
                    bar.progress = 0f;
                    active[0] = true;
                }
            }

            @Override
            public void updateProgress(UUID id, float progress) {
                Bar bar = BARS.get(id);
                if (bar != null) {
                    bar.progress = progress;
                    active[0] = true;
                }
            }

            @Override
            public void updateName(UUID id, Component name) {
                Bar bar = BARS.get(id);
                // Names for bars that are not ours pass through to vanilla.
                if (bar == null) return;
                active[0] = true;
                String[] tag = tagOf(name);
                // A rename without a tag is still kept from vanilla but changes nothing.
                if (tag == null) return;

                int phase = parse(tag[1]);
                if (phase != bar.phase) {
                    // If the previous change is under 450 ms old, the phase still on screen is the
                    // older one, so the crossfade starts from that.
                    bar.from = shownPhase(bar, now);
                    bar.phase = phase;
                    bar.phases = parse(tag[2]);
                    // The switch waits for the phase's reveal, given in ticks.
                    var trigger = phaseOf(bar.boss, phase);
                    // Reveal ticks become milliseconds at 50 ms each; a reveal of 20 ticks delays
                    // the switch by one second.
                    bar.phaseAt = now + (trigger == null ? 0L : trigger.reveal() * 50L);
                    Ui.play(ModSounds.of("act.boss.bar.phase"), 0.55f, 1f);
                    Ui.play(ModSounds.layer(SoundEvents.AMETHYST_BLOCK_RESONATE), 0.5f, 0.9f);
                }
            }

            @Override
            public void updateStyle(UUID id, BossEvent.BossBarColor color,
                                    BossEvent.BossBarOverlay overlay) {
                // Style and property changes for our bars are swallowed without changing state.
                active[0] |= BARS.containsKey(id);
            }

            @Override
            public void updateProperties(UUID id, boolean darkenScreen, boolean playMusic,
                                         boolean createWorldFog) {
                active[0] |= BARS.containsKey(id);
            }
        });
        return active[0];
    }

    private static int parse(String n) {
        // A malformed number reads as phase 0.
        try { return Integer.parseInt(n); } catch (NumberFormatException e) { return 0; }
    }

    public static void clear() {
        BARS.clear();
    }

    /// Whether any of our bars stands, the fade-out included.
    public static boolean active() {
        return !BARS.isEmpty();
    }

    public static void draw(GuiGraphicsExtractor g) {
        long now = Util.getMillis();
        // The first frame assumes 16 ms; later gaps are capped at 100 ms so a stall cannot jump
        // the easing.
        float dt = lastDraw == 0 ? 16f : Math.min(100, now - lastDraw);
        lastDraw = now;
        // Returns after updating `lastDraw` so the next visible frame gets a short step. Finished
        // bars are not pruned while the HUD is hidden.
        if (Minecraft.getInstance().gui.hud.isHidden()) return;

        List<UUID> dead = new ArrayList<>();
        var v = Ui.begin(g, 0, 0);
        List<Bar> visible = new ArrayList<>();
        // Bars whose fade is over are collected for removal. The wide bars come first, then the
        // elite ones, each in arrival order.
        for (var bar : BARS.values())
            if (bar.removedAt > 0 && now - bar.removedAt > VANISH) dead.add(bar.id);
            else if (bar.shape == MASTER) visible.add(bar);
        for (var bar : BARS.values())
            if (bar.shape == ELITE && !dead.contains(bar.id)) visible.add(bar);
        // `y` counts full bar heights to decide what fits; `drawnY` counts heights scaled by each
        // bar's opening ease and sets where bars actually sit.
        int yTop = HudTop.stackTop();
        int limit = HudTop.floor(v);
        int y = yTop;
        float drawnY = yTop;
        float drawnBottom = Float.NEGATIVE_INFINITY;
        // Recomputed every frame from the bars drawn; a fading bar keeps its footprint.
        float furthest = 0;
        int widest = 0;
        for (var bar : visible) {
            var shape = bar.shape;
            int crestAllowance = head(shape);
            int legs = ends(shape);
            float target = Math.max(drawnY, drawnBottom + CHANNEL_HEIGHT);
            // The first bar always draws. A later bar that would pass the floor is hidden, and its
            // `top` is reset so it snaps back into place on return.
            if (y > yTop && Math.max(y, Mth.ceil(target)) + crestAllowance + legs > limit) {
                bar.top = Float.NaN;
                bar.away = true;
                continue;
            }
            // A bar returning after being pushed off restarts its opening.
            if (bar.away) { bar.away = false; bar.placed = now; }
            float t = Ui.easeOut(Mth.clamp((now - bar.placed) / (float) OPEN, 0, 1));
            // `top` eases toward its slot but never rises into the previous bar's bottom plus the
            // gap.
            bar.top = Float.isNaN(bar.top)
                    ? drawnY : bar.top + (drawnY - bar.top) * Math.min(1, dt * SETTLE);
            bar.top = Math.max(bar.top, drawnBottom + CHANNEL_HEIGHT);
            int barY = Math.round(bar.top) + crestAllowance;
            offerHint(v, bar, barY, limit, now);
            float height = crestAllowance + legs + hintBelow(v, bar, barY, now);
            // Rise -16 lets the top bar slide down from above; the others rise 10 pixels from
            // below.
            draw(g, v, bar, now, dt, barY, y == yTop ? -16 : 10);
            int half = halfWidth(bar);
            HudTop.report(new HudTop.Box("boss " + bar.boss
                    + (shape == ELITE ? " (elite)" : ""),
                    v.width() / 2 - half, Math.round(bar.top), 2 * half, Math.round(height)));
            // During the opening a bar claims only part of its height, so the bars below slide
            // down gradually.
            drawnBottom = bar.top + height * t;
            furthest = Math.max(furthest, drawnBottom);
            widest = Math.max(widest, half);
            drawnY += height * t + CHANNEL_HEIGHT;
            y += crestAllowance + legs + CHANNEL_HEIGHT;
        }
        Ui.end(g);
        // Removal waits until after iteration over `BARS`.
        dead.forEach(BARS::remove);
        HudTop.bars(furthest, widest);
    }

    /**
     * Space above the bar for crest and title: 48 + 24 = 72 for the wide bar, 28 + 14 = 42 for the
     * elite one.
     */
    private static int head(Shape shape) {
        return shape.crestRise() + (shape.title() == SCALE ? 24 : 14);
    }

    /**
     * Depth from the bar's top to the lowest edge: wide max(14, 54 - 20) = 34, elite max(14, 38 -
     * 12) = 26.
     */
    private static int ends(Shape shape) {
        return Math.max(HEIGHT, shape.endHeight() - shape.endBarY());
    }

    /**
     * Hint offset below the bar's top: 36 wide, 26 elite.
     */
    private static int hintTop(Shape shape) {
        return HEIGHT + (shape == MASTER ? 22 : 12);
    }

    private static Component title(Bar bar) {
        return Component.translatable("creature.unbound." + bar.boss + ".title");
    }

    private static Component hint(Bar bar) {
        // Uses the phase last hinted, with -1 read as phase 0.
        return hint(bar, Math.max(0, bar.hinted));
    }

    private static Component hint(Bar bar, int phase) {
        return Component.translatable("creature.unbound." + bar.boss + ".phase." + (phase + 1) + ".hint");
    }

    /**
     * First withdraws an open hint that would now run past the floor. Then it offers the current
     * phase's hint once that phase's reveal has begun. It waits while the hint does not fit, and
     * after `HINT_WAIT` gives up by marking the hint given with a long-past `hintAt`.
     */
    private static void offerHint(Ui.View v, Bar bar, int barY, int limit, long now) {
        if (bar.hinted >= 0 && hintRoom(bar, now) > 0
                && barY + hintTop(bar.shape)
                + Ui.paragraphHeight(hint(bar), hintWidth(v, bar, barY), 1) > limit)
            { bar.hintAt = Long.MIN_VALUE / 2; bar.hinted = -1; }
        if (bar.hinted == bar.phase || now < bar.phaseAt) return;
        boolean late = now - bar.phaseAt > HINT_WAIT;
        int needed = hintTop(bar.shape)
                + Ui.paragraphHeight(hint(bar, bar.phase), hintWidth(v, bar, barY), 1);
        if (!late && barY + needed > limit) return;
        bar.hinted = bar.phase;
        bar.hintAt = late ? Long.MIN_VALUE / 2 : now;
    }

    private static int halfWidth(Bar bar) {
        // Half the space the bar takes across: 200 + 20 = 220 for the wide bar, unless its title
        // is wider.
        return Math.max(bar.shape.width() / 2 + bar.shape.overhang(),
                Ui.width(title(bar), bar.shape.title()) / 2);
    }

    private static int hintWidth(Ui.View v, Bar bar, int barY) {
        int kind = Math.max(WIDTH, bar.shape.width()) + 40;
        // At most 440 (the wider of 400 and the bar's width, plus 40) or twice the free room
        // `HudTop` reports at the hint line, and never narrower than the bar.
        return Math.max(bar.shape.width(), Math.min(kind,
                2 * HudTop.room(v, barY + hintTop(bar.shape), barY + hintTop(bar.shape) + 36)));
    }

    private static float hintRoom(Bar b, long now) {
        long age = now - b.hintAt;
        if (age < 0 || age >= HINT) return 0;
        // Room opens over the first 250 ms of the 8 s window and closes over the last 250 ms. At
        // age 100 it is `easeOut(0.4)`; it is 0 outside the window.
        return Ui.easeOut(Math.min(age, HINT - age) / (float) HINT_OPEN);
    }

    private static float hintShow(Bar b, long now) {
        // Fades out before the room closes.
        long age = now - b.hintAt;
        // Text fades in from 250 to 550 ms and fades out between 6850 and 7750 ms, before its room
        // starts closing.
        return Mth.clamp((age - HINT_OPEN) / 300f, 0, 1)
                * Mth.clamp((HINT - HINT_OPEN - age) / (float) HINT_FADE, 0, 1);
    }

    private static float hintBelow(Ui.View v, Bar bar, int barY, long now) {
        float room = hintRoom(bar, now);
        if (room <= 0) return 0;
        int height = Ui.paragraphHeight(hint(bar), hintWidth(v, bar, barY), 1);
        // Only the part of the hint deeper than the end pieces adds height. For the wide bar that
        // is 36 + paragraph height - 34, scaled by the room.
        return Math.max(0, hintTop(bar.shape) + height - ends(bar.shape)) * room;
    }

    /// Read from the roster, not from the packet. An unknown boss falls back to the wide bar.
    private static boolean elite(String boss) {
        // `CreatureRoster.of` signals an unknown id with `IllegalArgumentException`.
        try {
            CreatureKind kind = CreatureRoster.of(boss);
            return kind.boss() != null && kind.boss().elite() != null;
        } catch (IllegalArgumentException ignored) {
            return false; // unknown boss id — drawn wide
        }
    }

    /// The phase the panel still shows, until the change has settled in.
    private static int shownPhase(Bar bar, long now) {
        // The old phase stays current for 450 ms after `phaseAt`.
        return now - bar.phaseAt < 450L ? bar.from : bar.phase;
    }

    private static BossKind.@Nullable Phase phaseOf(String boss, int phase) {
        try {
            CreatureKind kind = CreatureRoster.of(boss);
            return kind.boss() == null ? null : kind.boss().phase(phase);
        } catch (IllegalArgumentException ignored) {
            return null; // unknown boss id
        }
    }

    private static void draw(GuiGraphicsExtractor g, Ui.View v, Bar bar, long now,
                             float dt, int y, int rise) {
        // Fill eases toward the real progress at 1% of the gap per millisecond, capped at a full
        // step.
        bar.shown += (bar.progress - bar.shown) * Math.min(1, dt * 0.01f);
        // Slides in after the opening; fades out once removed.
        float in = Ui.easeOut(Mth.clamp((now - bar.placed - OPEN) / (float) APPEAR, 0, 1));
        float out = bar.removedAt > 0
                ? Ui.easeInOut(Mth.clamp((now - bar.removedAt) / (float) VANISH, 0, 1)) : 0;
        float op = in * (1 - out);
        if (op <= 0.01f) return;

        // A bar that has never changed phase skips the shake, bounce, glint and crossfade.
        boolean turning = bar.phaseAt != bar.added;
        long age = now - bar.phaseAt;
        int shakeX = 0;
        int shakeY = 0;
        // The shake decays linearly to nothing over `SHAKE`; a negative age means the reveal has
        // not started yet.
        if (turning && age >= 0 && age < SHAKE) {
            float turn = 1 - age / (float) SHAKE;
            shakeX = Math.round(Mth.sin(age * 0.09f) * 4 * turn);
            shakeY = Math.round(Mth.cos(age * 0.13f) * 2 * turn);
        }

        var shape = bar.shape;
        int baseY = y;
        y += Math.round((1 - in) * rise) + shakeY;
        int cx = v.width() / 2 + shakeX;
        int x = cx - shape.width() / 2;
        float reveal = turning ? Mth.clamp(age / (float) CROSSFADE, 0, 1) : 1;

        // The old phase fades twice as fast as the crossfade and is gone at its midpoint, where
        // the new phase reaches full opacity.
        if (reveal < 1 && bar.from != bar.phase)
            layer(g, bar, bar.from, x, y, cx, op * Math.min(1, (1 - reveal) * 2), 0);
        // Crest bounce goes from 1 to 0 over `POP`.
        float bounce = turning && age >= 0 && age < POP ? 1 - Ui.easeOut(age / (float) POP) : 0;
        layer(g, bar, bar.phase, x, y, cx, op * Math.min(1, reveal * 2), bounce);

        var trigger = phaseOf(bar.boss, bar.phase);
        int shown = trigger == null ? 0xFFFFFF : trigger.color();
        if (turning && age >= 0 && age < GLINT) {
            float bright = Ui.easeOut(age / (float) GLINT);
            float dim = 1 - age / (float) GLINT;
            float reach = (shape.width() / 2f) * bright;
            float gem = y + CHANNEL_Y + CHANNEL_HEIGHT / 2f;
            // Two light flecks run out from the centre along the channel in a whitened phase
            // colour, dimming as they travel.
            int light = Ui.alpha(0xFF000000 | Ui.mix(0xFFFFFFFF, 0xFF000000 | shown, 0.35f), op * dim);
            for (int side = -1; side <= 1; side += 2) {
                float point = cx + side * reach;
                Ui.line(g, point - 12, gem, point + 12, gem, 8, light);
                Ui.line(g, cx, gem, point, gem, 4, Ui.alpha(0xFF000000 | shown, op * dim * 0.45f));
            }
        }

        int stage = y - shape.crestRise();
        var title = Component.translatable("creature.unbound." + bar.boss + ".title");
        // The title takes 55% of the phase colour. During the crossfade it blends from the old
        // phase's tint to the new one's.
        int color = Ui.mix(Ui.TEXT, 0xFF000000 | shown,
                turning && age < CROSSFADE ? reveal * 0.55f : 0.55f);
        if (turning && age < CROSSFADE) {
            var old = phaseOf(bar.boss, bar.from);
            int from = Ui.mix(Ui.TEXT, 0xFF000000 | (old == null ? 0xFFFFFF : old.color()), 0.55f);
            color = Ui.mix(from, color, reveal);
        }
        Ui.textCentered(g, title, cx, stage - (shape.title() == SCALE ? 24 : 14), Ui.alpha(color, op), shape.title());

        float show = hintShow(bar, now);
        if (show > 0) {
            // Coloured by the phase whose hint is showing.
            var spoke = phaseOf(bar.boss, Math.max(0, bar.hinted));
            int line = Ui.mix(Ui.TEXT, 0xFF000000 | (spoke == null ? shown : spoke.color()), 0.35f);
            // The hint rises 6 pixels into place as it fades in.
            int hy = y + hintTop(shape) - Math.round((1 - show) * 6);
            // Width is measured at the unshaken `baseY`, matching the measurements in `offerHint`
            // and `hintBelow`.
            Ui.paragraphCentered(g, hint(bar), cx, hy, hintWidth(v, bar, baseY),
                    Ui.alpha(line, op * show), 1);
        }
    }

    private static void layer(GuiGraphicsExtractor g, Bar bar, int phase, int x, int y,
                              int cx, float op, float bounce) {
        if (op <= 0.01f) return;
        int color = Ui.alpha(0xFFFFFFFF, op);
        var shape = bar.shape;
        String key = "boss/" + bar.boss;
        // Sprites are looked up per boss and per phase, so each phase brings its own frame, fill,
        // ends and crest.
        Ui.sprite(g, key + "_frame_" + phase, x, y, shape.width(), HEIGHT, color);
        int innerW = shape.width() - 2 * FILL_INSET;
        int fill = Math.round(bar.shown * innerW);
        if (fill > 0) {
            Ui.sprite(g, key + "_fill_" + phase, x + FILL_INSET, y + CHANNEL_Y, fill, CHANNEL_HEIGHT, color);
            float visibleEnd = x + FILL_INSET + fill;
            // A bright one-pixel edge marks where the fill ends.
            Ui.line(g, visibleEnd, y + CHANNEL_Y, visibleEnd, y + CHANNEL_Y + CHANNEL_HEIGHT,
                    1f, Ui.alpha(0xFFFFFFFF, op * 0.85f));
        }
        int endY = y - shape.endBarY();
        // End pieces overhang each side of the frame by `overhang`.
        Ui.sprite(g, key + "_end_left_" + phase, x - shape.overhang(), endY,
                shape.endWidth(), shape.endHeight(), color);
        Ui.sprite(g, key + "_end_right_" + phase, x + shape.width()
                        + shape.overhang() - shape.endWidth(), endY,
                shape.endWidth(), shape.endHeight(), color);

        float scale = 1 + 0.3f * bounce;
        int w = Math.round(shape.crestWidth() * scale);
        int h = Math.round(shape.crestHeight() * scale);
        // The crest grows up to 1.3 times its size, mostly upward, and lifts by up to 10 pixels
        // while bouncing.
        int stage = y - shape.crestRise() - Math.round((h - shape.crestHeight()) * 0.75f)
                - Math.round(10 * bounce);
        Ui.sprite(g, key + "_crest_" + phase, cx - w / 2, stage, w, h, color);
    }

}

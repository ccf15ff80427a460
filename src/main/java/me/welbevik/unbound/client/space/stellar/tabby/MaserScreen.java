/*
 * A client screen for the interferometer mirror game. The server pushes TabbyPayload updates
 * through receive, which opens or reuses the single current screen and unpacks road, night, dwell,
 * up flag and record bits into fields. Each frame, extractRenderState lays out the field and
 * stores fieldX, fieldY and fieldSize, which aim() later reads to turn the cursor into field
 * units. Each tick, aim() is compared with Interferometer.wobble: the screen sends the aim every
 * 10 ticks while tracking, sends an idle action every 40 ticks otherwise, and counts dwell locally
 * until the server's next value overwrites it. Closing sends a final action and clears the static
 * reference.
 */
package me.welbevik.unbound.client.space.stellar.tabby;

import java.util.Locale;

import me.welbevik.unbound.client.gui.AnomalyCodexScreen;
import me.welbevik.unbound.client.gui.QuadBatch;
import me.welbevik.unbound.client.gui.Starfield;
import me.welbevik.unbound.client.gui.Ui;
import me.welbevik.unbound.network.TabbyActionPayload;
import me.welbevik.unbound.network.TabbyPayload;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.space.stellar.Interferometer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;

import org.jspecify.annotations.Nullable;

/**
 * The interferometer mirror field.
 *
 * <p>The player holds a hairline on a drifting target inside the mirror. The hairline is not
 * the target: {@link Interferometer#wobble} gives where the target is, from the game time, the
 * night and the road. The server sends the state; the client renders it and sends its aim.</p>
 */
public class MaserScreen extends Screen {

    /**
     * Prefix for every translation key on this screen; each translatable lookup appends a suffix
     * such as "title", "road." plus the road name, or "site." plus the lower-cased site.
     */
    private static final String KEY = "space.unbound.interferometer.";
    /** Amber accent. */
    private static final int ORANGE = 0xFFFFB070;
    /** Per-road accent colours. */
    private static final int[] ROADS = {Ui.GOLD, Ui.VIOLET, 0xFFFF8A40};

    /**
     * The one open instance. receive reuses it while it is the displayed screen, and removed
     * clears it only when it still points at the closing instance.
     */
    private static @Nullable MaserScreen current;

    /**
     * Start of the fade-in and of all time-based animation, in milliseconds.
     */
    private final long openedAt = Util.getMillis();
    private final Starfield stars = new Starfield(1420L, 1000f, 600f, 3f, 1);

    private String road = "star";
    /**
     * A night of -1 means no night is running; nextNight is the game time used for the countdown
     * to the next one.
     */
    private long night = -1L, nextNight;
    private String site = "";
    /**
     * Dwell in ticks out of 1200, which is 60 seconds at 20 ticks per second; the server value
     * replaces the local count on every update.
     */
    private float good;
    private boolean up = true;
    /**
     * Three bits, one per road in Interferometer.ROADS order; a set bit marks that road as
     * recorded.
     */
    private int records;
    private boolean holding;
    private double mouseX, mouseY;
    /**
     * Written by the render and read by aim() in tick, so the aim always uses the last frame's
     * layout; fieldSize starts at 1 so the divisor is nonzero before the first frame.
     */
    private int fieldX, fieldY, fieldSize = 1;
    private int ticks;
    /** Set when a recording completes, driving the celebration ring. */
    private long doneAt = Long.MIN_VALUE;
    /** Server clock and when it was received. */
    private long serverTime, serverAt;
    /**
     * Automation hook. With this set, the hairline is driven by {@link Interferometer#wobble}
     * itself instead of the cursor; holding stays a separate decision either way.
     */
    public boolean autoAim;

    public MaserScreen() {
        super(Component.translatable(KEY + "title"));
    }

    /**
     * Kind 4 closes the screen. Kind 1 always builds a fresh screen, which resets local state such
     * as holding, ticks and doneAt. Any other kind reuses the open screen, or opens one if none is
     * showing.
     */
    public static void receive(TabbyPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        if (payload.kind() == 4) {
            // Closes only when this screen is the one displayed, so a payload arriving after the
            // player has left does nothing.
            if (current != null && mc.gui.screen() == current) current.onClose();
            return;
        }
        if (payload.kind() == 1
                || current == null || mc.gui.screen() != current) {
            current = new MaserScreen();
            mc.gui.setScreen(current);
        }
        current.accept(payload);
    }

    private void accept(TabbyPayload p) {
        // The text is "road;night;nextNight;site". The -1 limit keeps trailing empty parts, so an
        // empty site still yields four parts. With fewer parts these fields keep their old values,
        // and a non-numeric night makes parseLong throw.
        String[] s = p.text().split(";", -1);
        if (s.length >= 4) {
            road = s[0];
            night = Long.parseLong(s[1]);
            nextNight = Long.parseLong(s[2]);
            site = s[3];
        }
        good = p.a();
        // b packs the up flag in bit 0 and the record bits in bits 1 to 3; for example, b = 11
        // gives up = true and records = 0b101, meaning roads 0 and 2 are recorded.
        up = (p.b() & 1) != 0;
        records = (p.b() >> 1) & 0x7;
        serverTime = p.c();
        // Stamps local receipt time next to the server clock; panel falls back to serverTime when
        // there is no client level.
        serverAt = Util.getMillis();
        // Kind 3 marks a completed recording: it starts the celebration ring and plays two layered
        // sounds.
        if (p.kind() == 3) {
            doneAt = Util.getMillis();
            Ui.play(ModSounds.layer(SoundEvents.EXPERIENCE_ORB_PICKUP), 0.8f, 0.8f);
            Ui.play(ModSounds.layer(SoundEvents.AMETHYST_BLOCK_RESONATE), 0.7f, 1.0f);
        }
    }

    /** The screen's state as one readable line. */
    public String describe() {
        // The dwell prints against the full 1200 ticks, and records prints as binary so each
        // road's bit is visible.
        return String.format(java.util.Locale.ROOT,
                "maser road=%s night=%d next=%d good=%.0f/%d up=%s records=%s holding=%s",
                road, night, nextNight, good, 1200, up,
                Integer.toBinaryString(records), holding);
    }

    /** Sets whether the hairline is held, without a mouse button. */
    public void hold(boolean held) {
        holding = held;
    }

    /** Where the target is at the given partial tick, from the client level's game time. */
    private float[] target(float deltaTick) {
        Minecraft mc = Minecraft.getInstance();
        // Uses the level's game time plus the partial tick so the target moves smoothly between
        // ticks; without a level it evaluates at time 0. A missing night (-1) is clamped to 0.
        double t = mc.level == null ? 0 : mc.level.getGameTime() + deltaTick;
        return Interferometer.wobble(t, Math.max(0, night), road);
    }

    /**
     * The hairline in field coordinates: the target itself when auto-aiming, otherwise the
     * cursor, or null when the cursor is outside the field.
     */
    private float @Nullable [] aim() {
        if (autoAim) return target(0f);
        Ui.View v = Ui.view(mouseX, mouseY);
        // Maps the view-space cursor to 0..1 across the field; for example, fieldX 100, fieldSize
        // 400 and view x 300 give ux 0.5, and anything outside 0..1 on either axis yields null.
        float ux = (float) (v.mouseX() - fieldX) / fieldSize;
        float uy = (float) (v.mouseY() - fieldY) / fieldSize;
        return (ux < 0 || uy < 0 || ux > 1 || uy > 1) ? null : new float[]{ux, uy};
    }

    @Override
    public void tick() {
        ticks++;
        float[] a = aim();
        // Tracking needs a running night, the target up, the hairline held and an aim inside the
        // field. Aim goes out as action 0 every 10 ticks; otherwise action 2 is sent every 40
        // ticks.
        boolean tracking = night >= 0 && up && holding && a != null;
        if (tracking && ticks % 10 == 0) {
            Services.NETWORK.sendToServer(new TabbyActionPayload(0, a[0], a[1]));
        } else if (!tracking && ticks % 40 == 0) {
            Services.NETWORK.sendToServer(new TabbyActionPayload(2, 0f, 0f));
        }
        if (tracking) {
            // Count the dwell locally between server updates while inside tolerance.
            float[] t = target(0f);
            float du = a[0] - t[0], dv = a[1] - t[1];
            // 0.0072250003 is 0.085 squared, so the aim counts when it is within 0.085 field units
            // of the target, the same radius as the drawn tolerance ring. The local count stops at
            // 1199, one short of the full 1200.
            if (du * du + dv * dv < 0.0072250003f)
                good = Math.min(1199f, good + 1);
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float deltaTick) {
        float elapsed = (Util.getMillis() - openedAt) / 1000f;
        // Fades in over the first 0.35 seconds; every alpha below is multiplied by fade.
        float fade = Ui.easeOut(Mth.clamp(elapsed / 0.35f, 0f, 1f));
        // Almost opaque backdrop.
        g.fill(0, 0, width, height, Ui.alpha(Ui.SPACE, 0.92f * fade));

        Ui.View v = Ui.begin(g, mx, my);
        stars.draw(g, 0, 0, v.width(), v.height(), 0f, elapsed * 0.6f, elapsed * 4f, 0.4f * fade);
        Ui.layer(g);

        int roadAt = Math.max(0, Interferometer.ROADS.indexOf(road));
        final int accent = ROADS[roadAt];
        Ui.text(g, getTitle(), 28, 20, Ui.alpha(Ui.GOLD, fade), 2);
        Ui.text(g, Component.translatable(KEY + "road",
                        Component.translatable(KEY + "road." + road),
                        Component.translatable(KEY + "site." + site.toLowerCase(Locale.ROOT))),
                28, 46, Ui.alpha(accent, fade), 1);
        Ui.textRight(g, Component.translatable(KEY + "leave", Component.literal("Esc")),
                v.width() - 24, 20, Ui.alpha(Ui.TEXT_FAINT, fade), 1);

        // The field takes the smaller of the height less 140 and half the width less 40. For a 960
        // by 540 view, that gives fieldSize min(400, 440) = 400 and fieldX max(28, 480 - 410) =
        // 70.
        fieldSize = Math.min(v.height() - 140, v.width() / 2 - 40);
        fieldX = Math.max(28, v.width() / 2 - fieldSize - 10);
        fieldY = 76;
        // The field is drawn before the panel, and both depend on the layout values set just
        // above.
        field(g, v, deltaTick, fade, elapsed, accent);
        panel(g, v, fade, elapsed, accent);

        Ui.end(g);
    }

    private void field(GuiGraphicsExtractor g, Ui.View v, float deltaTick, float fade, float elapsed, int accent) {
        int s = fieldSize;
        float cx = fieldX + s / 2f, cy = fieldY + s / 2f;
        final float R = s / 2f;
        // The field dims whenever there is no night or the target is down.
        boolean lit = night >= 0 && up;
        // The target uses deltaTick here, while tick() uses partial 0, so the drawn position and
        // the counted position can differ within one tick.
        float[] t = target(deltaTick);
        float targetX = fieldX + t[0] * s, targetY = fieldY + t[1] * s;
        int roadAt = Math.max(0, Interferometer.ROADS.indexOf(road));

        QuadBatch batch = QuadBatch.begin(g);

        // Housing: framework, outer rim and mirror edge.
        batch.ring(cx, cy, R + 3f, R + 14f, Ui.alpha(0xFF1A140C, 0.95f * fade), 1);     // framework
        batch.ring(cx, cy, R + 13f, R + 15f, Ui.alpha(0xFF8A6A34, fade), 1);            // outer rim
        batch.ring(cx, cy, R + 3f, R + 4f, Ui.alpha(0xFF6A5028, fade), 1);              // mirror edge
        // Five stacked discs, at radius R, 0.83R, 0.66R, 0.49R and 0.32R, move from the darkest
        // colour at the rim to the lightest at the centre.
        for (int i = 0; i < 5; i++) {                                                   // mirror shade, out to in
            float rShade = R * (1f - 0.17f * i);
            batch.disc(cx, cy, rShade, Ui.alpha(Ui.mix(0xFF04060E, 0xFF101A34, i / 4f), fade), 2);
        }

        // Grain: a grid of cells inside the mirror disc, lit where the noise is high.
        int cells = Math.max(48, Math.min(128, s / 4));
        float cell = (float) s / cells;
        float now = elapsed * 0.35f;
        for (int row = 0; row < cells; row++) {
            float cellY = fieldY + row * cell;
            float ny = (row + 0.5f) / cells - 0.5f;
            for (int col = 0; col < cells; col++) {
                float nx = (col + 0.5f) / cells - 0.5f;
                // 0.245 is about 0.495 squared, so only cells whose centre lies just inside the
                // mirror's normalized radius are drawn.
                if (nx * nx + ny * ny > 0.245f) continue;
                float le = (float) grain(col * 0.43 + now, row * 0.47 - now * 0.6,
                        col * 7 + row * 131 + (int) (elapsed * 3f));
                if (le < 0.6f) continue;
                // Values between the 0.6 threshold and 1 map to 0..1 for the tint; for example, le
                // 0.8 gives a half mix.
                int tint = Ui.mix(0xFF111C3C, 0xFF3A5490, Mth.clamp((le - 0.6f) / 0.4f, 0f, 1f));
                float cellX = fieldX + col * cell;
                batch.rect(Math.round(cellX), Math.round(cellY), Math.round(cellX + cell), Math.round(cellY + cell),
                        Ui.alpha(tint, (lit ? 0.6f : 0.35f) * fade));
            }
        }

        // Strain: three slowly turning sets of short arcs over the grain.
        float turn = elapsed * 0.04f;
        for (int s2 = 0; s2 < 3; s2++) {
            float ang = turn + s2 * Mth.TWO_PI / 3f;
            for (int k = 0; k < 7; k++) {
                float f = ang + k * 0.22f;
                batch.arc(cx, cy, R * (0.18f + k * 0.05f), f, f + 0.24f, 2f,
                        Ui.alpha(0xFF7A3C48, (0.30f - 0.03f * k) * fade));
            }
        }

        // Graticule: rings, spokes and rim ticks.
        for (int i = 1; i <= 3; i++)
            batch.ring(cx, cy, R * i / 4f - 0.5f, R * i / 4f + 0.5f, Ui.alpha(Ui.CYAN, 0.10f * fade), 1);
        for (int i = 0; i < 12; i++) {
            float a0 = i * Mth.TWO_PI / 12f;
            batch.line(cx + Mth.sin(a0) * R * 0.25f, cy - Mth.cos(a0) * R * 0.25f,
                    cx + Mth.sin(a0) * R, cy - Mth.cos(a0) * R, 1f, Ui.alpha(Ui.CYAN, 0.06f * fade));
        }
        for (int i = 0; i < 36; i++) {
            float a0 = i * Mth.TWO_PI / 36f;
            float r0 = i % 3 == 0 ? R - 9f : R - 4f;
            batch.line(cx + Mth.sin(a0) * r0, cy - Mth.cos(a0) * r0,
                    cx + Mth.sin(a0) * R, cy - Mth.cos(a0) * R, i % 3 == 0 ? 2f : 1f,
                    Ui.alpha(i % 3 == 0 ? 0xFFC8A060 : Ui.CYAN, (i % 3 == 0 ? 0.6f : 0.25f) * fade));
        }

        // Fringes: for each road, parallel lines through the target at the road's angle,
        // clipped to the mirror; recorded roads are drawn in their colour.
        for (int road0 = 0; road0 < 3; road0++) {
            // Each road's fringe direction sits 60 degrees from the previous one, starting at 0.35
            // radians.
            double angle = 0.35 + road0 * Math.PI / 3.0;
            float cosP = (float) Math.cos(angle), sinP = (float) Math.sin(angle);
            int colour = ((records >> road0) & 1) != 0 ? ROADS[road0] : Ui.SLATE;
            float b = (road0 == roadAt ? 0.42f : 0.20f) * (lit ? 1f : 0.45f);
            for (int w = -6; w <= 6; w++) {
                // Thirteen lines spaced s/11 apart along the perpendicular, all swaying together
                // by up to 5 px at a per-road rate.
                float along = w * s / 11f + Mth.sin(elapsed * (0.7f + road0 * 0.2f)) * 5f;
                float px = targetX - sinP * along, py = targetY + cosP * along;
                float rx = px - cx, ry = py - cy;
                // Clips the line p + t·d against a circle of radius R - 2 around the centre.
                // Solving t² + 2·bq·t + cq = 0 gives t = -bq ± root, and a line that misses or
                // only touches the circle (disc ≤ 0) is skipped.
                float bq = rx * cosP + ry * sinP, cq = rx * rx + ry * ry - (R - 2f) * (R - 2f);
                float disc = bq * bq - cq;
                if (disc <= 0) continue;
                float root = Mth.sqrt(disc);
                // Alpha falls linearly with distance from the target line: w = 0 is full and |w| =
                // 6 is one seventh.
                batch.line(px + cosP * (-bq - root), py + sinP * (-bq - root),
                        px + cosP * (-bq + root), py + sinP * (-bq + root), 1f,
                        Ui.alpha(colour, b * (1f - Math.abs(w) / 7f) * fade));
            }
        }

        // The target: pulsing rings around a layered amber glow.
        float dotR = 0.085f * s;
        if (lit) {
            for (int k = 1; k <= 5; k++) {
                float rr = dotR * (0.9f + k * 0.75f) + Mth.sin(elapsed * 1.3f + k) * 1.5f;
                batch.ring(targetX, targetY, rr - 0.6f, rr + 0.6f, Ui.alpha(ORANGE, (0.26f - k * 0.045f) * fade), 1);
            }
            float pulse = 0.5f + 0.5f * Mth.sin(elapsed * 3.1f);
            batch.disc(targetX, targetY, dotR * 1.6f, Ui.alpha(0xFFFF7A30, 0.10f * fade), 2);
            batch.disc(targetX, targetY, dotR * 1.05f, Ui.alpha(0xFFFF9A48, 0.18f * fade), 1);
            batch.disc(targetX, targetY, dotR * 0.62f, Ui.alpha(ORANGE, (0.3f + 0.12f * pulse) * fade), 1);
            batch.ring(targetX, targetY, dotR * 0.4f, dotR * 0.4f + 2f, Ui.alpha(0xFFFFE6B0, 0.85f * fade), 1);
            batch.disc(targetX, targetY, Math.max(1.5f, dotR * 0.14f), Ui.alpha(0xFFFFF6E0, fade), 1);
        }

        // Darken the whole mirror when it is not lit.
        if (!lit) batch.disc(cx, cy, R, Ui.alpha(0xFF04060C, 0.55f * fade), 2);

        // The dwell clock, around the reticle.
        float progress = Mth.clamp(good / 1200f, 0f, 1f);
        float[] a = aim();
        boolean inTol = false;
        if (a != null) {
            float du = a[0] - t[0], dv = a[1] - t[1];
            // The same test tick() applies, but against the frame's interpolated target, and it
            // also requires the field to be lit.
            inTol = lit && holding && du * du + dv * dv < 0.0072250003f;
        }
        final int segments = 60;
        // One of 60 segments per 20 dwell ticks; for example, good 600 gives progress 0.5 and 30
        // lit segments.
        int clock = Math.round(progress * segments);
        for (int i = 0; i < segments; i++) {
            float ang = i * Mth.TWO_PI / segments;
            boolean done = i < clock;
            float r0 = R + 6f, r1 = R + (done ? 13f : 11f);
            int colour = done ? (inTol ? Ui.CYAN : ORANGE) : 0xFF3A3020;
            batch.line(cx + Mth.sin(ang) * r0, cy - Mth.cos(ang) * r0,
                    cx + Mth.sin(ang) * r1, cy - Mth.cos(ang) * r1, done ? 2.5f : 1.5f, Ui.alpha(colour, fade));
        }
        // The batch is submitted before Ui.layer, so the ring, crosshair and text drawn afterwards
        // appear above all batched quads.
        batch.submit(g);
        Ui.layer(g);

        // The tolerance ring, around where the target is.
        if (lit) Ui.ring(g, targetX, targetY, dotR - 0.5f, dotR + 1f,
                Ui.alpha(inTol ? Ui.CYAN : 0xFF9CE8FF, (inTol ? 0.9f : 0.45f) * fade), 1);

        // The hairline crosshair.
        if (a != null) {
            float hx = fieldX + a[0] * s, hy = fieldY + a[1] * s;
            int line = inTol ? Ui.CYAN : (holding ? Ui.RED : Ui.TEXT);
            float inner = 5f, outer = 14f;
            Ui.line(g, hx - outer, hy, hx - inner, hy, 1.5f, Ui.alpha(line, fade));
            Ui.line(g, hx + inner, hy, hx + outer, hy, 1.5f, Ui.alpha(line, fade));
            Ui.line(g, hx, hy - outer, hx, hy - inner, 1.5f, Ui.alpha(line, fade));
            Ui.line(g, hx, hy + inner, hx, hy + outer, 1.5f, Ui.alpha(line, fade));
            Ui.ring(g, hx, hy, outer - 1f, outer, Ui.alpha(line, 0.35f * fade), 1);
        }

        // The dwell tally in seconds, beside the field.
        int s2 = Math.round(Mth.clamp(good, 0, 1200) / 20f);
        Ui.textRight(g, Component.literal(String.format(Locale.ROOT, "%d / %d s", s2, 60)),
                fieldX + s + 12, fieldY + s - 4, Ui.alpha(inTol ? Ui.CYAN : ORANGE, fade), 1);

        // The celebration: a ring expanding outward and a line of text after a recording.
        float since = doneAt == Long.MIN_VALUE ? Float.MAX_VALUE : Util.getMillis() - doneAt;
        float pop = Math.max(0f, 1f - since / 2500f);
        if (pop > 0) {
            float r = R + 16f + (1f - pop) * 80f;
            Ui.ring(g, cx, cy, r, r + 3f, Ui.alpha(ORANGE, pop * fade), 1);
            Ui.textCentered(g, Component.translatable(KEY + "recorded"),
                    Math.round(cx), Math.round(cy) - 6, Ui.alpha(Ui.GOLD, pop * fade), 2);
        }

        if (!lit) {
            // State why the field is dark: no night, or the target is below.
            Component why = night < 0
                    ? Component.translatable(KEY + "no_night")
                    : Component.translatable(KEY + "below");
            // The box is 1.5 R wide, with 10 px of padding each side of the wrapped text, and is
            // centred on the mirror.
            int boxW = Math.round(R * 1.5f);
            int textHeight = Ui.paragraphHeight(why, boxW - 20, 1);
            g.fill(Math.round(cx) - boxW / 2, Math.round(cy) - textHeight / 2 - 10,
                    Math.round(cx) + boxW / 2, Math.round(cy) + textHeight / 2 + 10,
                    Ui.alpha(0xFF0A0E1C, 0.90f * fade));
            Ui.line(g, cx - boxW / 2f, cy - textHeight / 2f - 10, cx + boxW / 2f, cy - textHeight / 2f - 10,
                    1f, Ui.alpha(accent, 0.6f * fade));
            Ui.paragraphCentered(g, why, Math.round(cx), Math.round(cy) - textHeight / 2,
                    boxW - 20, Ui.alpha(Ui.TEXT, fade), 1);
        }
    }

    /** Smooth noise plus a small hashed jitter from the seed. */
    private static double grain(double homogeneousX, double homogeneousY, int seed) {
        // The two sine terms keep density within 0.06..0.94. The result adds an 8-bit hash of the
        // seed scaled to 0..0.2, so it spans about 0.05..1.0.
        double density = 0.5
                + 0.22 * Math.sin(homogeneousX * 2.3 + Math.sin(homogeneousY * 1.7))
                + 0.22 * Math.sin(homogeneousY * 2.9 + Math.cos(homogeneousX * 1.3));
        int mixed = seed * 0x9E3779B1;
        // Integer multiplies and xor-shifts scramble the seed; bits 8 to 15 of the result give the
        // 0..255 jitter.
        mixed = (mixed ^ mixed >>> 15) * 0x85EBCA6B;
        return density * 0.85 + (((mixed ^ mixed >>> 13) >>> 8) & 255) / 255.0 * 0.20;
    }

    /** The panel: night countdown, clock readout, road slots and the instructions. */
    private void panel(GuiGraphicsExtractor g, Ui.View v, float fade, float elapsed, int accent) {
        // The panel starts 40 px to the right of the field and is at most 420 px wide.
        int x = fieldX + fieldSize + 40;
        int w = Math.min(420, v.width() - x - 28);
        int y = fieldY;

        // The current night with its time left, or a countdown to the next one.
        Minecraft mc = Minecraft.getInstance();
        // Without a client level, the last server clock stands in for the current game time.
        long now = mc.level == null ? serverTime : mc.level.getGameTime();
        Component window;
        if (night >= 0) {
            // A night lasts 20 × 1800 = 36000 ticks from Interferometer.start(night); the
            // remaining time is clamped at 0. The night is shown one-based.
            long left = Interferometer.start(night) + 20 * 1800 - now;
            window = Component.translatable(KEY + "night", night + 1, AnomalyCodexScreen.span(Math.max(0, left)));
        } else {
            window = Component.translatable(KEY + "next", AnomalyCodexScreen.span(Math.max(0, nextNight - now)));
        }
        Ui.text(g, window, x, y, Ui.alpha(night >= 0 ? Ui.GOLD : Ui.TEXT_DIM, fade), 1);
        y += 18;
        Ui.text(g, Component.translatable(up ? KEY + "up" : KEY + "down"), x, y,
                Ui.alpha(up ? Ui.CYAN : Ui.RED, fade), 1);
        y += 26;

        // The clock readout; its last three digits run with real time.
        long seconds = (Util.getMillis() / 37L) % 1000L;
        Ui.text(g, Component.translatable(KEY + "clock", String.format(Locale.ROOT, "1420,405 751 %03d", seconds)), x, y, Ui.alpha(0xFF9CE8FF, fade), 1);
        y += 16;
        float run = 0.5f + 0.5f * Mth.sin(elapsed * 6f);
        Ui.disc(g, x + 5, y + 5, 4f, Ui.alpha(0xFF9CE8FF, (0.4f + 0.6f * run) * fade), 1);
        Ui.text(g, Component.translatable(KEY + "clock_line"), x + 16, y, Ui.alpha(Ui.TEXT_DIM, fade), 1);
        y += 30;

        // Road slots: recorded roads filled, the current one pulsing.
        Ui.text(g, Component.translatable(KEY + "slots"), x, y, Ui.alpha(Ui.TEXT, fade), 1);
        y += 18;
        for (int i = 0; i < 3; i++) {
            // Slot i reads bit i of records; an empty slot for the current road pulses with the
            // same wave as the clock indicator.
            boolean full = ((records >> i) & 1) != 0;
            boolean here = Interferometer.ROADS.get(i).equals(road);
            int colour = full ? ROADS[i] : Ui.SLATE;
            float cellX = x + 8 + i * (w / 3f);
            Ui.ring(g, cellX + 8f, y + 10, 8f, 10f, Ui.alpha(colour, fade), 1);
            if (full) Ui.disc(g, cellX + 8f, y + 10, 6f, Ui.alpha(colour, 0.8f * fade), 1);
            else if (here) Ui.disc(g, cellX + 8f, y + 10, 3f + 2f * run, Ui.alpha(colour, 0.5f * fade), 1);
            Ui.text(g, Component.translatable(KEY + "road." + Interferometer.ROADS.get(i)), Math.round(cellX) + 22, y + 6,
                    Ui.alpha(full ? colour : here ? Ui.TEXT : Ui.TEXT_FAINT, fade), 1);
        }
        y += 34;

        // The dwell so far and the instructions.
        int seconds2 = Math.round(Mth.clamp(good, 0, 1200) / 20f);
        Ui.text(g, Component.translatable(KEY + "hold", seconds2, 60), x, y,
                Ui.alpha(ORANGE, fade), 1);
        y += 24;
        // paragraph returns the height it drew, so the second paragraph starts 8 px below the
        // first.
        y += Ui.paragraph(g, Component.translatable(KEY + "how"), x, y, w, Ui.alpha(Ui.TEXT_DIM, fade), 1) + 8;
        Ui.paragraph(g, Component.translatable(KEY + "then"), x, y, w, Ui.alpha(Ui.TEXT_FAINT, fade), 1);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean doubled) {
        // The right button (GLFW 1) holds the hairline.
        if (click.button() == 1) {
            // Storing the click position lets aim() use it even if no mouse move has arrived
            // since.
            mouseX = click.x();
            mouseY = click.y();
            holding = true;
            Ui.play(ModSounds.layer(SoundEvents.NOTE_BLOCK_HAT), 1.6f, 0.15f);
            return true;
        }
        return super.mouseClicked(click, doubled);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent click) {
        // Releasing the right button clears holding, even when hold(true) set it.
        if (click.button() == 1) holding = false;
        return super.mouseReleased(click);
    }

    @Override
    public void mouseMoved(double mx, double my) {
        mouseX = mx;
        mouseY = my;
        super.mouseMoved(mx, my);
    }

    @Override
    public void removed() {
        // Action 1 is sent on every removal, including when receive replaces this screen. In that
        // case current already points at the new screen, so it is not cleared here.
        Services.NETWORK.sendToServer(new TabbyActionPayload(1, 0f, 0f));
        if (current == this) current = null;
        super.removed();
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while the screen is open, so game time, and with it the target,
        // keeps moving.
        return false;
    }

    /**
     * Gives outside code, such as the automation hook, access to the open screen; it returns null
     * when none is open.
     */
    public static @Nullable MaserScreen current() {
        return current;
    }
}

/*
 * Shows the result of one server ore scan as a client overlay. `accept` replaces the static scan
 * state and stamps its start time, and `draw` runs each frame against that state until the scan is
 * 14 s old, then clears it. Each frame draws the expanding wave rings around the origin. It then
 * draws every vein the wave has reached, picks the one drawn nearest the screen centre, labels the
 * veins and claims a slot for the result plate. The plate's distance and the off-screen arrow both
 * use only the first vein in the list.
 */
package me.welbevik.unbound.client.spectral;

import java.util.List;

import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.gui.Ui;
import me.welbevik.unbound.client.hud.HudLayout;
import me.welbevik.unbound.client.observe.SkyView;
import me.welbevik.unbound.network.OreScanPayload;
import me.welbevik.unbound.registry.ModParticles;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.spectral.Spectra;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/** The ore scan answered: the veins of one composition around the scan origin light up as
 *  a wave sweeps out from it.
 *
 *  Each vein is a luminous diamond with a glow pillar, labeled with its distance; the one
 *  nearest the crosshair also shows its name and line print. Veins reached by the wave
 *  make themselves known with a ring snap, a chime and a few particles. The result plate
 *  sits on the shared HUD layout.
 *
 *  Purely client: veins come from the server scan. Lasts 14 s, fading over the last 2 s;
 *  quality tiers thin the extras. */
public final class OreScanHud {
    private static final long LIFE = 14000L;
    private static final long FADE = 2000L;
    private static final float WAVE = 1300f; // ms for the wave to travel one RADIUS
    private static final float RADIUS = 16f;

    // Wavelengths (nm) coloring the wave rings (SpectrumPaint.color).
    private static final float[] RINGS = {430f, 480f, 530f, 580f, 640f};

    /**
     * All of these fields belong to the current scan. `startedAt` is -1 when no scan is shown,
     * `revealed` counts veins already announced, and `icons` caches one item per vein index.
     */
    private static String refId = "";
    private static Vec3 origin = Vec3.ZERO;
    private static List<BlockPos> veins = List.of();
    private static long startedAt = -1;
    private static int revealed;
    private static ItemStack[] icons = new ItemStack[0];

    private OreScanHud() {}

    public static void accept(OreScanPayload payload) {
        refId = payload.ref();
        // Bottom centre of the origin block, lifted 0.1 so the wave rings sit just above its
        // floor.
        origin = Vec3.atBottomCenterOf(payload.origin()).add(0, 0.1, 0);
        veins = List.copyOf(payload.veins());
        startedAt = Util.getMillis();
        revealed = 0;
        // Icons are filled lazily in `draw`, the first time each vein is on screen.
        icons = new ItemStack[veins.size()];
    }

    public static String describe() {
        // One-line status for debugging output.
        return startedAt < 0 ? "no scan" : "scan " + refId + ", veins " + veins.size();
    }

    public static boolean draw(GuiGraphicsExtractor g) {
        if (startedAt < 0) return false;
        Minecraft mc = Minecraft.getInstance();
        long age = Util.getMillis() - startedAt;
        // Expiry clears the scan, so later frames return at the first check.
        if (age > LIFE || mc.player == null || mc.level == null) {
            startedAt = -1;
            return false;
        }
        // A hidden HUD skips drawing but keeps the timer running, so the scan still expires on
        // time.
        if (mc.gui.hud.isHidden()) return false;

        var ref = Spectra.ref(refId);
        int tint = ref == null ? Ui.CYAN : ref.color();
        Ui.View ui = Ui.begin(g, 0.0, 0.0);
        SkyView sky = new SkyView(ui);
        Vec3 eye = mc.gameRenderer.mainCamera().position();
        // The wave front is measured in RADIUS units, so at 650 ms it stands at 0.5 and at 1300 ms
        // at 1.
        float front = age / WAVE;

        // Rings racing out from the origin with the wave.
        if (front < 1.25f) wave(g, sky, eye, front);

        // Full strength until the last 2 s. At age 13000 this gives (14000 − 13000) / 2000 = 0.5.
        float master = age > LIFE - FADE ? (LIFE - age) / (float) FADE : 1f;
        int closest = -1;
        // Only veins drawn within 72 px of the screen centre can become the closest.
        float best = 72f;
        float[][] shown = new float[veins.size()][];
        float[] screen = new float[2];
        Vector3f toward = new Vector3f();

        for (int i = 0; i < veins.size(); i++) {
            BlockPos pos = veins.get(i);
            Vec3 center = Vec3.atCenterOf(pos);
            float distance = (float) center.distanceTo(origin);
            // The wave reaches a vein after distance / RADIUS × WAVE ms. A vein 8 blocks out is
            // reached at 650 ms, so at age 900 this is 250.
            float sinceReached = (float) age - distance / RADIUS * WAVE;
            if (sinceReached < 0) continue; // the wave has not found this one yet

            // The announcement fires once per index. Any index at or past `revealed` counts as new
            // and moves the counter beyond it.
            if (i >= revealed) { // Fresh: ring its bell.
                revealed = i + 1;
                reveal(mc, center, distance);
            }

            Vec3 offset = center.subtract(eye);
            double span = offset.length();
            toward.set((float) (offset.x / span), (float) (offset.y / span), (float) (offset.z / span));
            // Veins that are off screen get no gem or label and cannot be the closest. Only the
            // first vein gets an edge arrow.
            if (!sky.project(toward, screen) || !sky.onScreen(screen[0], screen[1], -10)) {
                if (i == 0) arrow(g, sky, toward, tint, master, span);
                continue;
            }
            float x = screen[0];
            float y = screen[1];
            if (icons[i] == null) {
                // The icon is taken from the block standing there when the vein first shows and is
                // then kept for the rest of the scan.
                icons[i] = new ItemStack(mc.level.getBlockState(pos).getBlock());
            }

            float breathe = 1f + 0.10f * Mth.sin(age / 260f + i * 1.7f);
            // Nearer veins draw larger. At span 4, 21 − 3 = 18, and at span 20, 6 is raised to the
            // minimum of 8. The result is then scaled by ±10% breathing.
            float size = Mth.clamp(21f - (float) span * 0.75f, 8f, 18f) * breathe;

            // Reveal sweep: two rings expanding from the spot as the wave lands.
            float arrive = sinceReached / 600f; // 0 right at arrival, 1 a beat later
            if (arrive < 1f) {
                float grow = size + Ui.easeOut(arrive) * 40f;
                Ui.ring(g, x, y, grow, grow + 2.5f, Ui.alpha(0xFFFFFFFF, (1f - arrive) * 0.95f), 3);
                Ui.ring(g, x, y, grow * 0.62f, grow * 0.62f + 2f, Ui.alpha(tint, (1f - arrive) * 0.9f), 3);
            }

            // The pillar starts at the gem's top corner. At span 10 it is 190 − 70 = 120 px tall,
            // kept within 70..170.
            drawPillar(g, x, y - size, Mth.clamp(190f - (float) span * 7f, 70f, 170f), tint, master);

            // The gem: soft glow, dark backing, bright rim, then the light part.
            if (Quality.glow()) {
                float g2 = size * 3f;
                Ui.sprite(g, "console/glow", Math.round(x - g2), Math.round(y - g2), Math.round(g2 * 2f),
                        Math.round(g2 * 2f), Ui.alpha(tint, 0.75f * master));
            }
            // Concentric diamonds 2 px apart fill the gem's inside with a dark backing.
            for (float s = size; s > 0; s -= 2f) diamond(g, x, y, s, Ui.alpha(0xFF0A0C14, 0.5f * master), 2.5f);
            diamond(g, x, y, size + 2f, Ui.alpha(0xFF0A0C14, 0.85f * master), 4f);
            diamond(g, x, y, size, Ui.alpha(tint, master), 2.5f);
            diamond(g, x, y, size - 3f, Ui.alpha(0xFFFFFFFF, 0.9f * master), 1.0f);

            // The block's item is shown only on gems at least 11 px across and only when the block
            // has an item form. Otherwise a white dot marks the centre.
            if (size >= 11f && !icons[i].isEmpty()) {
                int s = Math.round(Math.min(16f, size * 1.05f));
                Ui.item(g, icons[i], Math.round(x - s / 2f), Math.round(y - s / 2f), s);
            } else {
                Ui.disc(g, x, y, 2f, Ui.alpha(0xFFFFFFFF, 0.95f * master), 2);
            }

            // Records x, y, size and distance to the eye for the label pass. Null entries mark
            // veins not drawn this frame.
            shown[i] = new float[]{x, y, size, (float) span};
            float dist = (float) Math.hypot(x - sky.centerX(), y - sky.centerY());
            if (dist < best) {
                best = dist;
                closest = i;
            }
        }

        // Labels: up to six veins get their distance, plus the one nearest the crosshair,
        // which also names itself.
        int labeled = 0;
        for (int i = 0; i < shown.length; i++) {
            float[] s = shown[i];
            // Labels are given in index order until six have been placed, and the closest vein is
            // always labeled even past that cap. At most seven labels appear.
            if (s == null || (i != closest && labeled >= 6)) continue;
            labeled++;
            // Labels start 5 px below the gem's lower corner, with the name 12 px lower and the
            // line print 25 px lower.
            int ly = Math.round(s[1] + s[2] + 5f);
            Ui.textCentered(g, Component.translatable("spectrum.unbound.ui.scan.far",
                    Math.round(s[3])), Math.round(s[0]), ly, Ui.alpha(Ui.TEXT, master), 1);
            if (i == closest) {
                Ui.textCentered(g, mc.level.getBlockState(veins.get(i)).getBlock().getName(),
                        Math.round(s[0]), ly + 12, Ui.alpha(tint, master), 1);
                // The print is 48 px wide, so x − 24 centres it under the label.
                if (ref != null) print(g, ref, Math.round(s[0]) - 24, ly + 24 + 1, master);
            }
        }

        // The answer plate: what was found and how far.
        plate(g, ui, ref, tint, age);

        Ui.end(g);
        return true;
    }

    /** Layered glow ray above a vein, fading upward. */
    private static void drawPillar(GuiGraphicsExtractor g, float cx, float top, float height, int core, float fade) {
        // Layers run from the innermost white core (0) to the widest halo. The count comes from
        // the quality tier.
        int rays = Quality.layers(4);
        float[] widths = {3, 7, 14, 24};
        float[] alphas = {1f, 0.8f, 0.36f, 0.18f};
        int cuts = 8;
        // Both passes split the pillar into eight segments going upward, with v going from 1 at
        // the gem down to 0.125 at the top.
        for (int c = 0; c < cuts; c++) { // the dark sheath those layers glow out of
            float v = 1f - c / (float) cuts;
            Ui.line(g, cx, top - height * c / cuts, cx, top - height * (c + 1) / cuts, widths[1] * (0.5f + 0.5f * v) + 3f,
                    Ui.alpha(0xFF0A0C14, 0.38f * v * fade));
        }
        // Layers are drawn widest first so the white core ends up on top.
        for (int layer = rays - 1; layer >= 0; layer--) {
            int color = layer == 0 ? 0xFFFFFFFF : core;
            for (int cut = 0; cut < cuts; cut++) { // full strength at the gem, bleeding out to air
                float y0 = top - height * cut / cuts;
                float y1 = top - height * (cut + 1) / cuts;
                float v = 1f - cut / (float) cuts;
                // The two inner layers fade linearly with height, while the halos fade with v², so
                // they vanish sooner.
                float through = layer < 2 ? v : v * v;
                Ui.line(g, cx, y0, cx, y1, widths[layer] * (0.5f + 0.5f * v), Ui.alpha(color, alphas[layer] * through * fade));
            }
        }
    }

    private static void plate(GuiGraphicsExtractor g, Ui.View ui, Spectra.@Nullable Ref ref, int tint, long age) {
        final long life = 7000;
        // The plate lasts 7 s, half the overlay's life.
        if (age > life) return;
        // Fades in over 150 ms and out over the last 600 ms. At age 75 or age 6700 this gives 0.5.
        float fade = Math.min(1f, age / 150f) * Math.min(1f, (life - age) / 600f);
        Component name = Component.translatable("spectrum.unbound.ref." + refId);
        Component line = veins.isEmpty()
                ? Component.translatable("message.unbound.spectral.scan.empty", name, Math.round(RADIUS))
                : Component.translatable("message.unbound.spectral.scan.found",
                        name, veins.size(), Math.round(Math.sqrt(veins.getFirst().distToCenterSqr(origin.x, origin.y, origin.z))));
        // The width is the text plus 28 px of padding, plus the symbol and an 8 px gap when the
        // reference is known.
        int w = Ui.width(line, 1) + 28 + (ref == null ? 0 : Ui.width(Component.literal(ref.symbol()), 1) + 8);
        int x = (ui.width() - w) / 2;
        // Docked below the HUD stack; the claimed footprint matches the drawn plate.
        int lift = ui.height() / 2 + 34;
        HudLayout.Slot slot = HudLayout.claim(HudLayout.Zone.BELOW, "ore scan", 20,
                ui.width() / 2, lift, w, 18);
        // No free slot in the layout means no plate this frame.
        if (slot == null) return;
        int y = slot.y();
        g.fill(x, y, x + w, y + 18, Ui.alpha(0xFF0A0C14, 0.82f * fade));
        g.fill(x, y + 17, x + w, y + 18, Ui.alpha(tint, fade));
        g.fill(x, y, x + 3, y + 18, Ui.alpha(tint, fade));
        int cx = x + 12;
        if (ref != null) {
            Component symbol = Component.literal(ref.symbol());
            Ui.text(g, symbol, cx, y + 5, Ui.alpha(tint, fade), 1);
            cx += Ui.width(symbol, 1) + 8;
        }
        Ui.text(g, line, cx, y + 5, Ui.alpha(veins.isEmpty() ? Ui.TEXT_DIM : Ui.TEXT, fade), 1);
    }

    private static void wave(GuiGraphicsExtractor g, SkyView sky, Vec3 eye, float front) {
        int count = Quality.layers(RINGS.length);
        int cuts = Quality.low() ? 32 : 56;
        float[] prev = new float[2];
        float[] now = new float[2];
        Vector3f dir = new Vector3f();
        for (int i = 0; i < count; i++) {
            // Each ring trails the next by 0.045 of the front, so the highest index leads. With
            // five rings the last one finishes at front 1.18, inside the 1.25 cutoff.
            float lag = front - (count - 1 - i) * 0.045f;
            if (lag <= 0 || lag >= 1) continue;
            float radius = RADIUS * Ui.easeOut(lag);
            // Spreads the available rings across the palette. With three rings it picks
            // wavelengths 0, 2 and 4, and with one ring it picks index 0.
            int color = Ui.alpha(0xFF000000 | SpectrumPaint.color(RINGS[i * (RINGS.length - 1) / Math.max(1, count - 1)]),
                    (1f - lag) * 0.9f);
            boolean hasPrev = false;
            // The ring is a flat circle at the origin's height. Running c up to `cuts` inclusive
            // closes the loop, and a segment is drawn only when both of its ends project onto the
            // screen within a 200 px margin.
            for (int c = 0; c <= cuts; c++) {
                double a = Math.PI * 2 * c / cuts;
                double x = origin.x + Math.cos(a) * radius - eye.x;
                double y = origin.y - eye.y;
                double z = origin.z + Math.sin(a) * radius - eye.z;
                double len = Math.sqrt(x * x + y * y + z * z);
                dir.set((float) (x / len), (float) (y / len), (float) (z / len));
                boolean ok = sky.project(dir, now) && sky.onScreen(now[0], now[1], 200);
                if (ok && hasPrev) Ui.line(g, prev[0], prev[1], now[0], now[1], 3f, color);
                hasPrev = ok;
                prev[0] = now[0];
                prev[1] = now[1];
            }
        }
    }

    private static void reveal(Minecraft mc, Vec3 at, float distance) {
        if (Quality.cue(mc.level.getRandom())) // Rate-limited chime, higher for nearer veins
            Ui.play(ModSounds.of("act.scanner.vein"), 1.9f - Math.min(1f, distance / RADIUS) * 0.9f, 0.55f);
        int wisps = Quality.particles(4); // Client-side particles
        // The particles rise gently from the vein's centre.
        for (int i = 0; i < wisps; i++) mc.level.addParticle(ModParticles.SPECTRAL_LINE.get(),
                at.x, at.y, at.z, 0, 0.03, 0);
    }

    private static void print(GuiGraphicsExtractor g, Spectra.Ref ref, int x, int y, float fade) {
        int width = 48;
        g.fill(x - 1, y - 1, x + width + 1, y + 6, Ui.alpha(0xFF0A0C14, 0.8f * fade));
        for (Spectra.Line line : ref.lines()) {
            if (!line.strong()) continue;
            // Maps wavelength linearly across the strip's 48 px, so the low screen edge lands at x
            // and the high one at x + 47.
            int lx = x + Math.round((line.nm() - Spectra.screenLow())
                    / (Spectra.screenHigh() - Spectra.screenLow()) * (width - 1));
            // Only strong lines are marked. Strength 3 or more draws 2 px wide.
            g.fill(lx, y, lx + (line.strength() >= 3 ? 2 : 1), y + 5,
                    Ui.alpha(0xFF000000 | SpectrumPaint.color(line.nm()), fade));
        }
    }

    private static void diamond(GuiGraphicsExtractor g, float cx, float cy, float radius, int color, float thickness) {
        // Four strokes join the points that lie `radius` away along each axis.
        Ui.line(g, cx - radius, cy, cx, cy - radius, thickness, color);
        Ui.line(g, cx, cy - radius, cx + radius, cy, thickness, color);
        Ui.line(g, cx + radius, cy, cx, cy + radius, thickness, color);
        Ui.line(g, cx, cy + radius, cx - radius, cy, thickness, color);
    }

    private static void arrow(GuiGraphicsExtractor g, SkyView sky, Vector3f toward, int color, float fade, double span) {
        float[] flat = new float[2];
        sky.toward(toward, flat);
        // The arrow sits 70 px from the centre in the vein's screen direction. Its tip reaches 78
        // px, its barbs spread 5 px to each side, and the distance label sits 14 px back toward
        // the centre.
        float ax = sky.centerX() + flat[0] * 70;
        float ay = sky.centerY() + flat[1] * 70;
        float px = -flat[1] * 5;
        float py = flat[0] * 5;
        int a = Ui.alpha(color, 0.95f * fade);
        Ui.line(g, ax + flat[0] * 8, ay + flat[1] * 8, ax + px, ay + py, 2f, a);
        Ui.line(g, ax + flat[0] * 8, ay + flat[1] * 8, ax - px, ay - py, 2f, a);
        Ui.textCentered(g, Component.translatable("spectrum.unbound.ui.scan.far",
                Math.round(span)), Math.round(ax - flat[0] * 14), Math.round(ay - flat[1] * 14) - 6,
                Ui.alpha(Ui.TEXT_DIM, fade), 1);
    }
}

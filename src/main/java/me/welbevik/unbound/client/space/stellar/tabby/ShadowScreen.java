package me.welbevik.unbound.client.space.stellar.tabby;

import java.util.Locale;

import me.welbevik.unbound.client.gui.Starfield;
import me.welbevik.unbound.client.gui.Ui;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;

/**
 * The interferometer imaging screen.
 *
 * <p>Three baselines gather inward from the star, rift and vent roads,
 * the synthesised shadow image develops from noise into a dark ring
 * (painted by {@link ShadowPaint}), a lens flash marks the result and
 * the caption fades in.
 *
 * <p>With {@code reveal} the full timed sequence plays with sounds;
 * otherwise the screen opens directly at the caption stage.
 */
public class ShadowScreen extends Screen {

    private static final String KEY = "space.unbound.interferometer.image.";

    /** Colours of the three baselines, one per road. */
    private static final int[] ROADS = {Ui.GOLD, Ui.VIOLET, 0xFFFF8A40};
    private static final String[] NAMES = {"star", "rift", "vent"};

    /** Reveal timeline, in seconds. */
    private static final float GATHER = 1.4F;
    private static final float DEVELOP = 5.2F;
    private static final float LENS = 6.4F;
    private static final float CAPTION = 7.2F;

    private final boolean reveal;
    private final long night;
    private final long openedAt = Util.getMillis();

    /** Shadow synthesis surface, painted lazily. */
    private final ShadowPaint paint = new ShadowPaint();
    private final Starfield stars = new Starfield(8462852L, 1000.0F, 600.0F, 4.0F, 1);
    private long paintedAt;

    private int sounded;

    /**
     * @param reveal full timed reveal with sounds; otherwise starts at the caption stage
     * @param night  continuous night number (for the per-night shadow)
     */
    public ShadowScreen(boolean reveal, long night) {
        super(Component.translatable(KEY + "title"));
        this.reveal = reveal;
        this.night = night;
    }

    /** Diagnostics string — shadow parameters and reveal stage. */
    public String describe() {
        return "shadow image reveal=" + reveal + " night=" + night + " t=" + String.format(Locale.ROOT, "%.1f", seconds());
    }

    private float seconds() {
        float t = (Util.getMillis() - openedAt) / 1000.0F;
        return reveal ? t : t + CAPTION;
    }

    private boolean opened;

    @Override
    protected void init() {
        if (!opened) {
            opened = true;
            Ui.play(ModSounds.layer(SoundEvents.BEACON_POWER_SELECT), 0.6F, 0.8F);
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        float t = seconds();
        float appear = Ui.easeOut(Mth.clamp((Util.getMillis() - openedAt) / 500.0F, 0.0F, 1.0F));
        // Near-black backdrop fading in.
        g.fill(0, 0, width, height, Ui.alpha(0xFF020308, 0.96F * appear));
        Ui.View v = Ui.begin(g, mouseX, mouseY);

        // Background starfield.
        stars.draw(g, 0, 0, v.width(), v.height(), 0.0F, t * 0.8F, t * 5.0F, appear * 0.35F);

        Ui.layer(g);
        int size = Math.min(v.height() - 210, 420) / 2 * 2; // even size for symmetric ring
        int cx = v.width() / 2;
        int cy = v.height() / 2 + 4;
        int ax = cx - size / 2;
        int ay = cy - size / 2;

        // ── Synthesis progress ──
        float gather = Ui.easeInOut(Mth.clamp((t - GATHER) / (DEVELOP - GATHER), 0.0F, 1.0F));
        float develop = Ui.easeOut(Mth.clamp((t - DEVELOP) / (LENS - DEVELOP), 0.0F, 1.0F));
        // Repaint every 50 ms while developing, every 250 ms once settled.
        long nowMillis = Util.getMillis();
        if (nowMillis - paintedAt > (gather < 1.0F || develop < 1.0F ? 50L : 250L)) {
            paintedAt = nowMillis;
            paint.paint(gather, develop, t, night * 31 + 7);
        }

        // ── Baselines: three arms fold inward; dots run from telescopes to array ──
        float inward = Mth.clamp(t / GATHER, 0.0F, 1.0F);
        float rayFade = 1.0F - Mth.clamp((t - DEVELOP) / 1.5F, 0.0F, 1.0F);
        for (int i = 0; i < 3; i++) {
            double ang = -Math.PI / 2 + i * Math.PI * 2 / 3;
            float ex = cx + (float) Math.cos(ang) * (size * 0.95F);
            float ey = cy + (float) Math.sin(ang) * (size * 0.62F);
            float sx = Mth.lerp(inward, ex, cx);
            float sy = Mth.lerp(inward, ey, cy);
            Ui.line(g, ex, ey, sx, sy, 1.5F, Ui.alpha(ROADS[i], 0.6F * rayFade * appear));
            for (int k = 0; k < 4; k++) {
                float p = ((t * 0.7F) + k / 4.0F) % 1.0F * inward;
                Ui.disc(g, Mth.lerp(p, ex, cx), Mth.lerp(p, ey, cy), 2.5F,
                        Ui.alpha(ROADS[i], 0.9F * rayFade * appear), 1);
            }
            Ui.textCentered(g, Component.translatable(KEY + "road." + NAMES[i]),
                    Math.round(ex), Math.round(ey) + (i == 0 ? -16 : 8), Ui.alpha(ROADS[i], 0.85F * rayFade * appear), 1);
        }

        // ── The painted shadow image ──
        paint.draw(g, ax, ay, size, appear * Mth.clamp(t / 0.6F, 0.0F, 1.0F));
        // Hairline frame around the image.
        Ui.line(g, ax - 6, ay - 6, ax + size + 6, ay - 6, 1.0F, Ui.alpha(Ui.GOLD, 0.45F * appear));
        Ui.line(g, ax - 6, ay + size + 6, ax + size + 6, ay + size + 6, 1.0F, Ui.alpha(Ui.GOLD, 0.45F * appear));
        Ui.line(g, ax - 6, ay - 6, ax - 6, ay + size + 6, 1.0F, Ui.alpha(Ui.GOLD, 0.25F * appear));
        Ui.line(g, ax + size + 6, ay - 6, ax + size + 6, ay + size + 6, 1.0F, Ui.alpha(Ui.GOLD, 0.25F * appear));

        // ── Lens flash ──
        float verdict = Math.max(0.0F, 1.0F - Math.abs(t - LENS + 0.3F) / 0.5F);
        if (verdict > 0) {
            Ui.disc(g, cx, cy, size * 0.13F * (1 + verdict), Ui.alpha(0xFFFFF4D8, 0.35F * verdict), 2);
            Ui.ring(g, cx, cy, size * 0.14F + (1 - verdict) * size * 0.4F, size * 0.145F + (1 - verdict) * size * 0.4F,
                    Ui.alpha(0xFFFFFFFF, 0.7F * verdict), 1);
        }

        // Scale bar
        Ui.line(g, ax + 10, ay + size - 14, ax + 10 + size / 5.0F, ay + size - 14, 2.0F,
                Ui.alpha(Ui.TEXT_DIM, 0.8F * gather * appear));
        Ui.text(g, Component.translatable(KEY + "scale"), ax + 10, ay + size - 28,
                Ui.alpha(Ui.TEXT_DIM, 0.8F * gather * appear), 1);

        // ── Captions ──
        Ui.textCentered(g, Component.translatable(KEY + "channel", night + 1), cx, Math.max(6, ay - 64),
                Ui.alpha(Ui.CYAN, appear), 1);
        Ui.textCentered(g, this.getTitle(), cx, ay - 40, Ui.alpha(Ui.GOLD, appear * Mth.clamp(gather * 1.4F, 0.0F, 1.0F)), 2);
        float afterglow = Mth.clamp((t - CAPTION) / 0.8F, 0.0F, 1.0F);
        Ui.paragraphCentered(g, Component.translatable(KEY + "caption"), cx, ay + size + 18, Math.min(640, v.width() - 80),
                Ui.alpha(Ui.TEXT, afterglow * appear), 1);
        Ui.textCentered(g, Component.translatable(KEY + "focus"), cx, ay + size + 58,
                Ui.alpha(Ui.GOLD, afterglow * appear), 2);
        Ui.textRight(g, Component.translatable(KEY + "leave", Component.literal("Esc")), v.width() - 24, 20,
                Ui.alpha(Ui.TEXT_FAINT, appear), 1);

        Ui.end(g);
        sound(t);
    }

    /** Plays one sound per reveal stage, only during the full reveal. */
    private void sound(float t) {
        if (!reveal) {
            return;
        }
        if (sounded < 1 && t > GATHER) {
            sounded = 1;
            Ui.play(ModSounds.layer(SoundEvents.BEACON_AMBIENT), 1.4F, 1.0F);
        }
        if (sounded < 2 && t > DEVELOP + 0.8F) {
            sounded = 2;
            Ui.play(ModSounds.layer(SoundEvents.AMETHYST_BLOCK_RESONATE), 0.5F, 1.0F);
            Ui.play(ModSounds.layer(SoundEvents.BEACON_ACTIVATE), 1.6F, 0.9F);
        }
        if (sounded < 3 && t > CAPTION) {
            sounded = 3;
            Ui.play(ModSounds.layer(SoundEvents.EXPERIENCE_ORB_PICKUP), 0.6F, 0.7F);
        }
    }

    @Override
    public void removed() {
        paint.close();
        super.removed();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}

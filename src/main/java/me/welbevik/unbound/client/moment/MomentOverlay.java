package me.welbevik.unbound.client.moment;

import me.welbevik.unbound.client.gui.Ui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * The moments' share of the HUD: black bars at the top and bottom of the screen while a cinema
 * camera holds the view, and the title of the nearest moment with a HUD, in its colour.
 */
public final class MomentOverlay {
    /** Ticks the title takes to fade in and out. */
    private static final float FADE = 10f;

    /** Whether the last frame showed a title. */
    private static boolean told;

    private MomentOverlay() {
    }

    /** Whether a moment title is on screen, so other HUD text can make room under it. */
    public static boolean told() {
        return told;
    }

    /** Draws the bars and the title; true when anything was drawn. */
    public static boolean draw(GuiGraphicsExtractor g) {
        told = false;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || ActiveMoments.playing().isEmpty()) return false;
        int w = g.guiWidth();
        int h = g.guiHeight();
        boolean any = false;

        // The bars slide in with the camera's ease, each to a tenth of the screen.
        float bars = MomentCamera.amount();
        if (bars > 0.02f) {
            int depth = Math.round(h * 0.1f * bars);
            g.fill(0, 0, w, depth, 0xFF000000);
            g.fill(0, h - depth, w, h, 0xFF000000);
            any = true;
        }

        float partial = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        ActiveMoments.Playing p = ActiveMoments.channel(mc.gameRenderer.mainCamera().position(), partial);
        MomentDefs.Hud hud = p == null ? null : p.def.hud();
        if (p == null || hud == null) return any;
        float local = p.age(partial) - hud.at();
        float alpha = Mth.clamp(Math.min(local, hud.ticks() - local) / FADE, 0, 1);
        if (alpha <= 0.02f) return any;

        // "epilogue/truth" reads its title from moment.unbound.epilogue.truth.
        Component title = Component.translatable("moment.unbound." + p.def.id().replace('/', '.'));
        Ui.textCentered(g, title, w / 2, Math.max(24, h / 5), Ui.alpha(0xFF000000 | p.colour, alpha), 2);
        told = true;
        return true;
    }
}

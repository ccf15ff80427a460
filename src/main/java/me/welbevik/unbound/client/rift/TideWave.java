/*
 * Draws the Tide's approach warning as translucent bands filled in from the screen's left and
 * right edges, only in the Inter-Rift while the player is within 9000 blocks on the positive-x
 * side of the front. It returns false before any fill when there is no player, level or front,
 * when the distance is out of range, or when the sine of the yaw exceeds 0.6, and returns true
 * once it has drawn. The yaw picks which edge gets the bands, and closeness sets their width and
 * strength.
 */
package me.welbevik.unbound.client.rift;

import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.gui.Ui;
import me.welbevik.unbound.space.realm.RealmSpaces;
import me.welbevik.unbound.space.rift.RiftAnomalies;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.util.Mth;

/** The Tide's screen overlay: a pulsing glow on the screen edges as its front approaches. */
public final class TideWave {

    private static final long PULSE_TICKS = 16L;
    private static final double SEEN_FROM = 9000.0;
    private static final int TIDE_GLOW = 0xFF7CE8D0;

    static {
        // Loading the class hooks in the world-side staging, and TideStage's ready flag stops
        // repeat calls from registering twice.
        TideStage.init();
    }

    private TideWave() {
    }

    public static boolean draw(GuiGraphicsExtractor gg) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.level == null
                || !RealmSpaces.INTERRIFT.equals(minecraft.level.dimension())) {
            return false;
        }
        double front = RiftAnomalies.tideFront(minecraft.level.getGameTime());
        if (Double.isNaN(front)) {
            return false;
        }
        double distance = minecraft.player.getX() - front;
        // A distance of zero or less means the front has passed, so no bands are drawn.
        if (distance > SEEN_FROM || distance <= 0) {
            return false;
        }
        int width = minecraft.getWindow().getGuiScaledWidth();
        int height = minecraft.getWindow().getGuiScaledHeight();
        float closeness = (float) (1.0 - distance / SEEN_FROM);
        float facing = minecraft.player.getYRot() * ((float) Math.PI / 180f);
        float sideRow = Mth.sin(facing);
        float forwardRow = Mth.cos(facing);
        if (sideRow > 0.6f) {
            return false;
        }

        int waves = Math.max(3, Quality.count(10));
        // The pulse makes one full sine turn every 16 ticks, so it swings between 0.85 and 1.0.
        float pulse = 0.85f + 0.15f * Mth.sin((minecraft.level.getGameTime() % PULSE_TICKS) * (Mth.TWO_PI / PULSE_TICKS));
        for (int i = 0; i < waves; i++) {
            float depth = (float) (i + 1) / waves;
            int ring = Ui.alpha(TIDE_GLOW, 0.55f * closeness * pulse / waves * (1.2f - depth));
            // At distance 4500 closeness is 0.5, so the outermost layer (depth 1) spans a quarter
            // of the width. Inner layers are narrower but all start at the edge, so the fills
            // overlap and the glow is strongest there.
            int inset = Math.round(width * (0.10f + 0.30f * closeness) * depth);
            if (sideRow < -0.5f) {                 // facing the front head-on: glow on both edges
                gg.fill(0, 0, inset / 2, height, ring);
                gg.fill(width - inset / 2, 0, width, height, ring);
                continue;
            }
            if (forwardRow > 0) {
                gg.fill(width - inset, 0, width, height, ring);
            } else {
                gg.fill(0, 0, inset, height, ring);
            }
        }
        return true;
    }
}

package me.welbevik.unbound.client.flight;

import java.util.Locale;

import me.welbevik.unbound.client.gui.Texts;
import me.welbevik.unbound.client.gui.Ui;
import me.welbevik.unbound.entity.RocketEntity;
import me.welbevik.unbound.rocket.FlightPath;
import me.welbevik.unbound.rocket.Route;
import me.welbevik.unbound.rocket.World;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;

/**
 * The flight HUD: letterbox bars with a seam line, the space scene when it is shown, and the flight
 * readouts and countdown drawn over the bars.
 */
public final class FlightHud {
    /** Height of each letterbox bar at full presence. */
    private static final int BARS = 46;
    /** The bars' near-black fill. */
    private static final int BAR_COLOR = -16447988;

    /** Eased toward whether any flight is on the canvas, so the bars ease rather than snap. */
    private static float presence;

    private FlightHud() {}

    /** True while a flight or space scene is active, or the bars are still fading out. */
    public static boolean active() {
        // The lerp never reaches exactly 0, so the 0.01 cut-off is what lets the HUD go inactive
        // once the bars have faded.
        return FlightCamera.active() || SpaceScene.active() || presence > 0.01F;
    }

    /**
     * Paint the canvas: the space scene if shown, the letterbox bars, then either the scene's
     * captions or the rocket readouts.
     */
    public static void draw(GuiGraphicsExtractor graphics) {
        RocketEntity rocket = FlightCamera.rocket();
        SpaceScene space = SpaceScene.current();
        float partial = Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
        // Closes 8% of the remaining gap each frame, so the fade speed depends on frame rate: from
        // 0 it reads 0.08, then 0.1536.
        presence = Mth.lerp(0.08F, presence, rocket != null || space != null ? 1 : 0);

        Ui.View view = Ui.begin(graphics, 0, 0);
        boolean painting = space != null && space.shown();
        if (painting) {
            SpacePainter.draw(graphics, view, space);
            Ui.layer(graphics);
        }

        // Without a space scene the shutter is 0 and the bars stay at their presence-scaled
        // resting height.
        int band = bars(graphics, view, presence, space == null ? 0 : space.shutter());
        /* Text only while the bars are no taller than their resting height. */
        if (painting && band <= BARS) {
            SpacePainter.captions(graphics, view, space);
        } else if (rocket != null && !painting && band <= BARS) {
            readouts(graphics, view, rocket, partial, band);
        }
        Ui.end(graphics);
    }

    /* Letterbox bands and their seam lines. The shutter eases the band height from its resting size
       to half the screen, closing the view completely. */
    static int bars(GuiGraphicsExtractor graphics, Ui.View view, float presence, float shutter) {
        // Shutter 0 gives BARS * presence (46 at full presence); shutter 1 gives half the height
        // plus one, so on a 240-high view both bars reach 121 and overlap, leaving no gap.
        int band = Math.round(Mth.lerp(shutter, BARS * presence, view.height() / 2f + 1));
        // A band that rounds to zero draws nothing, including the seams, and is reported as 0.
        if (band <= 0) {
            return 0;
        }
        graphics.fill(0, 0, view.width(), band, BAR_COLOR);
        graphics.fill(0, view.height() - band, view.width(), view.height(), BAR_COLOR);
        // The seam fades with presence, not with the shutter.
        int seam = Ui.alpha(Ui.CYAN, 0.35F * presence);
        graphics.fill(0, band, view.width(), band + 1, seam);
        graphics.fill(0, view.height() - band - 1, view.width(), view.height() - band, seam);
        return band;
    }

    /* The readouts: course at the top, altitude left and speed right in the bottom bar, the phase
       centred between them, and the countdown during the countdown phase. */
    private static void readouts(
            GuiGraphicsExtractor graphics, Ui.View view, RocketEntity rocket, float partial, int band
    ) {
        FlightPath.Phase phase = rocket.phase();
        float phaseTicks = rocket.phaseTicks() + partial;
        World destination = rocket.destination();
        int barTop = view.height() - band;

        /* Only once the bars are nearly fully open. */
        if (destination != null && band >= 44) {
            Ui.textCentered(graphics, Component.translatable("flight.unbound.course",
                    Texts.world(destination)), view.width() / 2, 16, Ui.GOLD, 2);
            // Below zero, the altitude is shown as a positive depth.
            int altitude = (int) Math.round(rocket.altitude(partial));
            int speed = (int) Math.round(Math.abs(rocket.speed(partial)));
            Ui.text(graphics, altitude < 0
                    ? Component.translatable("flight.unbound.depth", -altitude)
                    : Component.translatable("flight.unbound.altitude", altitude),
                    28, barTop + 18, Ui.CYAN, 1);
            Ui.textRight(graphics, Component.translatable("flight.unbound.speed", speed),
                    view.width() - 28, barTop + 18, Ui.CYAN, 1);

            /* The phase, worded by course direction. Keys resolve "flight.unbound.phase.<route>.<beat>",
               with the space route using the unprefixed keys. */
            Route route = rocket.tier().route();
            // The countdown is handled outside the switch because its home-bound wording differs;
            // for any other route the key gains the route id, so ascent reads
            // "flight.unbound.phase.ascent" in space and "flight.unbound.phase.<id>.ascent"
            // elsewhere.
            String beat = phase == FlightPath.Phase.COUNTDOWN
                    ? rocket.course().surfaces() ? "countdown_home" : "countdown"
                    : switch (phase) {
                        case ASCENT -> rocket.course().sinks() ? "diving" : "ascent";
                        case DEPARTING -> rocket.course().sinks() ? "under" : "departing";
                        case ARRIVING -> rocket.course().surfaces() ? "below" : "arriving";
                        case DESCENT -> rocket.course().surfaces() ? "rising" : "descent";
                        // Any other phase uses its lower-cased enum name, which needs a matching
                        // key.
                        default -> phase.name().toLowerCase(java.util.Locale.ROOT);
                    };
            Ui.textCentered(graphics, Component.translatable(
                    "flight.unbound.phase." + (route == Route.SPACE ? "" : route.id() + ".") + beat),
                    view.width() / 2, barTop + 18, Ui.TEXT_DIM, 1);
        }

        // The countdown does not depend on the bars being open or on a destination.
        if (phase == FlightPath.Phase.COUNTDOWN) {
            countdown(graphics, view, phaseTicks);
        }
    }

    /* The last three seconds of the countdown: a large number that shrinks and fades each second,
       with an arc around it that empties as the second runs out. */
    private static void countdown(GuiGraphicsExtractor graphics, Ui.View view, float ticks) {
        // Converts ticks to seconds at 20 ticks each; the partial tick keeps it smooth between
        // ticks.
        float remaining = (FlightPath.Phase.COUNTDOWN.ticks() - ticks) / 20f;
        if (remaining > 3f || remaining <= 0f) {
            return;
        }
        // With 2.3 s remaining, 3 is shown and fraction is 0.7 of that second spent.
        int shown = Mth.ceil(remaining);
        float fraction = shown - remaining;
        float pulse = Ui.easeOut(fraction * 3f);
        // The number starts each second at scale 9 and settles toward 6.
        float scale = 6f + 3f * (1f - pulse);
        // Alpha stays full until a quarter of the second is spent, then drops to 0.1 at its end.
        float alpha = Mth.clamp(1.3f - fraction * 1.2f, 0f, 1f);
        float cx = view.width() / 2f;
        float cy = view.height() * 0.27f;
        int heat = shown == 1 ? Ui.GOLD : Ui.TEXT;
        /* The arc around the number: the part of the current second not yet spent. */
        float radius = 44f + 14f * (1f - Ui.easeOut(fraction * 2f));
        // A full circle at the start of each second, shrinking to nothing as it ends.
        Ui.arc(graphics, cx, cy, radius, 0f, (float) Math.PI * 2f * (1f - fraction), 2f,
                Ui.alpha(shown == 1 ? Ui.GOLD : Ui.CYAN, alpha * 0.8F));
        MutableComponent number = Component.literal(Integer.toString(shown));
        int width = Minecraft.getInstance().font.width(number);
        graphics.pose().pushMatrix();
        graphics.pose().translate(cx, cy);
        graphics.pose().scale(scale, scale);
        // Offsets are in font units before scaling, centring the glyphs on the translated point.
        graphics.text(Minecraft.getInstance().font, number, -width / 2, -4, Ui.alpha(heat, alpha),
                false);
        graphics.pose().popMatrix();
    }
}

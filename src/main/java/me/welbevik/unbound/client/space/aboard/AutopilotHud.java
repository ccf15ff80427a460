/*
 * Draws the autopilot readouts at top centre while the ship has a voyage, and posts the ship's key
 * hint row in every case where one applies. Game time is interpolated with the partial tick, the
 * destination name is resolved from the voyage target, and a slot is claimed from HudLayout.
 * Everything drawn in the readout is offset by that slot's position. The key row depends on
 * whether the ship is in space and piloted, or landed, and goes to ShipHints rather than being
 * drawn here.
 */
package me.welbevik.unbound.client.space.aboard;

import me.welbevik.unbound.client.ModKeys;
import me.welbevik.unbound.client.gui.Ui;
import me.welbevik.unbound.client.hud.HudLayout;
import me.welbevik.unbound.client.space.ShipHints;
import me.welbevik.unbound.client.space.ShipHud;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.autopilot.Autopilot;
import me.welbevik.unbound.space.autopilot.Voyage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;

/**
 * The autopilot HUD — top-centre readouts (locked course, distance to go,
 * time to arrival, or the parking hold) and its key row.
 */
public final class AutopilotHud {

    private static final String KEY = "aboard.unbound.";

    private AutopilotHud() {}

    /**
     * @param entity the ship we're aboard.
     */
    public static void draw(GuiGraphicsExtractor g, Ui.View view, ShipEntity entity) {
        var w = view.width();
        view.height();
        Voyage voyage = Autopilot.voyage(entity);
        if (voyage != null) {
            // The partial tick is added so the bar and countdown move smoothly between game ticks.
            double gt = entity.level().getGameTime() + Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
            // An empty target is a plain course, a "mark:" id that SpaceMap knows uses its map
            // name, and anything else is treated as a body id for a translation key.
            Component destination = voyage.target.isEmpty()
                    ? Component.translatable(KEY + "hud.course")
                    : voyage.target.startsWith("mark:") && SpaceMap.byId(voyage.target) != null
                    ? SpaceMap.name(SpaceMap.byId(voyage.target))
                    : Component.translatable("space.unbound.body." + voyage.target);
            // Once arrived, the ship is holding: the slot is shorter (20 instead of 34), the text
            // stops pulsing, and no countdown is drawn.
            boolean held = voyage.arrived(gt);
            Component state = DeckHud.caps(Component.translatable(
                    KEY + (held ? "hud.holding" : "hud.autopilot"), destination));
            // Alpha swings between 0.5 and 1.0, one cycle about every 1.6 seconds.
            float pulse = 0.75f + 0.25f * Mth.sin(Util.getMillis() / 260f);
            var slot = HudLayout.claim(HudLayout.Zone.TOP, "autopilot", 1,
                    w / 2, 22, 224, held ? 20 : 34);
            // A slot at y 30 gives shift 8, so every row drops 8 pixels; with no slot, -1000
            // pushes the readout off screen.
            int shift = slot == null ? -1000 : slot.y() - 22;
            Ui.textCentered(g, state, w / 2, 24 + shift, Ui.alpha(Ui.GOLD, (held ? 0.8f : pulse)), 1);
            // A thin course bar under the state: how far along the flight is.
            int barX0 = w / 2 - 110;
            int barX1 = w / 2 + 110;
            // A zero-length voyage counts as complete, which also avoids dividing by zero; 50
            // travelled of 200 fills 55 of the bar's 220 pixels.
            float progress = (float) (voyage.length <= 1e-6 ? 1 : Mth.clamp(voyage.travelled(gt) / voyage.length, 0, 1));
            g.fill(barX0, 38 + shift, barX1, 39 + shift, Ui.alpha(Ui.SLATE, 0.7f));
            g.fill(barX0, 38 + shift, barX0 + Math.round((barX1 - barX0) * progress), 39 + shift,
                    Ui.GOLD);
            int headX = barX0 + Math.round((barX1 - barX0) * progress);
            // The head marker is 2 pixels wide and rises above and below the 1-pixel bar.
            g.fill(headX - 1, 36 + shift, headX + 1, 41 + shift, Ui.alpha(Ui.TEXT, 0.9f));
            if (!held) {
                // Ticks become whole seconds at 20 per second: 1530 ticks gives 76.5, which rounds
                // to 77 and shows as 1 minute 17.
                long remaining = Math.round(voyage.remainingTicks(gt) / 20.0);
                Ui.textCentered(g, DeckHud.caps(Component.translatable(KEY + "hud.remaining",
                        Math.round(voyage.remaining(gt)), remaining / 60, String.format("%02d", remaining % 60))),
                        w / 2, 43 + shift, Ui.TEXT_DIM, 1);
            }
        }

        // Keys.
        Component keys = null;
        // Riding in space without piloting offers only the aboard key, while piloting in space
        // adds the autopilot key, labelled by whether a voyage is running.
        if (entity.inSpace() && !ShipHud.piloting(entity)) {
            keys = Component.translatable(KEY + "hint.aboard", ModKeys.name(ModKeys.SHIP_ABOARD));
        } else if (entity.inSpace()) {
            keys = Component.translatable(KEY + (voyage != null ? "hint.autopilot_off" : "hint.autopilot_on"),
                            ModKeys.name(ModKeys.SHIP_AUTOPILOT))
                    .append("  ·  ")
                    .append(Component.translatable(KEY + "hint.aboard", ModKeys.name(ModKeys.SHIP_ABOARD)));
        } else if (entity.landed()) {
            keys = Component.translatable(KEY + "hint.aboard", ModKeys.name(ModKeys.SHIP_ABOARD));
        }
        // Nothing is posted when none of the three cases matched.
        if (keys != null) ShipHints.add(10, keys, Ui.TEXT_DIM);
    }
}

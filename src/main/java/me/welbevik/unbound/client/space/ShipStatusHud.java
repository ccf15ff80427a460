/*
 * Draws a ship's fuel and hull bars and a blinking red warning line on the HUD. Each draw call
 * eases the shown bar fractions toward the ship's current fuel and hull fractions, using the time
 * since the previous call. The eased values and that timestamp live in static fields, so they
 * carry over between frames and between whichever ships are drawn. Low fuel or low hull makes that
 * bar and its label blink on a 400 ms cycle. The warning line shows the first of three cases that
 * applies: wrecked, unable to take off, or unable to boost.
 */
package me.welbevik.unbound.client.space;

import me.welbevik.unbound.client.gui.Texts;
import me.welbevik.unbound.client.gui.Ui;
import me.welbevik.unbound.space.ShipCatalog;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.ShipForm;
import me.welbevik.unbound.space.rescue.Rescue;
import me.welbevik.unbound.space.ship.ShipStats;
import me.welbevik.unbound.space.ship.ShipUpkeep;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;

public final class ShipStatusHud {
    private static final String KEY = "ship.unbound.hud.";
    private static final int BAR = 110;
    /**
     * A value of -1 means nothing has been drawn yet, so the first frame snaps straight to the
     * target instead of easing up from zero.
     */
    private static float shownFuel = -1f;
    private static float shownHull = -1f;
    private static long lastFrame;

    private ShipStatusHud() {
    }

    /** Draws the status with both bars; `baseY` is the vertical baseline of the bars. */
    public static void draw(GuiGraphicsExtractor gfx, int width, int baseY, ShipEntity ship) {
        draw(gfx, width, baseY, ship, true);
    }

    /**
     * Draws the fuel (left) and hull (right) bars centred on `width` when
     * {@code withBars} is true; the warning line is drawn either way.
     */
    public static void draw(GuiGraphicsExtractor gfx, int width, int baseY, ShipEntity ship, boolean withBars) {
        ShipForm form = ship.form();
        long now = Util.getMillis();
        // Seconds since the previous draw, capped at 0.25. The very first frame uses 1, which
        // makes the lerp factor below reach 1 and snap.
        float dt = lastFrame == 0 ? 1f : Math.min(0.25f, (now - lastFrame) / 1000f);
        lastFrame = now;
        // The tank is counted in thousands of fuel units. The floor of 1 keeps a zero-tank form
        // from dividing by zero.
        float capacity = Math.max(1f, form.tank() * 1000f);
        float fuelTarget = Mth.clamp(ship.fuel() / capacity, 0f, 1f);
        float hullTarget = Mth.clamp(ship.hull() / Math.max(1f, form.hull()), 0f, 1f);
        // The lerp factor is 5 times the elapsed seconds. At 60 fps (dt about 0.0167) each frame
        // closes about 8% of the gap, and any gap of 0.2 s or more closes it fully.
        shownFuel = shownFuel < 0f ? fuelTarget : Mth.lerp(Math.min(1f, dt * 5f), shownFuel, fuelTarget);
        shownHull = shownHull < 0f ? hullTarget : Mth.lerp(Math.min(1f, dt * 5f), shownHull, hullTarget);

        // This gives 0 for 400 ms, then 1 for 400 ms, so blink is on for half of each 800 ms
        // cycle.
        int halfMillis = (int) ((now / 400) % 2);
        boolean blink = halfMillis == 0;
        int tint = fuelColour(form);
        int bandY = baseY - 2;
        // Fuel counts as low when it is below one takeoff plus 200 ticks of boost. A form that has
        // "sail" never reports low fuel.
        boolean lowFuel = !form.has("sail")
                && ship.fuel() < ShipStats.takeoffCost(form, 1f) + ShipStats.boostPerTick(form) * 200f;
        if (withBars) {
            // The fuel bar ends 104 px left of centre and fills leftward from there, so the lit
            // part stays anchored at the inner end.
            int leftEnd = width / 2 - 104;
            int leftStart = leftEnd - BAR;
            gfx.fill(leftStart, bandY, leftEnd, bandY + 2, Ui.alpha(Ui.SLATE, 0.7f));
            int litWidth = Math.round(BAR * shownFuel);
            gfx.fill(leftEnd - litWidth, bandY, leftEnd, bandY + 2,
                    lowFuel && blink ? Ui.RED : tint);
            // Ticks split the bar into one cell per thousand units of tank. For example, a tank of
            // 4 puts ticks at round(27.5), 55 and round(82.5), that is 28, 55 and 83 px left of
            // leftEnd.
            for (int cell = 1; cell < form.tank(); cell++) {
                int x = leftEnd - Math.round((float) (BAR * cell) / form.tank());
                gfx.fill(x, bandY - 2, x + 1, bandY, Ui.alpha(Ui.TEXT, 0.25f));
            }
            Ui.text(gfx, Component.translatable(KEY + "fuel",
                            Texts.decimal(ship.fuel() / 1000f, 1), form.tank()),
                    leftStart, bandY - 14, lowFuel
                            ? Ui.alpha(Ui.RED, blink ? 1f : 0.6f)
                            : Ui.TEXT_DIM, 1);

            int rightStart = width / 2 + 104;
            int rightEnd = rightStart + BAR;
            // The true fraction is used here, not the eased one, so the warning starts at once
            // when hull drops below a quarter.
            boolean lowHull = hullTarget < 0.25f;
            // A wrecked kit overrides both the low-hull and the normal tint.
            int hullTint = ship.kit().wrecked() ? Ui.RED
                    : lowHull ? Ui.mix(Ui.RED, Ui.GOLD, 0.3f)
                            : Ui.mix(Ui.CYAN, Ui.TEXT, 0.35f);
            gfx.fill(rightStart, bandY, rightEnd, bandY + 2, Ui.alpha(Ui.SLATE, 0.7f));
            int rightWidth = Math.round(BAR * shownHull);
            gfx.fill(rightStart, bandY, rightStart + rightWidth, bandY + 2,
                    lowHull && blink ? Ui.RED : hullTint);
            Ui.textRight(gfx, Component.translatable(KEY + "hull_value",
                            Math.round(ship.hull()), form.hull()),
                    rightEnd, bandY - 14, lowHull
                            ? Ui.alpha(Ui.RED, blink ? 1f : 0.6f)
                            : Ui.TEXT_DIM, 1);
            ShipCatalog.ShipClass shipClass = ShipCatalog.shipClass(ship.kit().shipClass());
            Ui.text(gfx, Component.literal(shipClass.letter()),
                    rightEnd + 6, bandY - 7, shipClass.colour(), 2);
        }

        MutableComponent warning = null;
        // Only the first matching case is shown. The wreck text switches to its space variant when
        // ShipUpkeep.limps holds and the ship is not towed. The no-boost case needs the ship in
        // flight, engine not 2, low fuel, and no more than one tick of boost left.
        if (ship.kit().wrecked()) {
            warning = Component.translatable(KEY + (ShipUpkeep.limps(ship) && !Rescue.towed(ship)
                    ? "wrecked_space" : "wrecked"));
        } else if (ship.landed() && !ShipUpkeep.canLift(ship)) {
            warning = Component.translatable(KEY + "no_takeoff");
        } else if (!ship.landed() && ship.engine() != 2
                && lowFuel && ship.fuel() <= ShipStats.boostPerTick(form)) {
            warning = Component.translatable(KEY + "no_boost");
        }
        if (warning != null) {
            Ui.textCentered(gfx, warning, width / 2, baseY - 44,
                    Ui.alpha(Ui.RED, blink ? 1f : 0.55f), 1);
        }
    }

    static int fuelColour(ShipForm form) {
        // Any other fuel extra falls back to the default colour.
        return switch (form.extras().fuel()) {
            case "pearl" -> 0xFFB884FF;
            case "coolant" -> 0xFF48E0F0;
            default -> 0xFF9ADCF0;
        };
    }
}

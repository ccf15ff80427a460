package me.welbevik.unbound.rocket;

import java.util.EnumMap;
import java.util.Map;

import me.welbevik.unbound.menu.Panel;

import net.minecraft.world.item.Item;

/**
 * Every rocket's panel face - one {@link Panel} script per {@link RocketTier}, built
 * once and shared by every menu of that tier.
 */
public final class RocketPanel {
    /** Indices into the panel's values. */
    public static final int FUEL = 0;
    public static final int TANK = 1;
    public static final int CHARGE = 2;
    public static final int CELLS = 3;
    public static final int MOUNTS = 4;
    public static final int CARGO = 5;
    public static final int STATE = 6;
    public static final int MISSING = 7;
    public static final int FLIES = 8;
    public static final int SUN = 9;
    private static final int HIDDEN = 10;
    public static final int NEED = 11;
    /**
     * This is the size of the value array, and every index above must be smaller.
     */
    private static final int VALUES = 12;

    /** Values of {@link #STATE}. */
    public static final int UNFINISHED = 0;
    public static final int EMPTY = 1;
    public static final int READY = 2;
    public static final int HOMEWARD = 3;
    public static final int NEEDS_CELL = 4;
    public static final int NEEDS_FUEL = 5;
    public static final int SHORT_FUEL = 6;

    public static final int BOARD = 0;

    /** Centre of the portrait and the rings. */
    private static final int CX = 400;
    private static final int CY = 152;
    private static final Map<RocketTier, Panel> ALL = new EnumMap<>(RocketTier.class);

    private RocketPanel() {
    }

    public static Panel of(RocketTier factory) {
        // Each tier's panel is built on first use, and the same instance is returned afterwards.
        return ALL.computeIfAbsent(factory, RocketPanel::build);
    }

    private static Panel build(RocketTier factory) {
        Panel panel = Panel.of(factory.panel(), Panel.Theme.ROCKET).values(VALUES)
                .portrait(CX, CY, 0, "space/" + factory.id() + "_portrait", 8);
        /* Tiers without a fuel canister get their fuel slots hidden. */
        Item canister = factory.fuel().canister();
        // The slot filter tests fuel first, so no stack is compared with a missing canister.
        boolean fuel = canister != null;
        /* Tiers without a spent item get their spent slot hidden. */
        boolean returns = factory.spent() != null;
        // Slots are numbered 0 fuel in, 1 fuel out, 2 cell, 3 spent, 4 to 9 mounts and 10 to 18
        // cargo. Without a canister the slot gets index 10, HIDDEN, with Integer.MAX_VALUE instead
        // of the cell slot's -1 and 0.
        panel.slotAt(0, 110, 84, Panel.Look.PLAIN, stack -> fuel && stack.is(canister), 64,
                fuel ? -1 : HIDDEN, fuel ? 0 : Integer.MAX_VALUE);
        // Output slots accept no stack.
        panel.slotAt(1, 110, 140, Panel.Look.OUTPUT, stack -> false, 64, fuel ? -1 : HIDDEN, fuel ? 0 : Integer.MAX_VALUE);
        /* Without fuel slots the cell slot moves up. */
        panel.slotAt(2, 110, fuel ? 196 : 168, Panel.Look.PLAIN, stack -> stack.is(factory.cell()), 64, -1, 0);
        panel.slotAt(3, 110, 252, Panel.Look.OUTPUT, stack -> false, 64, returns ? -1 : HIDDEN, returns ? 0 : Integer.MAX_VALUE);
        /* Module mounts in two columns of three, each shown by the mount count. */
        for (int i = 0; i < 6; i++) {
            // Even mounts sit at x 250 and odd at 550, in rows at y 80, 152 and 224. The count of
            // 6 matches Outfit.MOST.
            panel.slotAt(4 + i, i % 2 == 0 ? 250 : 550, 80 + (i / 2) * 72,
                    Panel.Look.MODULE, stack -> RocketModule.of(stack) != null, 1, MOUNTS, i + 1);
        }
        /* Cargo: a 3x3 grid on the right. */
        for (int i = 0; i < 9; i++) {
            // Slots step 50 pixels from (652, 90), so i = 4 sits at (702, 140). The nine slots
            // match Outfit.CARGO.
            panel.slotAt(10 + i, 652 + (i % 3) * 50, 90 + (i / 3) * 50, Panel.Look.CARGO,
                    stack -> true, 64, CARGO, 1);
        }
        /* Fuel ring on the left half, charge ring on the right. */
        panel.ring(CX, CY, 108, -160, -20, FUEL, 1, "fuel", theme(factory))
                .ring(CX, CY, 108, 20, 160, CHARGE, 3, "charge", Panel.Theme.ENERGY);
        if (fuel) {
            panel.flow(140, 84, 311, 92, 8);
        }
        // The second flow starts at the cell slot's height, which moves with the fuel slots.
        panel.flow(140, fuel ? 196 : 168, 311, 212, 8)
                .caption(factory.route() == Route.RIFT ? 262 : 280, 246, "fuel_caption")
                .readout(300, 258, "fuel_short", FUEL, 1)
                /* The charge caption switches when the charge comes from the sun. */
                .noteWhen(SUN, 0, 482, 246, "charge_caption")
                .noteWhen(SUN, 1, 482, 246, "charge_sun")
                .readout(500, 258, "charge_short", CHARGE, 3)
                .caption(628, 52, "cargo")
                .button(BOARD, 640, 262, 124, "board", FLIES)
                .alertWhen(STATE, UNFINISHED, 400, 280, "unfinished", MISSING)
                .alertWhen(STATE, EMPTY, 400, 280, "empty")
                .alertWhen(STATE, NEEDS_CELL, 400, 280, "needs_cell")
                .alertWhen(STATE, NEEDS_FUEL, 400, 280, "needs_fuel")
                /* The needed amount is shown with the sentence. */
                .alertWhen(STATE, SHORT_FUEL, 400, 280, "short_fuel", NEED)
                .centeredWhen(STATE, READY, 400, 280, "ready")
                .centeredWhen(STATE, HOMEWARD, 400, 280, "homeward")
                .centeredWhen(CARGO, 0, 702, 230, "no_cargo");
        return panel;
    }

    private static Panel.Theme theme(RocketTier factory) {
        // With no default, a new Route constant fails to compile until it is given a theme.
        return switch (factory.route()) {
            case SPACE -> Panel.Theme.FUEL;
            case RIFT -> Panel.Theme.GRAVITY;
            case VENT -> Panel.Theme.OXYGEN;
        };
    }
}

package me.welbevik.unbound.block.dressing;

import me.welbevik.unbound.life.SuitLayer;
import me.welbevik.unbound.menu.Panel;

import net.minecraft.world.entity.EquipmentSlot;

/**
 * Layout of the dressing table's panel: the four suit layer slots, the oxygen and
 * charge rings of the worn torso, status captions and the two bulk buttons.
 */
public final class DressingPanel {

    /** 0 = bare, 1 = partly kitted, 2 = the whole suit on. */
    public static final int STATE = 0;
    /** Values 1 to 4: 1 when the matching layer slot holds a piece. */
    public static final int WORN = 1;
    /** Oxygen held / tank size of the worn torso. */
    public static final int OXYGEN = 5;
    /**
     * TANK and CELLS are the ring denominators. Wardrobe reports 1, not 0, when there is no tank.
     */
    public static final int TANK = 6;
    /** Charge held / cell capacity of the worn torso. */
    public static final int CHARGE = 7;
    public static final int CELLS = 8;
    /** 1 = the worn torso has a tank. */
    public static final int HAS_TORSO = 9;
    /** 1 = the inventory holds a suit piece that fits an empty layer slot. */
    public static final int CAN_WEAR = 10;
    /** 1 = any layer slot holds a piece. */
    public static final int CAN_TAKE = 11;
    /** Oxygen and charge as percentages of the torso's capacity. */
    public static final int OXYGEN_SHARE = 12;
    public static final int CHARGE_SHARE = 13;
    /**
     * Must be one past the highest key, CHARGE_SHARE = 13. Keys 1 to 4 are taken by WORN, which is
     * why OXYGEN starts at 5.
     */
    private static final int VALUES = 14;

    public static final int BARE = 0;
    public static final int PARTLY = 1;
    public static final int WHOLE = 2;

    /**
     * Button ids must match the first argument of the two button() calls in build().
     */
    public static final int WEAR_ALL = 0;
    public static final int TAKE_ALL = 1;

    private static final int CX = 400, CY = 152;
    private static final int COLUMN = 170;
    /** One row per layer slot. */
    private static final int[] ROWS = {74, 136, 198, 260};
    /** End points of the flow line drawn from each slot toward the figure. */
    private static final int[][] INTO = {{352, 96}, {327, 140}, {334, 186}, {363, 216}};
    /**
     * ROWS, INTO and NAMES are indexed in SuitLayer.SLOTS order. All four must stay the same
     * length as the loop bound of 4.
     */
    private static final String[] NAMES = {"helmet", "torso", "trousers", "boots"};
    private static final int RIGHT = 556;

    public static final Panel PANEL = build();

    private DressingPanel() {
    }

    private static Panel build() {
        Panel panel = Panel.of("dressing_table", Panel.Theme.OXYGEN).values(VALUES)
                .figure(CX, CY, 150, 0);
        for (int i = 0; i < 4; i++) {
            final EquipmentSlot slot = SuitLayer.SLOTS.get(i);
            // The flow's key 1 + i is the WORN value for this row, e.g. row 2 reads key 3.
            panel.slot(COLUMN, ROWS[i], Panel.Look.PLAIN, s -> SuitLayer.fits(slot, s), 1, -1, 0)
                    .flow(202, ROWS[i], INTO[i][0], INTO[i][1], 1 + i, Panel.Theme.OXYGEN)
                    .caption(32, ROWS[i] - 4, NAMES[i]);
        }
        return panel
                .ring(CX, CY, 100, 32, 148, OXYGEN, TANK, "oxygen", Panel.Theme.OXYGEN)
                .ring(CX, CY, 118, 32, 148, CHARGE, CELLS, "charge", Panel.Theme.ENERGY)
                .caption(RIGHT, 66, "suit")
                .noteWhen(STATE, BARE, RIGHT, 82, "bare")
                .alertLeftWhen(STATE, PARTLY, RIGHT, 82, "partly")
                .readoutLeftWhen(STATE, WHOLE, RIGHT, 80, "whole")
                .captionWhen(HAS_TORSO, 1, RIGHT, 112, "torso_caption")
                .readoutLeftWhen(HAS_TORSO, 1, RIGHT, 126, "oxygen_short", OXYGEN_SHARE)
                .readoutLeftWhen(HAS_TORSO, 1, RIGHT + 100, 126, "charge_short", CHARGE_SHARE)
                .captionWhen(HAS_TORSO, 0, RIGHT, 112, "no_torso")
                .button(0, RIGHT, 176, 210, "wear_all", CAN_WEAR)
                .button(1, RIGHT, 210, 210, "take_all", CAN_TAKE)
                .caption(RIGHT, 252, "armor_over");
    }
}

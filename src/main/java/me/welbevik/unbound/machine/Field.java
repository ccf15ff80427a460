package me.welbevik.unbound.machine;

import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

/**
 * A spherical field centred on its owner's block.  Its radius can be stepped
 * between a fixed floor and a ceiling that grows with the owner's mark, and
 * the field can be shown or hidden.  The button handling, the readings and
 * the saved state are shared here.
 */
public final class Field {

    //  the control cells that reach the field (owner space)
    public static final int SMALLER = 0;
    public static final int LARGER  = 1;
    public static final int SHOW    = 2;
    public static final int LEAST   = 2;

    /** The number of readings {@link #value(int)} supplies. */
    public static final int VALUES = 6;

    private final DeviceBlockEntity owner;
    private final int reach;

    private int radius = 4;
    private boolean shown;

    public Field(DeviceBlockEntity owner, int reach) {
        this.owner = owner;
        this.reach = reach;
    }

    /** Widest projectable radius at the owner's current mark. */
    public int widest() {
        // Creative takes the MK4 step rather than its number 5. Example: reach 8 with owner reach
        // 1.0 gives round(8 × 1.5) = 12 at MK2, 8 at MK1 and 20 at MK4.
        int n = owner.mark() == Mark.CREATIVE ? 4 : owner.mark().number(); //  creative projects like MK4
        return Math.round(reach * (0.5f + 0.5f * n) * owner.reach());
    }

    /** The radius in force, clamped between 2 and the mark's own ceiling. */
    public int radius() {
        // The stored radius can sit above a lowered ceiling and is bounded only here. The inner
        // max keeps min at or below max, since Math.clamp throws otherwise.
        return Math.clamp(radius, 2, Math.max(2, widest()));
    }

    public boolean shown() { return shown; }

    public Vec3 center() {
        return Vec3.atCenterOf(owner.getBlockPos());
    }

    /** The field's volume. */
    public double volume() {
        double r = radius();
        return 4.0 / 3.0 * Math.PI * r * r * r;
    }

    /** True when {@code at} lies inside the field. */
    public boolean covers(Vec3 at) {
        double r = radius();
        return at.distanceToSqr(center()) <= r * r;
    }

    /** Apply operator button {@code which}; false = not a field button. */
    public boolean pressed(int which) {
        switch (which) {
            // Steps start from the radius in force, so a stale stored value never makes a press
            // jump.
            case SMALLER -> radius = Math.max(2, radius() - 1);
            case LARGER  -> radius = Math.min(widest(), radius() + 1);
            case SHOW    -> shown = !shown;
            default -> { return false; }
        }
        return true;
    }

    /** The reading for owner-space cell {@code which}. */
    public int value(int which) {
        return switch (which) {
            case SMALLER -> radius();
            case LARGER  -> widest();
            case SHOW    -> shown ? 1 : 0;
            case SHOW + 1 -> shown ? 0 : 1;
            // Cells 4 and 5 read 1 while SMALLER and LARGER can still change the radius.
            case SHOW + 2 -> radius() > 2 ? 1 : 0;
            case SHOW + 3 -> radius() < widest() ? 1 : 0;
            default -> 0;
        };
    }

    public void save(ValueOutput out) {
        // Saves the raw stored radius, so a value above the current ceiling survives a reload.
        out.putInt("radius", radius);
        out.putBoolean("shown", shown);
    }

    public void load(ValueInput in) {
        radius = in.getIntOr("radius", 4);
        shown = in.getBooleanOr("shown", false);
    }

    /** The owner side of the field: the field itself and its colour. */
    public interface Host {
        Field field();

        /** The colour the field is drawn in. */
        int fieldColor();
    }
}

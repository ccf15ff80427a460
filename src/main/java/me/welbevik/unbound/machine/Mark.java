package me.welbevik.unbound.machine;

import java.util.List;
import java.util.Locale;

/**
 * A device's generation: the same function at escalating power.  CREATIVE
 * stands outside the crafted MK1–MK4 line.
 */
public enum Mark {
    /**
     * Arguments are power, then slots. Power doubles from MK1 to MK4: 1, 2, 4, 8.
     */
    MK1(1, 1),
    MK2(2, 2),
    MK3(4, 3),
    MK4(8, 4),
    /** The creative case: power 64, four slots. */
    CREATIVE(64, 4);

    /** The marks that can be crafted. */
    public static final List<Mark> CRAFTED = List.of(MK1, MK2, MK3, MK4);

    /** Every mark, creative included. */
    public static final List<Mark> ALL = List.of(values());

    private final int power;
    private final int slots;

    Mark(int power, int slots) {
        this.power = power;
        this.slots = slots;
    }

    /** The power step of this mark. */
    public int power() {
        return power;
    }

    public int slots() {
        return slots;
    }

    /** The 1-based number of this mark; CREATIVE is 5. */
    public int number() {
        // Follows declaration order, so reordering or inserting constants renumbers marks and
        // changes byNumber.
        return ordinal() + 1;
    }

    /** The mark with the given 1-based number; anything out of range gives MK1. */
    public static Mark byNumber(int n) {
        // byNumber(5) gives CREATIVE; 0, negatives and 6 upward give MK1.
        return n >= 1 && n <= values().length ? values()[n - 1] : MK1;
    }

    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }
}

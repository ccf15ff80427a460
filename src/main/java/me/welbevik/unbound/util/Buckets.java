package me.welbevik.unbound.util;

import net.minecraft.network.chat.Component;

/** Fuel volume in millibuckets, shown as buckets rounded to one decimal place. */
public final class Buckets {
    /**
     * Translation keys are built by appending a form name ("one", "few", "many", "part", "number")
     * to this prefix.
     */
    private static final String KEY = "space.unbound.far.buckets.";

    private Buckets() {}

    /** Quantity with the matching plural form ("one", "few", "many"), or the "part" form for fractional amounts. */
    public static Component of(float millibuckets) {
        int tenths = tenths(millibuckets);
        int whole = tenths / 10;
        // Fractional amounts skip plural selection and pass the whole part and the tenth
        // separately, so 1.3 buckets gives (1, 3).
        if (tenths % 10 != 0) return Component.translatable(KEY + "part", whole, tenths % 10);
        // 21 takes "one" and 11 takes "many"; 23 takes "few" and 13 takes "many"; 0 takes "many".
        int mod10 = whole % 10, mod100 = whole % 100;
        String form = mod10 == 1 && mod100 != 11 ? "one"
                : mod10 >= 2 && mod10 <= 4 && (mod100 < 12 || mod100 > 14) ? "few" : "many";
        return Component.translatable(KEY + form, whole);
    }

    /** Bare number only, without a unit. */
    public static Component number(float millibuckets) {
        int tenths = tenths(millibuckets);
        return tenths % 10 != 0
                ? Component.translatable(KEY + "number", tenths / 10, tenths % 10)
                : Component.literal(Integer.toString(tenths / 10));
    }

    private static int tenths(float millibuckets) {
        // Rounds to the nearest tenth of a bucket, so 1250 mb gives 13 tenths. Negative input
        // gives 0.
        return Math.max(0, Math.round(millibuckets / 100f));
    }
}

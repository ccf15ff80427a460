package me.welbevik.unbound.client.space.far;

import java.util.HashMap;
import java.util.Map;

import me.welbevik.unbound.network.FarCuePayload;

import net.minecraft.util.Util;

import org.jspecify.annotations.Nullable;

/** Holds the synced far-travel state on the client and forwards the remaining cues. */
public final class FarClient {
    /**
     * Clock time in ms when cooling ends.
     */
    private static long readyAt;
    private static String arrived = "";
    /**
     * -1 until the first arrival; sinceArrival then returns -1.
     */
    private static long arrivedAt = -1;
    private static boolean first;
    private static float reward;
    /**
     * Place key to [first, second]; emptied on every arrival.
     */
    private static final Map<String, float[]> PLACE = new HashMap<>();

    private FarClient() {
    }

    public static void receive(FarCuePayload payload) {
        long now = Util.getMillis();
        switch (payload.kind()) {
            // Kinds 0 and 1 are arrivals; 1 marks a first visit.
            case 0, 1 -> {
                arrived = payload.target();
                arrivedAt = now;
                first = payload.kind() == 1;
                reward = payload.second();
                // readings from the previous place are dropped
                PLACE.clear();
            }
            // The first value is seconds from now.
            case 2 -> readyAt = now + (long) (payload.first() * 1000F);
            // A place reading replaces any earlier pair for that key.
            case 5 -> PLACE.put(payload.target(),
                    new float[] {payload.first(), payload.second()});
            default -> FarCourse.receive(payload);
        }
    }

    public static int cooling() {
        // Rounds up to whole seconds: 1500 ms left gives 2, and past readyAt gives 0.
        return (int) Math.max(0, (readyAt - Util.getMillis() + 999) / 1000);
    }

    public static String arrived() {
        return arrived;
    }

    public static float sinceArrival() {
        return arrivedAt < 0 ? -1 : (Util.getMillis() - arrivedAt) / 1000F;
    }

    public static boolean firstVisit() {
        return first;
    }

    public static float reward() {
        return reward;
    }

    /** The synced pair for a place key, or null when none has been received. */
    public static float @Nullable [] placeAll(String key) {
        return PLACE.get(key);
    }

    /** The first value for a place key, or 0 when none. */
    public static float place(String key) {
        float[] pair = PLACE.get(key);
        return pair == null ? 0 : pair[0];
    }

    /** The second value for a place key, or 0 when none. */
    public static float place2(String key) {
        float[] pair = PLACE.get(key);
        return pair == null ? 0 : pair[1];
    }
}

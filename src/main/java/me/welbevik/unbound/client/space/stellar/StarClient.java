package me.welbevik.unbound.client.space.stellar;

import me.welbevik.unbound.network.StarCuePayload;

import net.minecraft.util.Util;

/**
 * Client-side store for the server's star cues: the jump cooldown, wind exposure,
 * arrivals, departures and the beacon.
 */
public final class StarClient {

    private static long readyAt;
    private static float exposure;

    private static String arrivedPlace = "";
    private static long arrivedAt = -1L;
    private static boolean arrivedFirst;
    private static float arrivedYears;
    private static float arrivedReward;

    private static int departedShip = -1;
    private static String departedPlace = "";
    private static float departedYears;

    private StarClient() {
    }

    public static void receive(StarCuePayload cue) {
        // The time is read once, so every field set by one cue shares the same moment.
        long now = Util.getMillis();
        // Kind codes are 0 departure, 1 arrival, 3 first arrival, 2 cooldown with exposure, and 5
        // beacon; any other kind goes to DeepClient.
        switch (cue.kind()) {
            // departure
            case 0 -> {
                departedShip = (int) cue.first();
                departedPlace = cue.place();
                departedYears = cue.second();
                // A departure never shortens a pending cooldown; a cooldown already in the past is
                // only moved up to now.
                readyAt = Math.max(readyAt, now);
            }
            // arrival; 3 marks a first arrival
            case 1, 3 -> {
                arrivedPlace = cue.place();
                arrivedAt = now;
                arrivedFirst = cue.kind() == 3;
                arrivedYears = cue.first();
                arrivedReward = cue.second();
                // An arrival clears exposure until the next cooldown cue.
                exposure = 0.0f;
            }
            // cooldown in ticks, plus exposure
            case 2 -> {
                // Converts ticks to milliseconds at 50 each, so 40 ticks set the cooldown 2000 ms
                // ahead.
                readyAt = now + (long) (cue.first() * 50.0f);
                exposure = cue.second();
            }
            // beacon
            case 5 -> StarJump.beacon((int) cue.first());
            default -> DeepClient.receive(cue);
        }
    }

    /** Whole seconds left on the jump cooldown, rounded up. */
    public static int cooling() {
        // Adding 999 rounds up: 1500 ms left gives 2 and 1 ms gives 1, while a passed cooldown
        // gives 0.
        return (int) Math.max(0L, (readyAt - Util.getMillis() + 999L) / 1000L);
    }

    /** Magnitude of the last received exposure. */
    public static float exposure() {
        return Math.abs(exposure);
    }

    /** Whether the last received exposure is positive. */
    public static boolean inWind() {
        // The sign carries the in-wind state, and exposure() gives the size apart from it.
        return exposure > 0.0F;
    }

    public static String arrivedPlace() {
        return arrivedPlace;
    }

    /** Seconds since the latest arrival, or -1 before the first one. */
    public static float sinceArrival() {
        return arrivedAt < 0L ? -1.0f : (Util.getMillis() - arrivedAt) / 1000.0f;
    }

    /** The {@link Util#getMillis()} of the latest arrival ({@code -1} before the first one). */
    public static long arrivedAt() {
        return arrivedAt;
    }

    public static boolean arrivedFirst() {
        return arrivedFirst;
    }

    public static float arrivedYears() {
        return arrivedYears;
    }

    public static float arrivedReward() {
        return arrivedReward;
    }

    /** Id of the last departing ship, or -1 before any departure. */
    public static int departedShip() {
        return departedShip;
    }

    public static String departedPlace() {
        return departedPlace;
    }

    public static float departedYears() {
        return departedYears;
    }
}

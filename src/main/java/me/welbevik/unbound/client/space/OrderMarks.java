package me.welbevik.unbound.client.space;

import java.util.List;

import me.welbevik.unbound.network.StationOrderMarksPayload;

/**
 * Client-side copy of the last station order marks and orders sent by the server.
 */
public final class OrderMarks {
    /** Replaced as whole immutable lists on each payload. */
    private static volatile List<StationOrderMarksPayload.Mark> marks = List.of();

    private static volatile List<StationOrderMarksPayload.Order> orders = List.of();

    private OrderMarks() {
    }

    /**
     * List.copyOf rejects null elements. The two fields are written one after the other, so a
     * reader on another thread may briefly see new marks with the old orders.
     */
    public static void receive(StationOrderMarksPayload payload) {
        marks = List.copyOf(payload.marks());
        orders = List.copyOf(payload.orders());
    }

    public static List<StationOrderMarksPayload.Order> orders() {
        return orders;
    }

    public static List<StationOrderMarksPayload.Mark> all() {
        return marks;
    }

    /** Drops both lists. */
    public static void clear() {
        marks = List.of();
        orders = List.of();
    }
}

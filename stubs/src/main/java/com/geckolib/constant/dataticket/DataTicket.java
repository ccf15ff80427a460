// Stand-in for GeckoLib's com.geckolib.constant.dataticket.DataTicket: a named, typed key for render-state data.
package com.geckolib.constant.dataticket;

/**
 * Tickets compare by identity here; GeckoLib compares them by id.
 */
public final class DataTicket<D> {
    private final String id;
    private final Class<? extends D> objectType;

    private DataTicket(String id, Class<? extends D> objectType) {
        this.id = id;
        this.objectType = objectType;
    }

    public static <D> DataTicket<D> create(String id, Class<? extends D> objectType) {
        return new DataTicket<>(id, objectType);
    }

    @Override
    public String toString() {
        return "DataTicket[" + id + "]";
    }
}

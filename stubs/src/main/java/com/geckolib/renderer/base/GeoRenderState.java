// Stand-in for GeckoLib's com.geckolib.renderer.base.GeoRenderState: render-state data stored under typed tickets.
package com.geckolib.renderer.base;

import com.geckolib.constant.dataticket.DataTicket;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.jspecify.annotations.Nullable;

// Render states from the host carry this interface too, so the data lives beside each state object here.
public interface GeoRenderState {
    default Map<DataTicket<?>, Object> getDataMap() {
        return GeoRenderStateData.of(this);
    }

    default <D> void addGeckolibData(DataTicket<D> ticket, @Nullable D data) {
        getDataMap().put(ticket, data);
    }

    @SuppressWarnings("unchecked")
    default <D> @Nullable D getGeckolibData(DataTicket<D> ticket) {
        return (D) getDataMap().get(ticket);
    }

    @SuppressWarnings("unchecked")
    default <D> D getOrDefaultGeckolibData(DataTicket<D> ticket, D defaultValue) {
        Map<DataTicket<?>, Object> data = getDataMap();
        return data.containsKey(ticket) ? (D) data.get(ticket) : defaultValue;
    }
}

final class GeoRenderStateData {
    private static final Map<GeoRenderState, Map<DataTicket<?>, Object>> DATA = Collections.synchronizedMap(new WeakHashMap<>());

    static Map<DataTicket<?>, Object> of(GeoRenderState state) {
        return DATA.computeIfAbsent(state, key -> Collections.synchronizedMap(new HashMap<>()));
    }
}

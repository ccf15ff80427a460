// Stand-in for REI's me.shedaniel.rei.api.client.registry.screen.ExclusionZones: keeps the exclusion-zone providers by screen class.
package me.shedaniel.rei.api.client.registry.screen;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ExclusionZones {
    private final Map<Class<?>, List<ExclusionZonesProvider<?>>> providers = new LinkedHashMap<>();

    public <T> void register(Class<T> screenClass, ExclusionZonesProvider<T> provider) {
        providers.computeIfAbsent(screenClass, type -> new ArrayList<>()).add(provider);
    }
}

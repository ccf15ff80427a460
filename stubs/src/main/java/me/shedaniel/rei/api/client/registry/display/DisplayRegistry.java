// Stand-in for REI's me.shedaniel.rei.api.client.registry.display.DisplayRegistry: keeps the displays added, by category.
package me.shedaniel.rei.api.client.registry.display;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import me.shedaniel.rei.api.common.category.CategoryIdentifier;
import me.shedaniel.rei.api.common.display.Display;

public class DisplayRegistry {
    private static final DisplayRegistry INSTANCE = new DisplayRegistry();
    private final Map<CategoryIdentifier<?>, List<Display>> displays = new LinkedHashMap<>();

    public static DisplayRegistry getInstance() {
        return INSTANCE;
    }

    public void add(Display display) {
        displays.computeIfAbsent(display.getCategoryIdentifier(), id -> new ArrayList<>()).add(display);
    }

    @SuppressWarnings("unchecked")
    public <D extends Display> List<D> get(CategoryIdentifier<D> category) {
        return (List<D>) displays.getOrDefault(category, List.of());
    }
}

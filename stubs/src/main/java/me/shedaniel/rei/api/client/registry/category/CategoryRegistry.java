// Stand-in for REI's me.shedaniel.rei.api.client.registry.category.CategoryRegistry: keeps categories, their workstations and plus-button areas.
package me.shedaniel.rei.api.client.registry.category;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import me.shedaniel.math.Rectangle;
import me.shedaniel.rei.api.client.registry.display.DisplayCategory;
import me.shedaniel.rei.api.common.category.CategoryIdentifier;
import me.shedaniel.rei.api.common.entry.EntryStack;

import org.jspecify.annotations.Nullable;

public class CategoryRegistry {
    @FunctionalInterface
    public interface ButtonArea {
        @Nullable Rectangle get(Rectangle bounds);
    }

    private final List<DisplayCategory<?>> categories = new ArrayList<>();
    private final Map<CategoryIdentifier<?>, List<EntryStack<?>>> workstations = new LinkedHashMap<>();
    private final Map<CategoryIdentifier<?>, ButtonArea> plusButtonAreas = new LinkedHashMap<>();

    public void add(DisplayCategory<?> category) {
        categories.add(category);
    }

    public void addWorkstations(CategoryIdentifier<?> category, EntryStack<?>... stations) {
        workstations.computeIfAbsent(category, id -> new ArrayList<>()).addAll(List.of(stations));
    }

    public void setPlusButtonArea(CategoryIdentifier<?> category, ButtonArea area) {
        plusButtonAreas.put(category, area);
    }
}

// Stand-in for REI's me.shedaniel.rei.api.client.registry.screen.ScreenRegistry: keeps the screen deciders, drag visitors and focused-stack providers.
package me.shedaniel.rei.api.client.registry.screen;

import java.util.ArrayList;
import java.util.List;

import me.shedaniel.rei.api.client.gui.drag.DraggableStackVisitor;

/**
 * Stores each registered provider in a list nothing reads, unlike REI, which consults them for its
 * overlay.
 */
public class ScreenRegistry {
    private final List<DisplayBoundsProvider<?>> deciders = new ArrayList<>();
    private final List<DraggableStackVisitor<?>> draggableStackVisitors = new ArrayList<>();
    private final List<FocusedStackProvider> focusedStackProviders = new ArrayList<>();

    public void registerDecider(DisplayBoundsProvider<?> decider) {
        deciders.add(decider);
    }

    public void registerDraggableStackVisitor(DraggableStackVisitor<?> visitor) {
        draggableStackVisitors.add(visitor);
    }

    public void registerFocusedStack(FocusedStackProvider provider) {
        focusedStackProviders.add(provider);
    }
}

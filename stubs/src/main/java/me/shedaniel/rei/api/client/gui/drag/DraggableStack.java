// Stand-in for REI's me.shedaniel.rei.api.client.gui.drag.DraggableStack: the entry being dragged.
package me.shedaniel.rei.api.client.gui.drag;

import me.shedaniel.rei.api.common.entry.EntryStack;

@FunctionalInterface
public interface DraggableStack {
    EntryStack<?> getStack();
}

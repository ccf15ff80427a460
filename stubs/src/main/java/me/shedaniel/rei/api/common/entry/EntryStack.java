// Stand-in for REI's me.shedaniel.rei.api.common.entry.EntryStack: one entry (an item stack) with its extra tooltip lines.
package me.shedaniel.rei.api.common.entry;

import java.util.ArrayList;
import java.util.List;

import me.shedaniel.rei.api.client.gui.Renderer;

import net.minecraft.network.chat.Component;

public class EntryStack<T> implements Renderer {
    private final T value;
    private final List<Component> tooltip = new ArrayList<>();

    public EntryStack(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }

    public EntryStack<T> tooltip(Component... lines) {
        tooltip.addAll(List.of(lines));
        return this;
    }
}

// Stand-in for REI's me.shedaniel.rei.api.common.entry.EntryIngredient: the stacks that can fill one recipe slot.
package me.shedaniel.rei.api.common.entry;

import java.util.AbstractList;
import java.util.List;

/**
 * REI's EntryIngredient is an interface, but here it is a final immutable list.
 */
public final class EntryIngredient extends AbstractList<EntryStack<?>> {
    private final List<EntryStack<?>> stacks;

    private EntryIngredient(List<EntryStack<?>> stacks) {
        this.stacks = List.copyOf(stacks);
    }

    public static EntryIngredient of(List<? extends EntryStack<?>> stacks) {
        return new EntryIngredient(List.copyOf(stacks));
    }

    @Override
    public EntryStack<?> get(int index) {
        return stacks.get(index);
    }

    @Override
    public int size() {
        return stacks.size();
    }
}

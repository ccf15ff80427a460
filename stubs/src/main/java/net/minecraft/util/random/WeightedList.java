// Stand-in for Minecraft's net.minecraft.util.random.WeightedList: a list of values with weights.
package net.minecraft.util.random;

import java.util.List;

public final class WeightedList<E> {
    private final List<Weighted<E>> items;

    private WeightedList(List<Weighted<E>> items) {
        this.items = List.copyOf(items);
    }

    public static <E> WeightedList<E> of() {
        return new WeightedList<>(List.of());
    }

    public List<Weighted<E>> unwrap() {
        return items;
    }
}

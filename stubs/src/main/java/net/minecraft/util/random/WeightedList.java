// Stand-in for Minecraft's net.minecraft.util.random.WeightedList: a list of values with weights.
package net.minecraft.util.random;

import java.util.List;
import java.util.Optional;
import net.minecraft.util.RandomSource;

public final class WeightedList<E> {
    private final List<Weighted<E>> items;

    private WeightedList(List<Weighted<E>> items) {
        this.items = List.copyOf(items);
    }

    public static <E> WeightedList<E> of() {
        return new WeightedList<>(List.of());
    }

    public static <E> WeightedList<E> of(List<Weighted<E>> items) {
        return new WeightedList<>(items);
    }

    public List<Weighted<E>> unwrap() {
        return items;
    }

    /** One value, each as likely as its share of the total weight; empty when nothing weighs. */
    public Optional<E> getRandom(RandomSource random) {
        int total = items.stream().mapToInt(Weighted::weight).sum();
        if (total <= 0) return Optional.empty();
        int roll = random.nextInt(total);
        for (Weighted<E> item : items) {
            roll -= item.weight();
            if (roll < 0) return Optional.of(item.value());
        }
        return Optional.empty();
    }
}

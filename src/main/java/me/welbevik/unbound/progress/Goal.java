package me.welbevik.unbound.progress;

import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * These goals are plain data here. Only Known.matches and byItem read them.
 */
public sealed interface Goal {
    /** Met without any condition. */
    Goal GRANTED = new Granted();

    record Granted() implements Goal {}

    /** Met when a stack passes the test. */
    record Holding(Predicate<ItemStack> test) implements Goal {}

    /** Keys the player has reached — exact, ending {@code *} to match by prefix, or ending {@code /}
     *  to match everything under that path. */
    record Known(List<String> keys) implements Goal {
        public boolean matches(String key) {
            for (String k : keys) {
                // "tablet_*" matches "tablet_3". "site/" matches "site/x/1,2,3" but not "site".
                // Any other key must be equal.
                boolean hit = k.endsWith("*") ? key.startsWith(k.substring(0, k.length() - 1))
                    : k.endsWith("/") ? key.startsWith(k) // everything under this path
                    : key.equals(k);                      // an exact key
                if (hit) return true;
            }
            return false;
        }
    }

    /** Any one of these. */
    record Either(List<Goal> goals) implements Goal {}

    /** Wraps a goal that is met only while the holder is alone. */
    record Alone(Goal goal) implements Goal {}

    /** Met when the player passes an addon's own test. */
    record Custom(Predicate<ServerPlayer> test) implements Goal {}

    static Goal holding(Supplier<? extends Item> item) {
        // The supplier is read on each test, so the item need not exist when the goal is built.
        return new Holding(s -> s.is(item.get()));
    }

    /** Holding any of several items, read lazily. An empty stack matches none. */
    static Goal holdingAny(Supplier<? extends List<? extends Item>> items) {
        // The list is fetched again on every test.
        return new Holding(s -> !s.isEmpty() && items.get().contains(s.getItem()));
    }

    static Goal known(String... keys) {
        return new Known(List.of(keys));
    }

    static Goal either(Goal... goals) {
        return new Either(List.of(goals));
    }

    static Goal alone(Goal goal) {
        return new Alone(goal);
    }

    /** True when some branch of this goal asks for a held item. */
    default boolean byItem() {
        // Alone, Known and Granted report false. A held-item goal inside Alone is not looked into.
        return switch (this) {
            case Holding ignored -> true;
            case Either either -> either.goals().stream().anyMatch(Goal::byItem);
            default -> false;
        };
    }
}

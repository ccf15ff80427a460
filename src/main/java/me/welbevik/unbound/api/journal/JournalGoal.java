/*
 * Builds goals for journal nodes by wrapping internal Goal variants. These cover being granted,
 * holding an item, knowing keys, a custom player test, and combinations of goals. The wrapped goal
 * is package-visible so Journal.addNode can pass it on, while addons see only these factories.
 */
package me.welbevik.unbound.api.journal;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.Supplier;

import me.welbevik.unbound.progress.Goal;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/**
 * Цель узла Журнала.
 */
public final class JournalGoal {
    final Goal goal;
    private JournalGoal(Goal goal) { this.goal = goal; }

    /** Узел открывается выдачей. */
    public static JournalGoal granted() { return new JournalGoal(Goal.GRANTED); }

    /** Игрок держит этот предмет. */
    public static JournalGoal item(Supplier<? extends ItemLike> item) {
        Objects.requireNonNull(item, "item");
        // item.get() runs on every stack test rather than at build time, so the supplier is
        // resolved lazily.
        return new JournalGoal(new Goal.Holding(stack -> stack.is(item.get().asItem())));
    }

    /** Игрок держит предмет с этим id; пустой стек не подходит. */
    public static JournalGoal item(Identifier item) {
        Objects.requireNonNull(item, "item");
        // Matching compares registry keys, so an id that is not registered simply never matches
        // and is not rejected here.
        return new JournalGoal(new Goal.Holding(stack ->
                !stack.isEmpty() && BuiltInRegistries.ITEM.getKey(stack.getItem()).equals(item)));
    }

    /** Игрок держит предмет, подходящий под предикат. */
    public static JournalGoal items(Predicate<ItemStack> test) {
        return new JournalGoal(new Goal.Holding(Objects.requireNonNull(test, "test")));
    }

    /** Цель по ключам; нужен хотя бы один ключ. */
    public static JournalGoal key(String... keys) {
        if (keys.length == 0) throw new IllegalArgumentException("At least one key");
        // List.of throws on any null key, and a null array already fails at keys.length.
        return new JournalGoal(new Goal.Known(List.of(keys)));
    }

    /** Своя проверка игрока. */
    public static JournalGoal custom(Predicate<ServerPlayer> test) {
        return new JournalGoal(new Goal.Custom(Objects.requireNonNull(test, "test")));
    }

    public static JournalGoal either(JournalGoal... goals) {
        // Unlike key, this accepts zero goals, and a null element fails at goal.goal with
        // NullPointerException.
        return new JournalGoal(new Goal.Either(
                Arrays.stream(goals).map(goal -> goal.goal).toList()));
    }

    public static JournalGoal alone(JournalGoal goal) {
        // A null argument fails here at goal.goal with NullPointerException.
        return new JournalGoal(new Goal.Alone(goal.goal));
    }
}

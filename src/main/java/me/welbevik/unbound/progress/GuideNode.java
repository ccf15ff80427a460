package me.welbevik.unbound.progress;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.world.item.Item;

import org.jspecify.annotations.Nullable;

/**
 * One waypoint in the guide. It becomes available once every parent is reached.
 */
public record GuideNode(
    String id,
    Tab tab,
    Guide.Chapter chapter,
    List<String> parents,
    boolean hidden,
    String icon,
    @Nullable Supplier<? extends Item> item,
    Goal goal
) {
    public enum Tab { PATH, BODIES, CONSTELLATIONS }

    public enum State { HIDDEN, LOCKED, AVAILABLE, DONE }

    /**
     * Checked first, so a reached node stays DONE whatever its parents are.
     */
    public State state(Progress unlocked) {
        if (unlocked.has(id)) return State.DONE;
        // A node with no parents is AVAILABLE at once, since allMatch over an empty list is true.
        if (parents.stream().allMatch(unlocked::has)) return State.AVAILABLE;
        /* A tablet node whose key is already known counts as done even while its parents are not
         * reached. */
        if (id.startsWith("tablet_") && goal instanceof Goal.Known known
                && unlocked.all().stream().anyMatch(known::matches)) return State.DONE;
        return hidden ? State.HIDDEN : State.LOCKED;
    }
}

package me.welbevik.unbound.progress;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.world.item.Item;

import org.jspecify.annotations.Nullable;

/**
 * Guide entries added in code by other mods. An entry added before the guide is ready is kept and merged once
 * {@link #ready} is called; later entries are merged straight away.
 */
@SuppressWarnings("unused") // public API
public final class GuideAddons {

    private static final List<Pending> PENDING = new ArrayList<>();
    private static boolean ready;

    private GuideAddons() {
    }

    /** Adds a guide entry from another mod, or keeps it until the guide is ready. */
    public static synchronized void add(String id, Guide.@Nullable Chapter chapter, List<String> parents,
                                        boolean hidden, @Nullable Supplier<? extends Item> item, Goal goal) {
        // Parents are copied, so later changes to the caller's list do not reach the kept entry.
        var pending = new Pending(id, chapter, List.copyOf(parents), hidden, item, goal);
        if (ready) {
            pending.merge();
        } else {
            PENDING.add(pending);
        }
    }

    /** Puts the kept addons in. */
    static synchronized void ready() {
        // Set before the loop, so an add made while merging goes straight to the guide and does
        // not grow the list being looped over.
        ready = true;
        for (var pending : PENDING) {
            pending.merge();
        }
        // Cleared so a second call cannot merge the same entries twice.
        PENDING.clear();
    }

    private record Pending(String id, Guide.@Nullable Chapter chapter, List<String> parents, boolean hidden,
                           @Nullable Supplier<? extends Item> item, Goal goal) {
        void merge() {
            Guide.addAddon(this.id, this.chapter, this.parents, this.hidden, this.item, this.goal);
        }
    }
}

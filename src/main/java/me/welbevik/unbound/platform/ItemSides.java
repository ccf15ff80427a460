package me.welbevik.unbound.platform;

import me.welbevik.unbound.menu.Panel;
import me.welbevik.unbound.menu.PanelHost;

import net.minecraft.core.Direction;
import net.minecraft.world.Container;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Face and slot rules for moving items in and out of containers. Without a given side, a slot
 * accepts an item if any face that exposes the slot accepts it.
 */
public final class ItemSides {
    /** The faces tried when no side is given. */
    private static final Direction[] FACES = Direction.values();

    private ItemSides() {}

    /**
     * With no side, the slot must be exposed by some face that also allows the take. A slot no
     * face lists is refused.
     */
    public static boolean canTake(WorldlyContainer container, int slot, ItemStack stack,
            @Nullable Direction side) {
        if (side != null) return container.canTakeItemThroughFace(slot, stack, side);
        for (Direction f : FACES)
            if (contains(container.getSlotsForFace(f), slot)
                    && container.canTakeItemThroughFace(slot, stack, f)) return true;
        return false;
    }

    /**
     * Same rule as canTake: with no side, any face that lists the slot and allows the placement is
     * enough.
     */
    public static boolean canPlace(WorldlyContainer container, int slot, ItemStack stack,
            @Nullable Direction side) {
        if (side != null) return container.canPlaceItemThroughFace(slot, stack, side);
        for (Direction f : FACES)
            if (contains(container.getSlotsForFace(f), slot)
                    && container.canPlaceItemThroughFace(slot, stack, f)) return true;
        return false;
    }

    /** The fill set on this slot — unlimited for anything that does not keep one. */
    public static int limit(Container container, int slot) {
        // Uses the first spot with this index. A PanelHost with no spot for the slot counts as
        // unlimited.
        if (container instanceof PanelHost host)
            for (Panel.Spot spot : host.panel().spots())
                if (spot.index() == slot) return spot.limit();
        return Integer.MAX_VALUE;
    }

    private static boolean contains(int[] slots, int slot) {
        for (int s : slots) if (s == slot) return true;
        return false;
    }
}

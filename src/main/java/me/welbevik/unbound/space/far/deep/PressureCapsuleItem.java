/*
 * Makes a nine-cell, bundle-like carrier that keeps its stacks in the item's container data
 * component and only accepts items that PressureBound.bound allows. Each click handler reads the
 * cells into a fresh list with cells, changes that list, writes it back with store, plays a bundle
 * sound and notifies the open menu through changed. A primary click inserts from the clicked slot
 * or the cursor, sizing the transfer first with a simulated insert. A secondary click on an empty
 * target pops the highest-index filled cell. The tooltip reports how many cells are filled.
 */
package me.welbevik.unbound.space.far.deep;

import java.util.function.Consumer;

import me.welbevik.unbound.item.DescribedItem;

import net.minecraft.ChatFormatting;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.SlotAccess;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickAction;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.component.TooltipDisplay;

public class PressureCapsuleItem extends DescribedItem {
    public static final int CELLS = 9;

    public PressureCapsuleItem(Item.Properties props) {
        // Every capsule starts with an empty container, so reads always find a component to copy
        // from.
        super(props.component(DataComponents.CONTAINER, ItemContainerContents.EMPTY));
    }

    /**
     * Returns a detached copy sized to CELLS, so edits to the list have no effect until store
     * writes it back.
     */
    static NonNullList<ItemStack> cells(ItemStack stack) {
        NonNullList<ItemStack> list = NonNullList.withSize(CELLS, ItemStack.EMPTY);
        stack.getOrDefault(DataComponents.CONTAINER, ItemContainerContents.EMPTY).copyInto(list);
        return list;
    }

    private static void store(ItemStack stack, NonNullList<ItemStack> list) {
        stack.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(list));
    }

    /**
     * Tops up matching stacks first and then fills empty cells, capping each cell at the max stack
     * size, and returns how many items would be or were taken. It never shrinks inserted, so
     * callers must do that. Example: inserting 40 when cell 0 holds 50 of the same item (max 64)
     * moves 14 into cell 0 and puts 26 into the first empty cell, returning 40. Unbound items
     * return 0.
     */
    static int insert(NonNullList<ItemStack> list, ItemStack inserted, boolean simulate) {
        if (!PressureBound.bound(inserted)) return 0;
        int remaining = inserted.getCount();
        for (int i = 0; i < CELLS && remaining > 0; i++) {
            ItemStack slot = list.get(i);
            if (!slot.isEmpty() && ItemStack.isSameItemSameComponents(slot, inserted)) {
                int moved = Math.min(remaining, slot.getMaxStackSize() - slot.getCount());
                if (moved > 0) {
                    if (!simulate) slot.grow(moved);
                    remaining -= moved;
                }
            }
        }
        for (int i = 0; i < CELLS && remaining > 0; i++) {
            if (list.get(i).isEmpty()) {
                int moved = Math.min(remaining, inserted.getMaxStackSize());
                if (!simulate) list.set(i, inserted.copyWithCount(moved));
                remaining -= moved;
            }
        }
        return inserted.getCount() - remaining;
    }

    /**
     * Scans from the top index down, so the most recently filled high cell comes out first and the
     * whole stack is removed.
     */
    private static ItemStack removeLast(NonNullList<ItemStack> list) {
        for (int i = CELLS - 1; i >= 0; i--) {
            if (!list.get(i).isEmpty()) {
                ItemStack stack = list.get(i);
                list.set(i, ItemStack.EMPTY);
                return stack;
            }
        }
        return ItemStack.EMPTY;
    }

    @Override
    public boolean overrideStackedOnOther(ItemStack holder, Slot slot, ClickAction click, Player player) {
        ItemStack clickedItem = slot.getItem();
        NonNullList<ItemStack> list = cells(holder);
        if (click == ClickAction.PRIMARY && !clickedItem.isEmpty()) {
            if (!PressureBound.bound(clickedItem)) return false;
            // The simulation gives the largest amount that fits, so safeTake never pulls more than
            // the cells can hold. The real insert uses the count safeTake actually returned, which
            // may be smaller.
            int moved = insert(list, clickedItem, true);
            if (moved > 0) {
                insert(list, slot.safeTake(moved, moved, player), false);
                store(holder, list);
                player.playSound(SoundEvents.BUNDLE_INSERT, 0.8F, 0.6F);
            } else {
                player.playSound(SoundEvents.BUNDLE_INSERT_FAIL, 1.0F, 0.8F);
            }
            // Runs on failure too, so the menu refreshes either way.
            changed(player);
            return true;
        }
        if (click == ClickAction.SECONDARY && clickedItem.isEmpty()) {
            ItemStack removed = removeLast(list);
            if (!removed.isEmpty()) {
                ItemStack leftover = slot.safeInsert(removed);
                // Whatever the slot refuses goes back into the cells, so no items are dropped.
                if (!leftover.isEmpty()) insert(list, leftover, false);
                store(holder, list);
                player.playSound(SoundEvents.BUNDLE_REMOVE_ONE, 0.8F, 0.6F);
                changed(player);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean overrideOtherStackedOnMe(ItemStack holder, ItemStack cursor, Slot slot, ClickAction click, Player player, SlotAccess access) {
        NonNullList<ItemStack> list = cells(holder);
        if (click == ClickAction.PRIMARY && !cursor.isEmpty() && PressureBound.bound(cursor)) {
            // A slot that refuses modification reports zero, which plays the fail sound instead of
            // moving items.
            int moved = slot.allowModification(player) ? insert(list, cursor, true) : 0;
            if (moved > 0) {
                // Inserts a copy of the moved amount and then shrinks the cursor by the same
                // count, so the total number of items is kept.
                insert(list, cursor.copyWithCount(moved), false);
                cursor.shrink(moved);
                store(holder, list);
                player.playSound(SoundEvents.BUNDLE_INSERT, 0.8F, 0.6F);
            } else {
                player.playSound(SoundEvents.BUNDLE_INSERT_FAIL, 1.0F, 0.8F);
            }
            changed(player);
            return true;
        }
        // Runs only with an empty cursor, so setting the removed stack through access never
        // overwrites held items.
        if (click == ClickAction.SECONDARY && cursor.isEmpty() && slot.allowModification(player)) {
            ItemStack removed = removeLast(list);
            if (!removed.isEmpty()) {
                access.set(removed);
                store(holder, list);
                player.playSound(SoundEvents.BUNDLE_REMOVE_ONE, 0.8F, 0.6F);
                changed(player);
            }
            return true;
        }
        return false;
    }

    private static void changed(Player player) {
        // Tells the open menu that the inventory changed so it recomputes its slots. It is skipped
        // when no menu is open.
        if (player.containerMenu != null) player.containerMenu.slotsChanged(player.getInventory());
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, display, tooltip, flag);
        // Counts filled cells, not items. Example: three full stacks of 64 show as 3 of 9.
        long occupied = stack.getOrDefault(DataComponents.CONTAINER, ItemContainerContents.EMPTY)
                .nonEmptyItemCopyStream().count();
        tooltip.accept(Component.translatable("item.unbound.pressure_capsule.cells",
                        occupied, CELLS)
                .withStyle(ChatFormatting.DARK_AQUA));
    }
}

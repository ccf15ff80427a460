// Stand-in for Minecraft's net.minecraft.world.ContainerHelper: helpers over slot lists and containers.
package net.minecraft.world;

import java.util.function.Predicate;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public final class ContainerHelper {
    public static ItemStack removeItem(NonNullList<ItemStack> items, int slot, int amount) {
        return slot >= 0 && slot < items.size() && !items.get(slot).isEmpty() && amount > 0
                ? items.get(slot).split(amount) : ItemStack.EMPTY;
    }

    public static ItemStack takeItem(NonNullList<ItemStack> items, int slot) {
        if (slot < 0 || slot >= items.size()) {
            return ItemStack.EMPTY;
        }
        ItemStack taken = items.get(slot);
        items.set(slot, ItemStack.EMPTY);
        return taken;
    }

    public static void saveAllItems(ValueOutput output, NonNullList<ItemStack> items) {
        saveAllItems(output, items, true);
    }

    /// Writes the non-empty stacks with their slots under "Items".
    public static void saveAllItems(ValueOutput output, NonNullList<ItemStack> items, boolean alsoWhenEmpty) {
        ValueOutput.TypedOutputList<ItemStackWithSlot> list = output.list("Items", ItemStackWithSlot.CODEC);
        for (int slot = 0; slot < items.size(); slot++) {
            ItemStack stack = items.get(slot);
            if (!stack.isEmpty()) {
                list.add(new ItemStackWithSlot(slot, stack));
            }
        }
        if (list.isEmpty() && !alsoWhenEmpty) {
            output.discard("Items");
        }
    }

    public static void loadAllItems(ValueInput input, NonNullList<ItemStack> items) {
        for (ItemStackWithSlot entry : input.listOrEmpty("Items", ItemStackWithSlot.CODEC)) {
            if (entry.slot() >= 0 && entry.slot() < items.size()) {
                items.set(entry.slot(), entry.stack());
            }
        }
    }

    /// Counts the matching items (max 0: count only); otherwise, unless `simulate`, removes up to `max`
    /// of them (all of them when max < 0).
    public static int clearOrCountMatchingItems(Container container, Predicate<ItemStack> filter, int max,
            boolean simulate) {
        int total = 0;
        for (int i = 0; i < container.getContainerSize(); i++) {
            ItemStack stack = container.getItem(i);
            if (stack.isEmpty() || !filter.test(stack)) {
                continue;
            }
            int take = max > 0 ? Math.min(max - total, stack.getCount()) : stack.getCount();
            total += take;
            if (!simulate && max != 0 && take > 0) {
                stack.shrink(take);
                if (stack.isEmpty()) {
                    container.setItem(i, ItemStack.EMPTY);
                }
            }
            if (max > 0 && total >= max) {
                break;
            }
        }
        if (!simulate && max != 0 && total > 0) {
            container.setChanged();
        }
        return total;
    }
}

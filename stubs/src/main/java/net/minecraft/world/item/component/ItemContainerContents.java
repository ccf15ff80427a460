// Stand-in for Minecraft's net.minecraft.world.item.component.ItemContainerContents: item stacks stored inside an item.
package net.minecraft.world.item.component;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import net.minecraft.world.item.ItemStack;

public final class ItemContainerContents {
    public static final ItemContainerContents EMPTY = new ItemContainerContents(List.of());

    private final List<ItemStack> items;

    private ItemContainerContents(List<ItemStack> items) {
        this.items = items;
    }

    /**
     * Keeps every stack, trailing empty ones included, so here [stone, empty] and [stone] are not
     * equal. Minecraft's trims trailing empty stacks and gives EMPTY for an all-empty list.
     */
    public static ItemContainerContents fromItems(List<ItemStack> items) {
        List<ItemStack> copies = new ArrayList<>(items.size());
        for (ItemStack stack : items) {
            copies.add(stack.copy());
        }
        return new ItemContainerContents(List.copyOf(copies));
    }

    public void copyInto(List<ItemStack> into) {
        for (int i = 0; i < into.size(); i++) {
            into.set(i, i < items.size() ? items.get(i).copy() : ItemStack.EMPTY);
        }
    }

    public Stream<ItemStack> nonEmptyItemCopyStream() {
        return items.stream().filter(stack -> !stack.isEmpty()).map(ItemStack::copy);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ItemContainerContents other) || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!ItemStack.matches(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        int h = 0;
        for (ItemStack stack : items) {
            h = 31 * h + ItemStack.hashItemAndComponents(stack) + stack.getCount();
        }
        return h;
    }
}

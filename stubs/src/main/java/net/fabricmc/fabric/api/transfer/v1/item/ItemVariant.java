// Stand-in for Fabric API's net.fabricmc.fabric.api.transfer.v1.item.ItemVariant: an item with its components, without a count.
package net.fabricmc.fabric.api.transfer.v1.item;

import net.fabricmc.fabric.api.transfer.v1.storage.TransferVariant;
import net.minecraft.world.item.ItemStack;

public final class ItemVariant implements TransferVariant {
    private final ItemStack prototype;

    private ItemVariant(ItemStack prototype) {
        this.prototype = prototype;
    }

    public static ItemVariant of(ItemStack stack) {
        return new ItemVariant(stack.copyWithCount(1));
    }

    @Override
    public boolean isBlank() {
        return prototype.isEmpty();
    }

    public boolean matches(ItemStack stack) {
        return ItemStack.isSameItemSameComponents(prototype, stack);
    }

    public ItemStack toStack() {
        return prototype.copy();
    }

    public ItemStack toStack(int count) {
        return prototype.copyWithCount(count);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemVariant variant && ItemStack.isSameItemSameComponents(prototype, variant.prototype);
    }

    @Override
    public int hashCode() {
        return prototype.getItem().hashCode();
    }

    @Override
    public String toString() {
        return "ItemVariant[" + prototype + "]";
    }
}

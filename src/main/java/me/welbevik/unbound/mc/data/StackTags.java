package me.welbevik.unbound.mc.data;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.item.ItemStack;

/**
 * Item-stack NBT helpers; the list forms delegate to vanilla's {@link ContainerHelper}.
 */
final class StackTags {

    private StackTags() {}

    static void loadAll(CompoundTag tag, NonNullList<ItemStack> items, HolderLookup.Provider lookup) {
        ContainerHelper.loadAllItems(tag, items, lookup);
    }

    static void saveAll(CompoundTag tag, NonNullList<ItemStack> items, boolean alsoWhenEmpty, HolderLookup.Provider lookup) {
        ContainerHelper.saveAllItems(tag, items, alsoWhenEmpty, lookup);
    }

    /** The empty stack on an invalid entry, never {@code null}. */
    static ItemStack parse(CompoundTag tag, HolderLookup.Provider lookup) {
        // An entry that fails to parse gives the empty stack, so a container slot is never left
        // null.
        return ItemStack.parse(lookup, tag).orElse(ItemStack.EMPTY);
    }

    static Tag save(ItemStack stack, CompoundTag tag, HolderLookup.Provider lookup) {
        // The stack is encoded onto the given tag, so keys already in it, such as Slot, stay;
        // callers skip empty stacks before this.
        return stack.save(lookup, tag);
    }
}

package me.welbevik.unbound.machine.storage;

import net.minecraft.world.item.ItemStack;

/** a pooled item as the serialization identity sees it, item and components, no count */
public final class ItemKey {

    /**
     * always a copy at count 1, so two stacks of one item differing only in count share a key
     */
    private final ItemStack proto;
    private final int hash;

    private ItemKey(ItemStack proto) {
        this.proto = proto;
        // hashed once, so callers must not change the stack proto() hands out, or equality and the
        // hash drift apart
        this.hash = ItemStack.hashItemAndComponents(proto);
    }

    /** the key of a stack, count set aside */
    public static ItemKey of(ItemStack stack) {
        return new ItemKey(stack.copyWithCount(1));
    }

    public ItemStack proto() {
        return proto;
    }

    /** a stack of this item at a count */
    public ItemStack stack(int count) {
        return proto.copyWithCount(count);
    }

    public boolean matches(ItemStack stack) {
        return ItemStack.isSameItemSameComponents(proto, stack);
    }

    @Override
    public boolean equals(Object other) {
        // the cached hash rejects most mismatches before the component comparison
        return other == this || other instanceof ItemKey key
                && key.hash == hash && ItemStack.isSameItemSameComponents(proto, key.proto);
    }

    @Override
    public int hashCode() {
        return hash;
    }

    @Override
    public String toString() {
        return proto.getItem().toString();
    }
}

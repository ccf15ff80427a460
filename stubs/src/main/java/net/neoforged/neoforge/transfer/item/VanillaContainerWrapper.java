// Stand-in for NeoForge's net.neoforged.neoforge.transfer.item.VanillaContainerWrapper: a container's slots as an item handler that takes part in transactions.
package net.neoforged.neoforge.transfer.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.TransferPreconditions;
import net.neoforged.neoforge.transfer.transaction.SnapshotJournal;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

public final class VanillaContainerWrapper implements ResourceHandler<ItemResource> {
    private final Container container;
    private final Map<Integer, SlotJournal> journals = new HashMap<>();

    private VanillaContainerWrapper(Container container) {
        this.container = container;
    }

    public static ResourceHandler<ItemResource> of(Container container) {
        return new VanillaContainerWrapper(container);
    }

    @Override
    public int size() {
        return container.getContainerSize();
    }

    @Override
    public ItemResource getResource(int index) {
        return ItemResource.of(container.getItem(index));
    }

    @Override
    public long getAmountAsLong(int index) {
        return container.getItem(index).getCount();
    }

    @Override
    public long getCapacityAsLong(int index, ItemResource resource) {
        ItemStack shape = resource.isEmpty() ? container.getItem(index) : resource.toStack();
        return shape.isEmpty() ? container.getMaxStackSize() : Math.min(container.getMaxStackSize(), shape.getMaxStackSize());
    }

    @Override
    public boolean isValid(int index, ItemResource resource) {
        return container.canPlaceItem(index, resource.toStack());
    }

    @Override
    public int insert(int index, ItemResource resource, int amount, TransactionContext transaction) {
        TransferPreconditions.checkNonEmptyNonNegative(resource, amount);
        ItemStack held = container.getItem(index);
        if (!held.isEmpty() && !resource.matches(held) || !isValid(index, resource)) {
            return 0;
        }
        int moved = (int) Math.min(amount, getCapacityAsLong(index, resource) - held.getCount());
        if (moved <= 0) {
            return 0;
        }
        // Nothing here calls setChanged on the container, while NeoForge's wrapper marks the
        // container changed when the outermost transaction commits.
        journal(index).updateSnapshots(transaction);
        container.setItem(index, resource.toStack(held.getCount() + moved));
        return moved;
    }

    @Override
    public int extract(int index, ItemResource resource, int amount, TransactionContext transaction) {
        TransferPreconditions.checkNonEmptyNonNegative(resource, amount);
        ItemStack held = container.getItem(index);
        if (held.isEmpty() || !resource.matches(held)) {
            return 0;
        }
        int moved = Math.min(amount, held.getCount());
        if (moved <= 0) {
            return 0;
        }
        journal(index).updateSnapshots(transaction);
        int left = held.getCount() - moved;
        container.setItem(index, left == 0 ? ItemStack.EMPTY : held.copyWithCount(left));
        return moved;
    }

    private SlotJournal journal(int index) {
        return journals.computeIfAbsent(index, SlotJournal::new);
    }

    private final class SlotJournal extends SnapshotJournal<ItemStack> {
        private final int index;

        private SlotJournal(int index) {
            this.index = index;
        }

        @Override
        protected ItemStack createSnapshot() {
            return container.getItem(index).copy();
        }

        @Override
        protected void revertToSnapshot(ItemStack snapshot) {
            container.setItem(index, snapshot);
        }
    }
}

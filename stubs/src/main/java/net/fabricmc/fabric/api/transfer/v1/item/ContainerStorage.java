// Stand-in for Fabric API's net.fabricmc.fabric.api.transfer.v1.item.ContainerStorage: a container's slots as item storages that take part in transactions.
package net.fabricmc.fabric.api.transfer.v1.item;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.transfer.v1.storage.StoragePreconditions;
import net.fabricmc.fabric.api.transfer.v1.storage.base.CombinedSlottedStorage;
import net.fabricmc.fabric.api.transfer.v1.storage.base.SingleSlotStorage;
import net.fabricmc.fabric.api.transfer.v1.transaction.TransactionContext;
import net.fabricmc.fabric.api.transfer.v1.transaction.base.SnapshotParticipant;
import net.minecraft.core.Direction;
import net.minecraft.world.Container;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

public final class ContainerStorage extends CombinedSlottedStorage<ItemVariant, SingleSlotStorage<ItemVariant>> {
    private final List<SingleSlotStorage<ItemVariant>> slots;

    private ContainerStorage(List<SingleSlotStorage<ItemVariant>> slots, List<SingleSlotStorage<ItemVariant>> exposed) {
        super(exposed);
        this.slots = slots;
    }

    // A side on a WorldlyContainer limits what insert and extract reach to that face's slots; getSlot still reaches every slot.
    public static ContainerStorage of(Container container, @Nullable Direction side) {
        List<SingleSlotStorage<ItemVariant>> slots = new ArrayList<>();
        for (int i = 0; i < container.getContainerSize(); i++) {
            slots.add(new Slot(container, i));
        }
        List<SingleSlotStorage<ItemVariant>> exposed = slots;
        // Face slots are chosen here, but insert and extract never consult canPlaceItemThroughFace
        // or canTakeItemThroughFace, which Fabric API's sided wrapper also checks.
        if (side != null && container instanceof WorldlyContainer worldly) {
            exposed = new ArrayList<>();
            for (int slot : worldly.getSlotsForFace(side)) {
                exposed.add(slots.get(slot));
            }
        }
        return new ContainerStorage(slots, exposed);
    }

    @Override
    public SingleSlotStorage<ItemVariant> getSlot(int slot) {
        return slots.get(slot);
    }

    private static final class Slot extends SnapshotParticipant<ItemStack> implements SingleSlotStorage<ItemVariant> {
        private final Container container;
        private final int index;

        private Slot(Container container, int index) {
            this.container = container;
            this.index = index;
        }

        private ItemStack stack() {
            return container.getItem(index);
        }

        private long capacity(ItemStack shape) {
            return Math.min(container.getMaxStackSize(), shape.getMaxStackSize());
        }

        @Override
        public long insert(ItemVariant resource, long maxAmount, TransactionContext transaction) {
            StoragePreconditions.notBlankNotNegative(resource, maxAmount);
            ItemStack held = stack();
            ItemStack shape = resource.toStack();
            if (!held.isEmpty() && !resource.matches(held) || !container.canPlaceItem(index, shape)) {
                return 0;
            }
            long moved = Math.min(maxAmount, capacity(shape) - held.getCount());
            if (moved <= 0) {
                return 0;
            }
            updateSnapshots(transaction);
            // Nothing in this stub calls setChanged on the container after a committed change,
            // which Fabric API does on the final commit.
            container.setItem(index, resource.toStack(held.getCount() + (int) moved));
            return moved;
        }

        @Override
        public long extract(ItemVariant resource, long maxAmount, TransactionContext transaction) {
            StoragePreconditions.notBlankNotNegative(resource, maxAmount);
            ItemStack held = stack();
            if (held.isEmpty() || !resource.matches(held)) {
                return 0;
            }
            long moved = Math.min(maxAmount, held.getCount());
            if (moved <= 0) {
                return 0;
            }
            updateSnapshots(transaction);
            int left = held.getCount() - (int) moved;
            container.setItem(index, left == 0 ? ItemStack.EMPTY : held.copyWithCount(left));
            return moved;
        }

        @Override
        public boolean isResourceBlank() {
            return stack().isEmpty();
        }

        @Override
        public ItemVariant getResource() {
            return ItemVariant.of(stack());
        }

        @Override
        public long getAmount() {
            return stack().getCount();
        }

        @Override
        public long getCapacity() {
            ItemStack held = stack();
            return held.isEmpty() ? container.getMaxStackSize() : capacity(held);
        }

        @Override
        protected ItemStack createSnapshot() {
            return stack().copy();
        }

        @Override
        protected void readSnapshot(ItemStack snapshot) {
            container.setItem(index, snapshot);
        }
    }
}

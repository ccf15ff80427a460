/*
 * Puts a side gate in front of Unbound's own block entities in Fabric's sided item lookup, and
 * wraps whatever that lookup finds as an ItemPort. register walks the block registry once and
 * registers gate for every EntityBlock in the unbound namespace. gate builds one Gate per slot
 * reachable from the queried face, each asking ItemSides before delegating to the container's
 * plain storage. port queries the same lookup for any block, so Unbound blocks come back gated
 * while other storages come back as registered. Port scans at most LOOK views per query and runs
 * each move in its own outer transaction.
 */
package me.welbevik.unbound.fabric.platform;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import me.welbevik.unbound.machine.mail.ItemPort;
import me.welbevik.unbound.platform.ForeignItems;
import me.welbevik.unbound.platform.ItemSides;

import net.fabricmc.fabric.api.transfer.v1.item.ContainerStorage;
import net.fabricmc.fabric.api.transfer.v1.item.ItemStorage;
import net.fabricmc.fabric.api.transfer.v1.item.ItemVariant;
import net.fabricmc.fabric.api.transfer.v1.storage.Storage;
import net.fabricmc.fabric.api.transfer.v1.storage.StoragePreconditions;
import net.fabricmc.fabric.api.transfer.v1.storage.StorageView;
import net.fabricmc.fabric.api.transfer.v1.storage.base.CombinedSlottedStorage;
import net.fabricmc.fabric.api.transfer.v1.storage.base.SingleSlotStorage;
import net.fabricmc.fabric.api.transfer.v1.transaction.Transaction;
import net.fabricmc.fabric.api.transfer.v1.transaction.TransactionContext;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;

import org.jspecify.annotations.Nullable;

/**
 * Registers the side-gated {@link ItemStorage#SIDED} lookup for every Unbound block entity,
 * wrapping results in {@link ItemSides} per-slot gates.
 */
public final class FabricForeignItems implements ForeignItems {
    /**
     * Cap on storage views a Port walks in offers or find; views past the 256th are never looked
     * at.
     */
    private static final int LOOK = 256;

    /**
     * Snapshots the block registry at call time, so it must run after all blocks are registered;
     * blocks added later get no gate.
     */
    public static void register() {
        final List<Block> ours = new ArrayList<>();
        for (final Block block : BuiltInRegistries.BLOCK) {
            // Only our own block entities get the side gate
            if (
                block instanceof EntityBlock
                    && BuiltInRegistries.BLOCK.getKey(block).getNamespace().equals("unbound")
            ) {
                ours.add(block);
            }
        }
        // Block entities that are not a WorldlyContainer get null, so no gated storage is offered
        // for them.
        ItemStorage.SIDED.registerForBlocks(
            (level, pos, state, blockEntity, direction) ->
                blockEntity instanceof WorldlyContainer container ? gate(container, direction) : null,
            ours.toArray(Block[]::new)
        );
    }

    private static Storage<ItemVariant> gate(final WorldlyContainer container, final @Nullable Direction side) {
        // The unsided ContainerStorage gives raw slot access; side rules are applied by each Gate
        // instead.
        final ContainerStorage all = ContainerStorage.of(container, null);
        // A null side exposes every slot in index order; otherwise only the slots from
        // getSlotsForFace, in that order. Example: face slots {0, 2} give Gates for slots 0 and 2,
        // and slot 1 is unreachable from that face.
        final int[] slots = side == null ? null : container.getSlotsForFace(side);
        final int count = slots == null ? container.getContainerSize() : slots.length;
        final List<SingleSlotStorage<ItemVariant>> gated = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            final int slot = slots == null ? i : slots[i];
            // getSlot takes the container index, while i is only the position in the gated list.
            gated.add(new Gate(container, all.getSlot(slot), slot, side));
        }
        return new CombinedSlottedStorage<>(gated);
    }

    @Override
    public @Nullable ItemPort port(final ServerLevel level, final BlockPos pos, final @Nullable Direction side) {
        final Storage<ItemVariant> storage = ItemStorage.SIDED.find(level, pos, side);
        return storage == null ? null : new Port(storage);
    }


    /**
     * Wraps one container slot: reads pass straight through, while insert and extract first ask
     * ItemSides whether the stack may enter or leave this slot from this side.
     */
    private record Gate(
        WorldlyContainer container,
        SingleSlotStorage<ItemVariant> base,
        int slot,
        @Nullable Direction side
    ) implements SingleSlotStorage<ItemVariant> {
        @Override
        public long insert(final ItemVariant resource, final long maxAmount, final TransactionContext tx) {
            StoragePreconditions.notBlankNotNegative(resource, maxAmount);
            if (!ItemSides.canPlace(this.container, this.slot, resource.toStack(), this.side)) {
                return 0;
            }
            // Room is the ItemSides limit minus what the slot holds. Example: a limit of 16 with
            // 10 held leaves 6, so an offer of 20 inserts at most 6, and a slot at or over its
            // limit takes nothing.
            final long room = ItemSides.limit(this.container, this.slot) - this.base.getAmount();
            return room <= 0 ? 0 : this.base.insert(resource, Math.min(maxAmount, room), tx);
        }

        @Override
        public long extract(final ItemVariant resource, final long maxAmount, final TransactionContext tx) {
            StoragePreconditions.notBlankNotNegative(resource, maxAmount);
            if (!ItemSides.canTake(this.container, this.slot, resource.toStack(), this.side)) {
                return 0;
            }
            // Extraction gets no cap beyond the base slot's own.
            return this.base.extract(resource, maxAmount, tx);
        }

        @Override
        public boolean isResourceBlank() {
            return this.base.isResourceBlank();
        }

        @Override
        public ItemVariant getResource() {
            return this.base.getResource();
        }

        @Override
        public long getAmount() {
            return this.base.getAmount();
        }

        @Override
        public long getCapacity() {
            // Reports the smaller of the slot's own capacity and the ItemSides limit, matching the
            // cap that insert enforces.
            return Math.min(this.base.getCapacity(), ItemSides.limit(this.container, this.slot));
        }
    }


    /**
     * Adapts any Fabric item Storage to ItemPort.
     */
    private record Port(Storage<ItemVariant> storage) implements ItemPort {

        @Override
        public List<ItemStack> offers(final int slots) {
            final List<ItemStack> out = new ArrayList<>();
            // Storages that refuse extraction offer nothing, so callers never list items they
            // cannot pull.
            if (!this.storage.supportsExtraction()) {
                return out;
            }
            int seen = 0;
            for (final StorageView<ItemVariant> view : this.storage) {
                // seen counts every view, blank ones included, so LOOK bounds the work; slots caps
                // distinct stacks in the result, not views.
                if (++seen > LOOK || out.size() >= slots) {
                    break;
                }
                if (view.isResourceBlank() || view.getAmount() <= 0) {
                    continue;
                }
                final ItemVariant variant = view.getResource();
                boolean merged = false;
                for (final ItemStack held : out) {
                    if (variant.matches(held)) {
                        // Views of the same variant merge into one listed stack, capped at its max
                        // stack size. Example: views of 40 and 50 of an item that stacks to 64
                        // give one stack of 64, not 90.
                        held.setCount((int) Math.min(held.getMaxStackSize(), held.getCount() + view.getAmount()));
                        merged = true;
                        break;
                    }
                }
                if (!merged) {
                    final ItemStack fresh = variant.toStack();
                    // The view amount is a long; capping at the max stack size keeps the int cast
                    // in range.
                    fresh.setCount((int) Math.min(fresh.getMaxStackSize(), view.getAmount()));
                    out.add(fresh);
                }
            }
            return out;
        }

        @Override
        public ItemStack find(final Predicate<ItemStack> wanted) {
            if (!this.storage.supportsExtraction()) {
                return ItemStack.EMPTY;
            }
            int seen = 0;
            for (final StorageView<ItemVariant> view : this.storage) {
                if (++seen > LOOK) {
                    break;
                }
                if (view.isResourceBlank() || view.getAmount() <= 0) {
                    continue;
                }
                final ItemStack stack = view.getResource().toStack();
                // Returns the first matching view only, not a total across views, with its count
                // capped at one full stack.
                if (wanted.test(stack)) {
                    stack.setCount((int) Math.min(stack.getMaxStackSize(), view.getAmount()));
                    return stack;
                }
            }
            return ItemStack.EMPTY;
        }

        @Override
        public int extract(final ItemStack shape, final int want, final boolean simulate) {
            if (shape.isEmpty() || want <= 0 || !this.storage.supportsExtraction()) {
                return 0;
            }
            // Closing the transaction without a commit rolls it back, so a simulated extract
            // reports the amount but leaves the storage unchanged.
            try (final Transaction tx = Transaction.openOuter()) {
                final long moved = this.storage.extract(ItemVariant.of(shape), want, tx);
                if (!simulate) {
                    tx.commit();
                }
                return (int) moved;
            }
        }

        @Override
        public int insert(final ItemStack stack, final boolean simulate) {
            if (stack.isEmpty() || !this.storage.supportsInsertion()) {
                return 0;
            }
            try (final Transaction tx = Transaction.openOuter()) {
                // The whole stack count is offered and the amount that fit is returned; the passed
                // stack itself is not shrunk here.
                final long moved = this.storage.insert(ItemVariant.of(stack), stack.getCount(), tx);
                if (!simulate) {
                    tx.commit();
                }
                return (int) moved;
            }
        }
    }
}

/*
 * Connects the mod's block entities to NeoForge's item transfer capability, and wraps any block's
 * item capability as an ItemPort. register() attaches handler() to every registered block entity
 * type. handler() wraps worldly containers in Sided so that face rules and stack limits apply, and
 * wraps plain containers directly. port() looks up the capability at a position and side, and Port
 * turns its slot-indexed resource API into stack-based offers, searches and transactional moves.
 */
package me.welbevik.unbound.neoforge.platform;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import me.welbevik.unbound.machine.mail.ItemPort;
import me.welbevik.unbound.platform.ForeignItems;
import me.welbevik.unbound.platform.ItemSides;
import me.welbevik.unbound.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.TransferPreconditions;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.item.VanillaContainerWrapper;
import net.neoforged.neoforge.transfer.transaction.Transaction;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

import org.jspecify.annotations.Nullable;

// Exposes item handlers for the mod's block entities and reads foreign ones through ports.
public final class NeoForgeItems implements ForeignItems {
    /**
     * Upper bound on the slots that Port scans in offers() and find(); slots at index 256 or above
     * are never looked at.
     */
    private static final int LOOK = 256;

    public static void register(final RegisterCapabilitiesEvent event) {
        // Every entry in the block entity register gets the item capability; handler() returns
        // null for types that are not containers, which leaves them without one.
        for (final var type : ModBlockEntities.BLOCK_ENTITIES.entries()) {
            event.registerBlockEntity(
                    Capabilities.Item.BLOCK,
                    type.get(),
                    (be, side) -> handler(be, side)
            );
        }
    }

    private static @Nullable ResourceHandler<ItemResource> handler(
            final BlockEntity be,
            final @Nullable Direction side
    ) {
        // WorldlyContainer is checked first because it extends Container; with the order swapped,
        // the face rules would be skipped.
        if (be instanceof WorldlyContainer worldly)
            return new Sided(worldly, VanillaContainerWrapper.of(worldly), side);

        if (be instanceof Container container)
            return VanillaContainerWrapper.of(container);

        return null;
    }

    // Limits a container to the slots of one face, applying its place and take
    // rules. Also bounds by the stack limit of the container.
    private record Sided(
            WorldlyContainer container,
            ResourceHandler<ItemResource> slots,
            @Nullable Direction side
    ) implements ResourceHandler<ItemResource> {

        /**
         * Maps a face-relative index to a real container slot. With no side, every slot is
         * reachable and the index passes through. With a side, it indexes getSlotsForFace; if the
         * face lists slots {3, 4}, index 1 maps to slot 4. Out-of-range indices throw instead of
         * reading as an empty slot.
         */
        private int slot(final int slot) {
            if (side == null) {
                if (slot >= 0 && slot < this.container.getContainerSize())
                    return slot;

                throw new IndexOutOfBoundsException("Slot " + slot + " of " + this.container.getContainerSize());
            }

            final int[] face = this.container.getSlotsForFace(side);
            if (slot >= 0 && slot < face.length)
                return face[slot];

            throw new IndexOutOfBoundsException("Slot " + slot + " of " + face.length + " on side " + side);
        }

        @Override
        public int size() {
            // Recomputed on each call, so it follows whatever getSlotsForFace returns at that
            // moment.
            return side == null ? this.container.getContainerSize() : this.container.getSlotsForFace(side).length;
        }

        @Override
        public ItemResource getResource(final int i) {
            return this.slots.getResource(this.slot(i));
        }

        @Override
        public long getAmountAsLong(final int i) {
            return this.slots.getAmountAsLong(this.slot(i));
        }

        @Override
        public long getCapacityAsLong(final int i, final ItemResource resource) {
            final int slot = this.slot(i);
            // Takes the lower of the wrapped capacity and the container's own limit for the slot,
            // so callers never see room the container would refuse.
            return Math.min(this.slots.getCapacityAsLong(slot, resource), ItemSides.limit(container, slot));
        }

        @Override
        public boolean isValid(final int i, final ItemResource resource) {
            // Face rules decide insertion. Validity is item-level.
            return this.slots.isValid(this.slot(i), resource);
        }

        @Override
        public int insert(final int i, final ItemResource resource, final int amount, final TransactionContext tx) {
            TransferPreconditions.checkNonEmptyNonNegative(resource, amount);
            final int slot = this.slot(i);

            // Place rules are checked with a stack built from the resource; a refusal yields 0
            // rather than an exception.
            if (!ItemSides.canPlace(this.container, slot, resource.toStack(), this.side))
                return 0;

            // Room left under the container's own limit: a limit of 64 with 60 present gives 4, so
            // an insert of 10 is cut to 4 before the wrapped handler sees it. Zero or negative
            // room inserts nothing.
            final long room = ItemSides.limit(this.container, slot) - this.slots.getAmountAsLong(slot);
            if (room <= 0) return 0;

            return this.slots.insert(slot, resource, (int) Math.min(amount, room), tx);
        }

        @Override
        public int extract(final int i, final ItemResource resource, final int amount, final TransactionContext tx) {
            TransferPreconditions.checkNonEmptyNonNegative(resource, amount);
            final int slot = this.slot(i);

            // Only the take rules are checked here; no extra limit applies to extraction.
            if (!ItemSides.canTake(this.container, slot, resource.toStack(), this.side))
                return 0;

            return this.slots.extract(slot, resource, amount, tx);
        }
    }

    @Override
    public @Nullable ItemPort port(final ServerLevel level, final BlockPos pos, final @Nullable Direction direction) {
        // A missing capability gives a null port, so callers must handle blocks with no item
        // handler.
        final ResourceHandler<ItemResource> handler = level.getCapability(Capabilities.Item.BLOCK, pos, direction);
        return handler == null ? null : new Port(handler);
    }

    private record Port(ResourceHandler<ItemResource> handler) implements ItemPort {

        @Override
        public List<ItemStack> offers(final int max) {
            // Collects up to max distinct item kinds and merges matching resources across slots.
            // Each merged count is capped at the item's max stack size, so 40 and 40 of a 64-stack
            // item report 64, not 80. The size check runs before each slot, so a full list ends
            // the scan.
            final List<ItemStack> out = new ArrayList<>();
            final int slots = Math.min(this.handler.size(), LOOK);
            for (int i = 0; i < slots && out.size() < max; i++) {
                final ItemResource resource = this.handler.getResource(i);
                final long amount = this.handler.getAmountAsLong(i);
                if (resource.isEmpty() || amount <= 0) continue;

                boolean merged = false;
                for (final var stack : out) {
                    if (resource.matches(stack)) {
                        // The min is taken on longs before the int cast, so a huge slot amount
                        // cannot overflow the count.
                        stack.setCount((int) Math.min(stack.getMaxStackSize(), stack.getCount() + amount));
                        merged = true;
                        break;
                    }
                }
                if (!merged) {
                    final ItemStack stack = resource.toStack();
                    stack.setCount((int) Math.min(stack.getMaxStackSize(), amount));
                    out.add(stack);
                }
            }

            return out;
        }

        @Override
        public ItemStack find(final Predicate<ItemStack> test) {
            // Returns the first stack within LOOK slots that passes the test. Its count is that
            // one slot's amount capped at max stack size, even if other slots hold the same item.
            // The test sees the stack before its count is set.
            final int slots = Math.min(this.handler.size(), LOOK);

            for (int i = 0; i < slots; i++) {
                final ItemResource resource = this.handler.getResource(i);
                final long amount = this.handler.getAmountAsLong(i);

                if (resource.isEmpty() || amount <= 0) continue;

                final ItemStack stack = resource.toStack();
                if (test.test(stack)) {
                    stack.setCount((int) Math.min(stack.getMaxStackSize(), amount));
                    return stack;
                }
            }

            return ItemStack.EMPTY;
        }

        @Override
        public int extract(final ItemStack stack, final int amount, final boolean simulate) {
            // Empty stacks and non-positive amounts return 0 without opening a transaction.
            if (stack.isEmpty() || amount <= 0) return 0;

            // A root transaction closed without a commit is rolled back, so simulate mode reports
            // what would move and leaves the handler unchanged.
            try (Transaction tx = Transaction.openRoot()) {
                final int moved = this.handler.extract(ItemResource.of(stack), amount, tx);
                if (!simulate)
                    tx.commit();

                return moved;
            }
        }

        @Override
        public int insert(final ItemStack stack, final boolean simulate) {
            if (stack.isEmpty())
                return 0;

            try (final var tx = Transaction.openRoot()) {
                // Offers the whole stack count; the return value tells how many were accepted, and
                // the stack passed in is not shrunk.
                final int moved = this.handler.insert(ItemResource.of(stack), stack.getCount(), tx);

                if (!simulate)
                    tx.commit();

                return moved;
            }
        }
    }
}

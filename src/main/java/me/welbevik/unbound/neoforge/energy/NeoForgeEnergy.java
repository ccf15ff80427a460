/*
 * Lets NeoForge's energy capability reach powered devices, and lets devices push energy into other
 * mods' blocks. Each capability query returns a Handler over the device's acting entity, or the
 * empty handler when there is none. On a server, a query for a given side also starts watching
 * that face's neighbour through a cache kept in the device's foreignLink. Handler records stored
 * energy with SnapshotJournal, so an aborted transaction puts it back. Neighbours that are devices
 * are never watched or pushed to.
 */
package me.welbevik.unbound.neoforge.energy;

import me.welbevik.unbound.machine.DeviceBlockEntity;
import me.welbevik.unbound.machine.Kind;
import me.welbevik.unbound.machine.Mark;
import me.welbevik.unbound.platform.ForeignEnergy;
import me.welbevik.unbound.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.capabilities.BlockCapabilityCache;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.transfer.energy.EmptyEnergyHandler;
import net.neoforged.neoforge.transfer.energy.EnergyHandler;
import net.neoforged.neoforge.transfer.transaction.SnapshotJournal;
import net.neoforged.neoforge.transfer.transaction.Transaction;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

import org.jspecify.annotations.Nullable;

/**
 * NeoForge energy capability for powered devices, and pushing energy into foreign neighbours.
 * Queried faces watch their non-device neighbour through a {@link BlockCapabilityCache}, so the
 * neighbour's capability is re-read after it is invalidated.
 */
public final class NeoForgeEnergy implements ForeignEnergy {

    /**
     * Only kinds whose powered() is true get the capability; other device kinds answer no energy
     * query.
     */
    public static void register(RegisterCapabilitiesEvent event) {
        for (Kind kind : Kind.values()) {
            if (kind.powered()) {
                event.registerBlockEntity(
                        Capabilities.Energy.BLOCK,
                        ModBlockEntities.device(kind).get(),
                        (be, dir) -> handler(be, dir));
            }
        }
    }

    /**
     * A null side is an unsided query and starts no watch, and client levels never watch.
     */
    private static EnergyHandler handler(DeviceBlockEntity be, @Nullable Direction side) {
        if (side != null && be.getLevel() instanceof ServerLevel serverLevel) {
            watch(be, serverLevel, side);
        }
        if (be.acting() instanceof DeviceBlockEntity actor) {
            return new Handler(actor);
        }
        return EmptyEnergyHandler.INSTANCE;
    }

    private static void watch(DeviceBlockEntity be, ServerLevel level, Direction face) {
        BlockCapabilityCache<?, ?>[] slots;
        // foreignLink keeps one cache slot per direction, indexed by get3DDataValue (0 to 5); the
        // array is created on the first watched face and reused after that.
        if (be.foreignLink instanceof BlockCapabilityCache<?, ?>[] existing) {
            slots = existing;
        } else {
            slots = new BlockCapabilityCache<?, ?>[Direction.values().length];
            be.foreignLink = slots;
        }
        @SuppressWarnings("unchecked")
        BlockCapabilityCache<EnergyHandler, @Nullable Direction>[] links =
                (BlockCapabilityCache<EnergyHandler, @Nullable Direction>[]) slots;
        int index = face.get3DDataValue();
        BlockPos target = be.getBlockPos().relative(face);
        // Returns early if this face is already watched, if the neighbour's chunk is not loaded,
        // or if the neighbour is a device.
        if (links[index] != null || !arrived(level, target) || level.getBlockEntity(target) instanceof DeviceBlockEntity) {
            return;
        }
        MinecraftServer server = level.getServer();
        // The cache stays valid only while the device is not removed.
        var cache = BlockCapabilityCache.create(
                Capabilities.Energy.BLOCK,
                level,
                target,
                face.getOpposite(),
                () -> !be.isRemoved(),
                // On invalidation, re-read the capability next tick while the neighbour is loaded.
                () -> server.schedule(new TickTask(server.getTickCount(), () -> {
                    // The task runs later, so the device may be gone or the chunk unloaded by
                    // then; both are checked again before re-reading.
                    if (!be.isRemoved() && arrived(level, target)) {
                        links[index].getCapability();
                    }
                })));
        // Stored before the first query, so any later query on this face stops at the guard above
        // and no second cache is made.
        links[index] = cache;
        // Query once so the cache starts tracking the neighbour.
        cache.getCapability();
    }

    /** Whether the chunk holding the position is loaded, without loading it. */
    private static boolean arrived(ServerLevel level, BlockPos pos) {
        // getChunkNow returns null for a chunk that is not loaded and does not load it; block x =
        // 17 maps to chunk 1 and x = -1 to chunk -1.
        return level.getChunkSource().getChunkNow(
                SectionPos.blockToSectionCoord(pos.getX()),
                SectionPos.blockToSectionCoord(pos.getZ())) != null;
    }

    @Override
    public boolean present() {
        // Always true here, since this class itself provides the foreign energy path.
        return true;
    }

    @Override
    public int push(ServerLevel level, BlockPos pos, Direction face, int max) {
        // A non-positive max, or a device at pos, returns 0 without looking up a handler.
        if (max > 0 && !(level.getBlockEntity(pos) instanceof DeviceBlockEntity)) {
            EnergyHandler handler = level.getCapability(Capabilities.Energy.BLOCK, pos, face);
            if (handler == null) {
                return 0;
            }
            // The root transaction is committed at once; Math.min keeps the result at most max, so
            // max 100 with 40 accepted returns 40.
            try (var tx = Transaction.openRoot()) {
                int accepted = handler.insert(max, tx);
                tx.commit();
                return Math.min(max, accepted);
            }
        }
        return 0;
    }

    /**
     * Adapts a device to EnergyHandler; the snapshot is the stored amount, taken before the first
     * change in a transaction.
     */
    private static final class Handler extends SnapshotJournal<Integer> implements EnergyHandler {
        private final DeviceBlockEntity be;

        private Handler(DeviceBlockEntity be) {
            this.be = be;
        }

        @Override
        public int insert(int max, TransactionContext tx) {
            if (!be.takesForeign() || max <= 0) {
                return 0;
            }
            // Moves the smallest of the offer, the device rate and the free space: max 500, rate
            // 200, capacity 1000 and stored 900 give 100.
            int moved = Math.min(max, Math.min(be.rate(), be.capacity() - be.stored()));
            if (moved <= 0) {
                return 0;
            }
            // The snapshot must come before store, so an abort restores the amount held before
            // this insert.
            updateSnapshots(tx);
            be.store(be.stored() + moved);
            return moved;
        }

        @Override
        public int extract(int max, TransactionContext tx) {
            if (!be.givesForeign() || max <= 0) {
                return 0;
            }
            // Creative devices hand out up to rate without lowering stored energy or taking a
            // snapshot, so their supply never runs out.
            if (be.mark() == Mark.CREATIVE) {
                return Math.min(max, be.rate());
            }
            // Limited by the offer, the rate and what is held: max 50, rate 200 and stored 30 give
            // 30.
            int moved = Math.min(max, Math.min(be.rate(), be.stored()));
            if (moved <= 0) {
                return 0;
            }
            updateSnapshots(tx);
            be.store(be.stored() - moved);
            return moved;
        }

        @Override
        public long getAmountAsLong() {
            // Never report more than the capacity.
            return Math.min(be.energy(), be.capacity());
        }

        @Override
        public long getCapacityAsLong() {
            return be.capacity();
        }

        @Override
        protected Integer createSnapshot() {
            // Captures stored(), the same value insert and extract change, so reverting with store
            // undoes both.
            return be.stored();
        }

        @Override
        protected void revertToSnapshot(Integer snapshot) {
            be.store(snapshot);
        }
    }
}

/*
 * Bridges the mod's powered devices and Team Reborn's energy API in both directions. register()
 * gives each powered device kind a lookup that wraps the device in Storage, which reads and writes
 * the device's stored energy and honours its foreign-transfer flags and per-call rate. push() goes
 * the other way, inserting energy into a storage that is not one of the mod's devices. Storage
 * snapshots the stored amount before each change so an aborted transaction restores it.
 */
package me.welbevik.unbound.fabric.energy;

import me.welbevik.unbound.machine.DeviceBlockEntity;
import me.welbevik.unbound.machine.Kind;
import me.welbevik.unbound.machine.Mark;
import me.welbevik.unbound.registry.ModBlockEntities;

import net.fabricmc.fabric.api.transfer.v1.transaction.Transaction;
import net.fabricmc.fabric.api.transfer.v1.transaction.TransactionContext;
import net.fabricmc.fabric.api.transfer.v1.transaction.base.SnapshotParticipant;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;

import team.reborn.energy.api.EnergyStorage;

/**
 * Exposes powered devices through Team Reborn's energy API and pushes energy
 * into foreign storages.
 */
public final class RebornEnergy {
    private RebornEnergy() {}

    public static void register() {
        for (Kind kind : Kind.values()) {
            if (!kind.powered()) continue;
            // The side is ignored, so a device exposes the same storage on every face; kinds that
            // are not powered get no lookup.
            EnergyStorage.SIDED.registerForBlockEntity(
                (entity, direction) -> storage(entity), ModBlockEntities.device(kind).get());
        }
    }

    private static EnergyStorage storage(DeviceBlockEntity entity) {
        // The wrapper targets acting() rather than the entity itself; when that is not a
        // DeviceBlockEntity the lookup returns EMPTY instead of null.
        return entity.acting() instanceof DeviceBlockEntity native_
            ? new Storage(native_) : EnergyStorage.EMPTY;
    }

    /**
     * Pushes up to {@code amount} energy into whatever Reborn storage sits at
     * {@code pos} and returns what was accepted. The mod's own devices are skipped.
     */
    public static int push(ServerLevel level, BlockPos pos, Direction exit, int amount) {
        if (amount <= 0 || level.getBlockEntity(pos) instanceof DeviceBlockEntity) return 0;
        EnergyStorage into = EnergyStorage.SIDED.find(level, pos, exit);
        if (into == null || !into.supportsInsertion()) return 0;
        // openOuter starts a top-level transaction, so push must not run inside another open
        // transaction on this thread; the insert is committed at once.
        try (Transaction transaction = Transaction.openOuter()) {
            long took = into.insert(amount, transaction);
            transaction.commit();
            return (int) Math.min(amount, took);
        }
    }

    private static final class Storage extends SnapshotParticipant<Integer> implements EnergyStorage {
        private final DeviceBlockEntity device;

        private Storage(DeviceBlockEntity device) {
            this.device = device;
        }

        private boolean endless() {
            return device.mark() == Mark.CREATIVE;
        }

        @Override
        public boolean supportsInsertion() {
            return device.takesForeign();
        }

        @Override
        public long insert(long amount, TransactionContext transaction) {
            if (!device.takesForeign() || amount <= 0) return 0;
            // Moves the least of request, rate and free space: with rate 50, capacity 1000 and 980
            // stored, a request of 100 moves 20, and a full device moves 0.
            int moved = (int) Math.min(amount,
                Math.min(device.rate(), device.capacity() - device.stored()));
            if (moved <= 0) return 0;
            // Snapshotting before store lets readSnapshot put stored back if the transaction
            // aborts.
            updateSnapshots(transaction);
            device.store(device.stored() + moved);
            return moved;
        }

        @Override
        public boolean supportsExtraction() {
            return device.givesForeign();
        }

        @Override
        public long extract(long amount, TransactionContext transaction) {
            if (!device.givesForeign() || amount <= 0) return 0;
            // A creative device hands out up to its rate on each call without lowering stored or
            // taking a snapshot.
            if (endless()) return Math.min(amount, device.rate());
            int moved = (int) Math.min(amount, Math.min(device.rate(), device.stored()));
            if (moved <= 0) return 0;
            updateSnapshots(transaction);
            device.store(device.stored() - moved);
            return moved;
        }

        @Override
        public long getAmount() {
            return Math.min(device.energy(), device.capacity());
        }

        @Override
        public long getCapacity() {
            return device.capacity();
        }

        @Override
        protected Integer createSnapshot() {
            return device.stored();
        }

        @Override
        protected void readSnapshot(Integer saved) {
            device.store(saved);
        }
    }
}

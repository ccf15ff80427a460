// Stand-in for Fabric API's net.fabricmc.fabric.api.transfer.v1.storage.base.CombinedSlottedStorage: single slots seen as one storage, filled and drained in order.
package net.fabricmc.fabric.api.transfer.v1.storage.base;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.fabricmc.fabric.api.transfer.v1.storage.Storage;
import net.fabricmc.fabric.api.transfer.v1.storage.StoragePreconditions;
import net.fabricmc.fabric.api.transfer.v1.storage.StorageView;
import net.fabricmc.fabric.api.transfer.v1.transaction.TransactionContext;

public class CombinedSlottedStorage<T, S extends SingleSlotStorage<T>> implements Storage<T> {
    public final List<S> parts;

    public CombinedSlottedStorage(List<S> parts) {
        this.parts = parts;
    }

    public SingleSlotStorage<T> getSlot(int slot) {
        return parts.get(slot);
    }

    @Override
    public boolean supportsInsertion() {
        for (S part : parts) {
            if (part.supportsInsertion()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public long insert(T resource, long maxAmount, TransactionContext transaction) {
        StoragePreconditions.notNegative(maxAmount);
        long moved = 0;
        for (S part : parts) {
            if (moved >= maxAmount) {
                break;
            }
            moved += part.insert(resource, maxAmount - moved, transaction);
        }
        return moved;
    }

    @Override
    public boolean supportsExtraction() {
        for (S part : parts) {
            if (part.supportsExtraction()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public long extract(T resource, long maxAmount, TransactionContext transaction) {
        StoragePreconditions.notNegative(maxAmount);
        long moved = 0;
        for (S part : parts) {
            if (moved >= maxAmount) {
                break;
            }
            moved += part.extract(resource, maxAmount - moved, transaction);
        }
        return moved;
    }

    @Override
    public Iterator<StorageView<T>> iterator() {
        List<StorageView<T>> views = new ArrayList<>(parts);
        return views.iterator();
    }
}

// Stand-in for NeoForge's net.neoforged.neoforge.transfer.transaction.SnapshotJournal: snapshots state once per transaction depth and reverts to it on rollback.
package net.neoforged.neoforge.transfer.transaction;

import java.util.HashMap;
import java.util.Map;

public abstract class SnapshotJournal<T> {
    private final Map<Integer, T> snapshots = new HashMap<>();

    protected abstract T createSnapshot();

    protected abstract void revertToSnapshot(T snapshot);

    public void updateSnapshots(TransactionContext transaction) {
        int depth = transaction.depth();
        if (!snapshots.containsKey(depth)) {
            snapshots.put(depth, createSnapshot());
            ((Transaction) transaction).join(this);
        }
    }

    void closed(Transaction transaction, boolean committed) {
        int depth = transaction.depth();
        T snapshot = snapshots.remove(depth);
        Transaction parent = transaction.parent();
        if (!committed) {
            revertToSnapshot(snapshot);
        } else if (parent != null && !snapshots.containsKey(depth - 1)) {
            // A committed nested transaction hands its snapshot to the enclosing one.
            snapshots.put(depth - 1, snapshot);
            parent.join(this);
        }
    }
}

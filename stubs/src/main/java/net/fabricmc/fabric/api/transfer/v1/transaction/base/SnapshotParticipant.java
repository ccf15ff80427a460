// Stand-in for Fabric API's net.fabricmc.fabric.api.transfer.v1.transaction.base.SnapshotParticipant: snapshots state once per transaction depth and reads it back on abort.
package net.fabricmc.fabric.api.transfer.v1.transaction.base;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.transfer.v1.transaction.TransactionContext;

public abstract class SnapshotParticipant<T> implements TransactionContext.CloseCallback {
    private final Map<Integer, T> snapshots = new HashMap<>();

    protected abstract T createSnapshot();

    protected abstract void readSnapshot(T snapshot);

    public void updateSnapshots(TransactionContext transaction) {
        int depth = transaction.nestingDepth();
        if (!snapshots.containsKey(depth)) {
            snapshots.put(depth, createSnapshot());
            transaction.addCloseCallback(this);
        }
    }

    @Override
    public void onClose(TransactionContext transaction, TransactionContext.Result result) {
        int depth = transaction.nestingDepth();
        T snapshot = snapshots.remove(depth);
        if (result.wasAborted()) {
            readSnapshot(snapshot);
        } else if (depth > 0 && !snapshots.containsKey(depth - 1)) {
            // A committed nested transaction hands its snapshot to the enclosing one.
            snapshots.put(depth - 1, snapshot);
            transaction.getOpenTransaction(depth - 1).addCloseCallback(this);
        }
    }
}

// Stand-in for Fabric API's net.fabricmc.fabric.api.transfer.v1.transaction.TransactionContext: an open transaction seen by the code that joins it.
package net.fabricmc.fabric.api.transfer.v1.transaction;

public interface TransactionContext {
    int nestingDepth();

    Transaction getOpenTransaction(int nestingDepth);

    Transaction openNested();

    void addCloseCallback(CloseCallback callback);

    @FunctionalInterface
    interface CloseCallback {
        void onClose(TransactionContext transaction, Result result);
    }

    enum Result {
        ABORTED,
        COMMITTED;

        public boolean wasAborted() {
            return this == ABORTED;
        }
    }
}

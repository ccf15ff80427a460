// Stand-in for Fabric API's net.fabricmc.fabric.api.transfer.v1.transaction.Transaction: nested transactions per thread; closing without commit aborts.
package net.fabricmc.fabric.api.transfer.v1.transaction;

import java.util.ArrayList;
import java.util.List;

public final class Transaction implements AutoCloseable, TransactionContext {
    private static final ThreadLocal<Transaction> INNERMOST = new ThreadLocal<>();

    private final Transaction parent;
    private final int depth;
    private final List<CloseCallback> callbacks = new ArrayList<>();
    private boolean closed;

    private Transaction(Transaction parent) {
        this.parent = parent;
        this.depth = parent == null ? 0 : parent.depth + 1;
        INNERMOST.set(this);
    }

    public static Transaction openOuter() {
        if (INNERMOST.get() != null) {
            throw new IllegalStateException("An outer transaction is already open on this thread");
        }
        return new Transaction(null);
    }

    @Override
    public Transaction openNested() {
        if (closed || INNERMOST.get() != this) {
            throw new IllegalStateException("Only the innermost open transaction can open a nested one");
        }
        return new Transaction(this);
    }

    @Override
    public int nestingDepth() {
        return depth;
    }

    @Override
    public Transaction getOpenTransaction(int nestingDepth) {
        Transaction at = this;
        while (at != null && at.depth > nestingDepth) {
            at = at.parent;
        }
        if (at == null || at.depth != nestingDepth || at.closed) {
            throw new IllegalStateException("No open transaction at depth " + nestingDepth);
        }
        return at;
    }

    @Override
    public void addCloseCallback(CloseCallback callback) {
        if (closed) {
            throw new IllegalStateException("The transaction is closed");
        }
        callbacks.add(callback);
    }

    public void commit() {
        finish(Result.COMMITTED);
    }

    public void abort() {
        finish(Result.ABORTED);
    }

    @Override
    public void close() {
        if (!closed) {
            abort();
        }
    }

    private void finish(Result result) {
        if (closed || INNERMOST.get() != this) {
            throw new IllegalStateException("Only the innermost open transaction can be closed");
        }
        closed = true;
        INNERMOST.set(parent);
        // Later joins undo first, so an abort restores the state in reverse order.
        for (int i = callbacks.size() - 1; i >= 0; i--) {
            callbacks.get(i).onClose(this, result);
        }
    }
}

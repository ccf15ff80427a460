// Stand-in for NeoForge's net.neoforged.neoforge.transfer.transaction.Transaction: nested transactions per thread; closing without commit rolls back.
package net.neoforged.neoforge.transfer.transaction;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

public final class Transaction implements AutoCloseable, TransactionContext {
    private static final ThreadLocal<Transaction> INNERMOST = new ThreadLocal<>();

    private final @Nullable Transaction parent;
    private final int depth;
    private final List<SnapshotJournal<?>> journals = new ArrayList<>();
    private boolean closed;

    private Transaction(@Nullable Transaction parent) {
        this.parent = parent;
        this.depth = parent == null ? 0 : parent.depth + 1;
        INNERMOST.set(this);
    }

    /**
     * Only root transactions can be opened in this stub, unlike NeoForge, which also opens nested
     * transactions under an open parent.
     */
    public static Transaction openRoot() {
        if (INNERMOST.get() != null) {
            throw new IllegalStateException("A root transaction is already open on this thread");
        }
        return new Transaction(null);
    }

    @Override
    public int depth() {
        return depth;
    }

    @Nullable Transaction parent() {
        return parent;
    }

    void join(SnapshotJournal<?> journal) {
        journals.add(journal);
    }

    public void commit() {
        finish(true);
    }

    @Override
    public void close() {
        if (!closed) {
            finish(false);
        }
    }

    private void finish(boolean committed) {
        if (closed || INNERMOST.get() != this) {
            throw new IllegalStateException("Only the innermost open transaction can be closed");
        }
        closed = true;
        INNERMOST.set(parent);
        // Later joins roll back first, so the state comes back in reverse order.
        for (int i = journals.size() - 1; i >= 0; i--) {
            journals.get(i).closed(this, committed);
        }
    }
}

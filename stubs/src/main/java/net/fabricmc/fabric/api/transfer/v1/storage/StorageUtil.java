// Stand-in for Fabric API's net.fabricmc.fabric.api.transfer.v1.storage.StorageUtil: simulated moves that run in a transaction and are then aborted.
package net.fabricmc.fabric.api.transfer.v1.storage;

import net.fabricmc.fabric.api.transfer.v1.transaction.Transaction;
import net.fabricmc.fabric.api.transfer.v1.transaction.TransactionContext;

import org.jspecify.annotations.Nullable;

public final class StorageUtil {
    public static <T> long simulateInsert(Storage<T> storage, T resource, long maxAmount, @Nullable TransactionContext transaction) {
        try (Transaction simulation = open(transaction)) {
            return storage.insert(resource, maxAmount, simulation);
        }
    }

    public static <T> long simulateExtract(Storage<T> storage, T resource, long maxAmount, @Nullable TransactionContext transaction) {
        try (Transaction simulation = open(transaction)) {
            return storage.extract(resource, maxAmount, simulation);
        }
    }

    private static Transaction open(@Nullable TransactionContext transaction) {
        return transaction == null ? Transaction.openOuter() : transaction.openNested();
    }
}

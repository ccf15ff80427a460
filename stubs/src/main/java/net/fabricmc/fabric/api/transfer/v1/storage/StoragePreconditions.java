// Stand-in for Fabric API's net.fabricmc.fabric.api.transfer.v1.storage.StoragePreconditions: argument checks for storage operations.
package net.fabricmc.fabric.api.transfer.v1.storage;

public final class StoragePreconditions {
    public static void notNegative(long amount) {
        if (amount < 0) {
            throw new IllegalArgumentException("Amount may not be negative, but was " + amount);
        }
    }

    public static void notBlankNotNegative(TransferVariant variant, long amount) {
        if (variant.isBlank()) {
            throw new IllegalArgumentException("Resource may not be blank");
        }
        notNegative(amount);
    }
}

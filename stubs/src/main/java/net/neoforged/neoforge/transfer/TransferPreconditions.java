// Stand-in for NeoForge's net.neoforged.neoforge.transfer.TransferPreconditions: argument checks for transfer operations.
package net.neoforged.neoforge.transfer;

import net.neoforged.neoforge.transfer.resource.Resource;

public final class TransferPreconditions {
    public static void checkNonNegative(long amount) {
        if (amount < 0) {
            throw new IllegalArgumentException("Amount may not be negative, but was " + amount);
        }
    }

    public static void checkNonEmptyNonNegative(Resource resource, long amount) {
        if (resource.isEmpty()) {
            throw new IllegalArgumentException("Resource may not be empty");
        }
        checkNonNegative(amount);
    }
}

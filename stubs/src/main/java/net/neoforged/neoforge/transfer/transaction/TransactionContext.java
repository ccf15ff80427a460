// Stand-in for NeoForge's net.neoforged.neoforge.transfer.transaction.TransactionContext: an open transaction seen by the code that joins it.
package net.neoforged.neoforge.transfer.transaction;

public sealed interface TransactionContext permits Transaction {
    int depth();
}

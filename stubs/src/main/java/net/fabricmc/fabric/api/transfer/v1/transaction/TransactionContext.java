// Stand-in for the host type net.fabricmc.fabric.api.transfer.v1.transaction.TransactionContext (skeleton; members come from the callers).
package net.fabricmc.fabric.api.transfer.v1.transaction;

public class TransactionContext {
}

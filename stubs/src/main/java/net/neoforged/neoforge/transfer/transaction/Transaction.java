// Stand-in for the host type net.neoforged.neoforge.transfer.transaction.Transaction (skeleton; members come from the callers).
package net.neoforged.neoforge.transfer.transaction;

public class Transaction {
}

// Stand-in for the host type net.neoforged.neoforge.transfer.TransferPreconditions (skeleton; members come from the callers).
package net.neoforged.neoforge.transfer;

public class TransferPreconditions {
}

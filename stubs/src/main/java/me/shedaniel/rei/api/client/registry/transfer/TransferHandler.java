// Stand-in for the host type me.shedaniel.rei.api.client.registry.transfer.TransferHandler (skeleton; members come from the callers).
package me.shedaniel.rei.api.client.registry.transfer;

public class TransferHandler {
}

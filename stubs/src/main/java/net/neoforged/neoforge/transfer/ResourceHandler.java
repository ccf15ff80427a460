// Stand-in for the host type net.neoforged.neoforge.transfer.ResourceHandler (skeleton; members come from the callers).
package net.neoforged.neoforge.transfer;

public interface ResourceHandler<T> {
}

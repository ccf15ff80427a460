// Stand-in for the host type net.neoforged.neoforge.capabilities.BlockCapabilityCache (skeleton; members come from the callers).
package net.neoforged.neoforge.capabilities;

public class BlockCapabilityCache<T, U> {
}

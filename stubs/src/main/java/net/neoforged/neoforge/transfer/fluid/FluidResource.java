// Stand-in for the host type net.neoforged.neoforge.transfer.fluid.FluidResource (skeleton; members come from the callers).
package net.neoforged.neoforge.transfer.fluid;

public interface FluidResource {
}

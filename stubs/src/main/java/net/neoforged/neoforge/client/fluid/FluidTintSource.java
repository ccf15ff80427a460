// Stand-in for the host type net.neoforged.neoforge.client.fluid.FluidTintSource (skeleton; members come from the callers).
package net.neoforged.neoforge.client.fluid;

public class FluidTintSource {
}

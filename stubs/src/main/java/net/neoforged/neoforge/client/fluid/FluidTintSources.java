// Stand-in for the host type net.neoforged.neoforge.client.fluid.FluidTintSources (skeleton; members come from the callers).
package net.neoforged.neoforge.client.fluid;

public class FluidTintSources {
}

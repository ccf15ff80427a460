// Stand-in for the host type net.neoforged.neoforge.fluids.FluidType (skeleton; members come from the callers).
package net.neoforged.neoforge.fluids;

public class FluidType {
}

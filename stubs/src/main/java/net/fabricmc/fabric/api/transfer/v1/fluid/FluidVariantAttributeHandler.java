// Stand-in for the host type net.fabricmc.fabric.api.transfer.v1.fluid.FluidVariantAttributeHandler (skeleton; members come from the callers).
package net.fabricmc.fabric.api.transfer.v1.fluid;

public class FluidVariantAttributeHandler {
}

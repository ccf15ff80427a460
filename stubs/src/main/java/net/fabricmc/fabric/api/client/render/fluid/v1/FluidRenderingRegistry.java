// Stand-in for the host type net.fabricmc.fabric.api.client.render.fluid.v1.FluidRenderingRegistry (skeleton; members come from the callers).
package net.fabricmc.fabric.api.client.render.fluid.v1;

public class FluidRenderingRegistry {
}

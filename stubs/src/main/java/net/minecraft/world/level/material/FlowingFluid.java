// Stand-in for the host type net.minecraft.world.level.material.FlowingFluid (skeleton; members come from the callers).
package net.minecraft.world.level.material;

public class FlowingFluid {
}

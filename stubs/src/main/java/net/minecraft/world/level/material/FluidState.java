// Stand-in for the host type net.minecraft.world.level.material.FluidState (skeleton; members come from the callers).
package net.minecraft.world.level.material;

public class FluidState {
}

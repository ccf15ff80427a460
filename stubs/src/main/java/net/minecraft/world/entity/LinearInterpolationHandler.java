// Stand-in for the host type net.minecraft.world.entity.LinearInterpolationHandler (skeleton; members come from the callers).
package net.minecraft.world.entity;

public class LinearInterpolationHandler {
}

// Stand-in for the host type net.minecraft.world.entity.InterpolationHandler (skeleton; members come from the callers).
package net.minecraft.world.entity;

public class InterpolationHandler {
}

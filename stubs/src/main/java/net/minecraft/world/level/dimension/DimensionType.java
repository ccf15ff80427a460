// Stand-in for the host type net.minecraft.world.level.dimension.DimensionType (skeleton; members come from the callers).
package net.minecraft.world.level.dimension;

public class DimensionType {
}

// Stand-in for the host type net.minecraft.world.level.levelgen.placement.PlacementContext (skeleton; members come from the callers).
package net.minecraft.world.level.levelgen.placement;

public class PlacementContext {
}

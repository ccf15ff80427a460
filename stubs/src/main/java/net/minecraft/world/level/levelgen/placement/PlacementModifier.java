// Stand-in for the host type net.minecraft.world.level.levelgen.placement.PlacementModifier (skeleton; members come from the callers).
package net.minecraft.world.level.levelgen.placement;

public interface PlacementModifier {
}

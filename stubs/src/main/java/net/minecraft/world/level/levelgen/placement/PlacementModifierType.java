// Stand-in for the host type net.minecraft.world.level.levelgen.placement.PlacementModifierType (skeleton; members come from the callers).
package net.minecraft.world.level.levelgen.placement;

public interface PlacementModifierType<T> {
}

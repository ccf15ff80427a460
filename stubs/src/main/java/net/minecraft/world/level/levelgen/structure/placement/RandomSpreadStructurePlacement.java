// Stand-in for the host type net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement (skeleton; members come from the callers).
package net.minecraft.world.level.levelgen.structure.placement;

public class RandomSpreadStructurePlacement {
}

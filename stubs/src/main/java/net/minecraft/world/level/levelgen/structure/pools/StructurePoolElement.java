// Stand-in for the host type net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement (skeleton; members come from the callers).
package net.minecraft.world.level.levelgen.structure.pools;

public class StructurePoolElement {
}

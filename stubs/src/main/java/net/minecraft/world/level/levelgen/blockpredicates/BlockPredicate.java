// Stand-in for the host type net.minecraft.world.level.levelgen.blockpredicates.BlockPredicate (skeleton; members come from the callers).
package net.minecraft.world.level.levelgen.blockpredicates;

public class BlockPredicate {
}

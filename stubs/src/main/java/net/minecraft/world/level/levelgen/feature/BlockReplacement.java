// Stand-in for the host type net.minecraft.world.level.levelgen.feature.BlockReplacement (skeleton; members come from the callers).
package net.minecraft.world.level.levelgen.feature;

public class BlockReplacement {
}

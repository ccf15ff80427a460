// Stand-in for the host type net.minecraft.world.level.BlockGetter (skeleton; members come from the callers).
package net.minecraft.world.level;

public class BlockGetter {
}

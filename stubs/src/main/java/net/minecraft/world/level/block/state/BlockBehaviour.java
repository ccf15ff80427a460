// Stand-in for the host type net.minecraft.world.level.block.state.BlockBehaviour (skeleton; members come from the callers).
package net.minecraft.world.level.block.state;

public class BlockBehaviour {
}

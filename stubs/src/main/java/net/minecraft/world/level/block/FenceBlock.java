// Stand-in for the host type net.minecraft.world.level.block.FenceBlock (skeleton; members come from the callers).
package net.minecraft.world.level.block;

public class FenceBlock {
}

// Stand-in for the host type net.minecraft.world.level.block.CandleBlock (skeleton; members come from the callers).
package net.minecraft.world.level.block;

public class CandleBlock {
}

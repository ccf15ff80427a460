// Stand-in for the host type net.minecraft.world.phys.BlockHitResult (skeleton; members come from the callers).
package net.minecraft.world.phys;

public class BlockHitResult {
}

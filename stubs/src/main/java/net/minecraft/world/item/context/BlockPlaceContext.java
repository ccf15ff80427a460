// Stand-in for the host type net.minecraft.world.item.context.BlockPlaceContext (skeleton; members come from the callers).
package net.minecraft.world.item.context;

public class BlockPlaceContext {
}

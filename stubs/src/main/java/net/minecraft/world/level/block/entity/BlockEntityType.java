// Stand-in for the host type net.minecraft.world.level.block.entity.BlockEntityType (skeleton; members come from the callers).
package net.minecraft.world.level.block.entity;

public class BlockEntityType<T> {
}

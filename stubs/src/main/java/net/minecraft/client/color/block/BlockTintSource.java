// Stand-in for Minecraft's net.minecraft.client.color.block.BlockTintSource: the tint colour a block is drawn with.
package net.minecraft.client.color.block;

import net.minecraft.world.level.block.state.BlockState;

@FunctionalInterface
public interface BlockTintSource {
    int color(BlockState state);
}

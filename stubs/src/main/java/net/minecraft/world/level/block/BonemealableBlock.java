// Stand-in for Minecraft's net.minecraft.world.level.block.BonemealableBlock: marks blocks bone meal can grow.
package net.minecraft.world.level.block;

public interface BonemealableBlock {
}

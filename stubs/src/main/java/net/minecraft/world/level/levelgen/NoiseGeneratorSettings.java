// Stand-in for Minecraft's net.minecraft.world.level.levelgen.NoiseGeneratorSettings: the blocks and sea level of noise generation.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.block.state.BlockState;

public record NoiseGeneratorSettings(BlockState defaultBlock, BlockState defaultFluid, int seaLevel) {
}

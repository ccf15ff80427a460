// Stand-in for NeoForge's net.neoforged.neoforge.client.fluid.FluidTintSources: fluid tints made from block tints.
package net.neoforged.neoforge.client.fluid;

import net.minecraft.client.color.block.BlockTintSource;

public final class FluidTintSources {
    public static FluidTintSource of(BlockTintSource source) {
        return (fluidState, blockState) -> source.color(blockState);
    }
}

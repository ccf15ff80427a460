// Stand-in for NeoForge's net.neoforged.neoforge.client.fluid.FluidTintSource: the tint colour a fluid is drawn with.
package net.neoforged.neoforge.client.fluid;

import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/** NeoForge's fluid tint is also a block tint, so vanilla's fluid model takes it as one. */
@FunctionalInterface
public interface FluidTintSource extends BlockTintSource {
    int color(FluidState fluidState, BlockState blockState);

    @Override
    default int color(BlockState state) {
        return color(state.getFluidState(), state);
    }
}

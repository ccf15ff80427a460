// Stand-in for NeoForge's net.neoforged.neoforge.client.fluid.FluidTintSource: the tint colour a fluid is drawn with.
package net.neoforged.neoforge.client.fluid;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

@FunctionalInterface
public interface FluidTintSource {
    int color(FluidState fluidState, BlockState blockState);
}

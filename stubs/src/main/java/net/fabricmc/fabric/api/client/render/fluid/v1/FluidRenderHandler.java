// Stand-in for Fabric API's net.fabricmc.fabric.api.client.render.fluid.v1.FluidRenderHandler: draws one fluid block in place of the default renderer.
package net.fabricmc.fabric.api.client.render.fluid.v1;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.FluidRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public interface FluidRenderHandler {
    void renderFluid(FluidRenderer renderer, BlockPos pos, BlockAndTintGetter level, FluidRenderer.Output output,
                     BlockState blockState, FluidState fluidState);
}

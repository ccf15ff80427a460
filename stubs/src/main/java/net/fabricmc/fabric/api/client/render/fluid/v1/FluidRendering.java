// Stand-in for Fabric API's net.fabricmc.fabric.api.client.render.fluid.v1.FluidRendering: access to the default fluid rendering for handlers that wrap it.
package net.fabricmc.fabric.api.client.render.fluid.v1;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.FluidRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public final class FluidRendering {
    // The default rendering: the vanilla renderer tesselates the fluid into the output.
    public interface DefaultRenderer {
        default void render(FluidRenderer renderer, FluidRenderHandler handler, BlockAndTintGetter level, BlockPos pos,
                            FluidRenderer.Output output, BlockState blockState, FluidState fluidState) {
            renderer.tesselate(level, pos, output, blockState, fluidState);
        }
    }
}

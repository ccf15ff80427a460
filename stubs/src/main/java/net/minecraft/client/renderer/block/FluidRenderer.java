// Stand-in for Minecraft's FluidRenderer: tesselates fluids into an output by layer; with no models it emits nothing.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public class FluidRenderer {
    public void tesselate(BlockAndTintGetter level, BlockPos pos, Output output, BlockState blockState,
                          FluidState fluidState) {
    }

    @FunctionalInterface
    public interface Output {
        VertexConsumer getBuilder(ChunkSectionLayer layer);
    }
}

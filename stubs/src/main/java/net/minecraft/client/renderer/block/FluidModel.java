// Stand-in for Minecraft's FluidModel: the still, flowing and overlay materials of a fluid and how it is tinted.
package net.minecraft.client.renderer.block;

import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import org.jspecify.annotations.Nullable;

public class FluidModel {
    public record Unbaked(Material stillMaterial, Material flowingMaterial, @Nullable Material overlayMaterial,
                          @Nullable BlockTintSource tintSource, @Nullable CustomRenderer renderer) {
        public Unbaked(Material stillMaterial, Material flowingMaterial, @Nullable Material overlayMaterial,
                       @Nullable BlockTintSource tintSource) {
            this(stillMaterial, flowingMaterial, overlayMaterial, tintSource, null);
        }
    }

    @FunctionalInterface
    public interface CustomRenderer {
        boolean render(FluidRenderer renderer, FluidState fluidState, BlockAndTintGetter level, BlockPos pos,
                       FluidRenderer.Output output, BlockState blockState);
    }
}

// Stand-in for Minecraft's net.minecraft.client.resources.model.ModelManager: the baked block-state models.
package net.minecraft.client.resources.model;

import net.minecraft.client.renderer.block.BlockStateModelSet;

public class ModelManager {
    /// The client has its models once its resources have loaded; the stand-in's set answers an empty model for each state.
    private BlockStateModelSet blockStateModelSet = new BlockStateModelSet();

    public BlockStateModelSet getBlockStateModelSet() {
        return blockStateModelSet;
    }
}

// Stand-in for Minecraft's net.minecraft.client.resources.model.ModelManager: the baked block-state models.
package net.minecraft.client.resources.model;

import net.minecraft.client.renderer.block.BlockStateModelSet;
import org.jspecify.annotations.Nullable;

public class ModelManager {
    private @Nullable BlockStateModelSet blockStateModelSet;

    public @Nullable BlockStateModelSet getBlockStateModelSet() {
        return blockStateModelSet;
    }

    public void setBlockStateModelSet(BlockStateModelSet blockStateModelSet) {
        this.blockStateModelSet = blockStateModelSet;
    }
}

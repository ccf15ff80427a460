/*
 * A see-through block that adds no work of its own when removed and defers its skylight behaviour
 * to the vanilla transparent block.
 */
package me.welbevik.unbound.mc.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.TransparentBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class ModTransparentBlock extends TransparentBlock {
    public ModTransparentBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /**
     * The body is empty, so removing this block runs nothing from this method.
     */
    protected void affectNeighborsAfterRemoval(BlockState blockState, ServerLevel serverLevel, BlockPos blockPos, boolean bl) {
    }

    protected boolean propagatesSkylightDown(BlockState blockState) {
        return super.propagatesSkylightDown(blockState);
    }
}

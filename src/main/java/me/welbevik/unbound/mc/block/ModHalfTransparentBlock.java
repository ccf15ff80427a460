/*
 * Extends HalfTransparentBlock, leaves the removal effects on neighbours empty and forwards
 * skylight checks to the parent.
 */
package me.welbevik.unbound.mc.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.HalfTransparentBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class ModHalfTransparentBlock extends HalfTransparentBlock {
    public ModHalfTransparentBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /**
     * The body is empty, so nothing runs after removal and the parent's version is never called.
     */
    protected void affectNeighborsAfterRemoval(
            BlockState state,
            ServerLevel level,
            BlockPos pos,
            boolean movedByPiston
    ) {
    }

    protected boolean propagatesSkylightDown(BlockState state) {
        return super.propagatesSkylightDown(state);
    }
}

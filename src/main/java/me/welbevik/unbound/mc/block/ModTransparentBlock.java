package me.welbevik.unbound.mc.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.TransparentBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class ModTransparentBlock extends TransparentBlock {
    public ModTransparentBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    protected void onRemove(BlockState blockState, Level level, BlockPos blockPos, BlockState blockState2, boolean isMoving) {
        super.onRemove(blockState, level, blockPos, blockState2, isMoving);
        // Runs only when the block itself changes, not on a state change of the same block, and
        // only on the server.
        if (!blockState.is(blockState2.getBlock()) && level instanceof ServerLevel serverLevel) {
            affectNeighborsAfterRemoval(blockState, serverLevel, blockPos, isMoving);
        }
    }

    /**
     * Empty hook for subclasses; it receives only server-side removals.
     */
    protected void affectNeighborsAfterRemoval(BlockState blockState, ServerLevel serverLevel, BlockPos blockPos, boolean bl) {
    }

    protected boolean propagatesSkylightDown(BlockState blockState, BlockGetter blockGetter, BlockPos blockPos) {
        // Ignores the real world and position and answers from the state alone, so overriding the
        // one-argument form covers both.
        return propagatesSkylightDown(blockState);
    }

    protected boolean propagatesSkylightDown(BlockState blockState) {
        // Asks the parent with an empty getter at the origin, so surrounding blocks can never
        // affect the answer.
        return super.propagatesSkylightDown(blockState, level(), BlockPos.ZERO);
    }

    private static BlockGetter level() {
        return EmptyBlockGetter.INSTANCE;
    }
}

package me.welbevik.unbound.mc.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.HalfTransparentBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class ModHalfTransparentBlock extends HalfTransparentBlock {
    public ModHalfTransparentBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void onRemove(
            BlockState state,
            Level level,
            BlockPos pos,
            BlockState newState,
            boolean movedByPiston
    ) {
        // Unlike ModBlock, this ignores setBlock flags: the hook always runs after super, on the
        // server, when the block changes.
        super.onRemove(state, level, pos, newState, movedByPiston);
        if (!state.is(newState.getBlock())
                && level instanceof ServerLevel serverLevel) {
            affectNeighborsAfterRemoval(state, serverLevel, pos, movedByPiston);
        }
    }

    /**
     * No-op hook for subclasses.
     */
    protected void affectNeighborsAfterRemoval(
            BlockState state,
            ServerLevel level,
            BlockPos pos,
            boolean movedByPiston
    ) {
    }

    @Override
    protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
        return propagatesSkylightDown(state);
    }

    protected boolean propagatesSkylightDown(BlockState state) {
        // Empty getter at the origin, so the result depends only on the state.
        return super.propagatesSkylightDown(state, level(), BlockPos.ZERO);
    }

    private static BlockGetter level() {
        return EmptyBlockGetter.INSTANCE;
    }
}

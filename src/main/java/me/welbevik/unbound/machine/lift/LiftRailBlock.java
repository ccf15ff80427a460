/*
 * A thin full-height mast block. Placing it, or removing it, increments the level's lift version
 * counter through the lift registry, so anything comparing that counter sees that the rails
 * changed.
 */
package me.welbevik.unbound.machine.lift;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A lift mast; placing or removing one bumps the level's lift version. */
public class LiftRailBlock extends Block {

    /**
     * Centred 8×8-pixel post spanning the full block height.
     */
    private static final VoxelShape MAST = box(4, 0, 4, 12, 16, 12);

    public LiftRailBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState previous, boolean moved) {
        super.onPlace(state, level, pos, previous, moved);
        // Replacing a rail with another state of the same block leaves the version unchanged, so
        // only new rails count.
        if (level instanceof ServerLevel server && !previous.is(this)) {
            Lifts.of(server).touch();
        }
    }

    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean moved) {
        super.affectNeighborsAfterRemoval(state, level, pos, moved);
        // Every removal bumps the version, even when the block was moved.
        Lifts.of(level).touch();
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return MAST;
    }
}

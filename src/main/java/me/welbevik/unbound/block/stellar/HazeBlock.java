package me.welbevik.unbound.block.stellar;

import me.welbevik.unbound.block.TranslucentBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/** A translucent haze block. */
public class HazeBlock extends TranslucentBlock {

    public HazeBlock(BlockBehaviour.Properties properties) { super(properties); }

    /** Full brightness, so neighbours are not shaded by it. */
    @Override
    protected float getShadeBrightness(BlockState state, BlockGetter level, BlockPos pos) { return 1; }

    /** A haze with a thin and a thick band; faces are culled only between neighbours of the same band. */
    public static final class Rimmed extends HazeBlock {
        /** True for the thin band. */
        public static final BooleanProperty THIN = BooleanProperty.create("thin");

        public Rimmed(BlockBehaviour.Properties properties) {
            super(properties);
            // New haze blocks default to the thick band.
            registerDefaultState(stateDefinition.any().setValue(THIN, false));
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(THIN); }

        /**
         * is(this) matches only this exact block, so a plain HazeBlock or another Rimmed block
         * falls through to the parent rule.
         */
        @Override
        protected boolean skipRendering(BlockState state, BlockState adjacent, Direction side) {
            // Band-to-band only, so the boundary between bands stays visible.
            return adjacent.is(this) ? adjacent.getValue(THIN) == state.getValue(THIN) : super.skipRendering(state, adjacent, side);
        }
    }
}

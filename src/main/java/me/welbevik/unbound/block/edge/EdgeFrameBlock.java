/*
 * A plain block with a LIT property that the Edge ring counts as frame; EdgeRing.scan and
 * EdgeRing.floor both detect it by type.
 */
package me.welbevik.unbound.block.edge;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * A frame block of the Edge ring.
 */
public final class EdgeFrameBlock extends Block {
    public static final BooleanProperty LIT = BlockStateProperties.LIT;

    public EdgeFrameBlock(Properties properties) {
        super(properties);
        // Starts unlit; something outside this class sets LIT.
        registerDefaultState(stateDefinition.any().setValue(LIT, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(LIT);
    }
}

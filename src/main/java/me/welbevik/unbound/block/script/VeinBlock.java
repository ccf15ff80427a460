/*
 * A plain block whose only state is a phase from 0 to 3, starting at 0. It has no behaviour of its
 * own, so whatever changes the phase must set it on the state.
 */
package me.welbevik.unbound.block.script;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/** A scored vein in the stone with four phases. */
public final class VeinBlock extends Block {
    /**
     * The range is 0 to 3 inclusive, and setting any other value on the state throws.
     */
    public static final IntegerProperty PHASE = IntegerProperty.create("phase", 0, 3);

    public VeinBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(PHASE, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(PHASE);
    }
}

/*
 * Defines a plain block whose only state is the standard lit boolean, starting unlit.
 */
package me.welbevik.unbound.space.emitter;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * An orbital plate: a plain block with a lit state, unlit by default.
 */
public final class OrbitalPlateBlock extends Block {

    public static final BooleanProperty LIT = BlockStateProperties.LIT;

    public OrbitalPlateBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Plates start unlit until something sets LIT on them.
        registerDefaultState(stateDefinition.any().setValue(LIT, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // LIT has to be registered here; otherwise the setValue call in the constructor would
        // fail.
        builder.add(LIT);
    }
}

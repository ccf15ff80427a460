package me.welbevik.unbound.block.focus;

import me.welbevik.unbound.block.TranslucentBlock;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * Translucent glass of the Great Lens, drawn in one of four shades.
 */
public final class GreatLensGlassBlock extends TranslucentBlock {
    /** Shade of the glass, 0 to 3; 1 by default. */
    public static final IntegerProperty SHADE = IntegerProperty.create("shade", 0, 3);

    public GreatLensGlassBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(SHADE, 1));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        // SHADE must be registered here. Otherwise, setting it in the default state above would
        // throw, since the property would be unknown to the state.
        b.add(SHADE);
    }
}

/*
 * A glass version of the deck block: it carries the same style property, defaulting to STATION,
 * inherits TransparentBlock's see-through behaviour, and as a game-master block can only be placed
 * or broken by players allowed to use such blocks.
 */
package me.welbevik.unbound.block.aboard;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.GameMasterBlock;
import net.minecraft.world.level.block.TransparentBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public final class DeckGlassBlock extends TransparentBlock implements GameMasterBlock {
    public static final EnumProperty<DeckStyle> STYLE = DeckStyle.PROPERTY;

    public DeckGlassBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(STYLE, DeckStyle.STATION));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Without STYLE registered here, the setValue in the constructor would throw, because the
        // state definition would lack the property.
        builder.add(STYLE);
    }
}

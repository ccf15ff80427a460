/*
 * A plain full block whose only state is the shared deck style, defaulting to STATION; as a
 * game-master block, vanilla refuses placing or breaking it by players not allowed to use such
 * blocks.
 */
package me.welbevik.unbound.block.aboard;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.GameMasterBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public final class DeckBlock extends Block implements GameMasterBlock {
    /**
     * The same property object as DeckStyle.PROPERTY, so this block's states use the style key
     * shared with the other deck blocks.
     */
    public static final EnumProperty<DeckStyle> STYLE = DeckStyle.PROPERTY;

    public DeckBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(STYLE, DeckStyle.STATION));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(STYLE);
    }
}

package me.welbevik.unbound.space.station.own;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The desk of one of the station's works. Its state names the work, so one block serves the
 * storage, greenhouse, refinery and the rest; using it hands the held item to that work (see
 * {@link OwnWorks#use}).
 */
public class StationDeskBlock extends Block {

    public static final EnumProperty<OwnWorks.Work> WORK = EnumProperty.create("work", OwnWorks.Work.class);

    public StationDeskBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(WORK, OwnWorks.Work.STORAGE));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(WORK);
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                          Player player, InteractionHand hand, BlockHitResult hit) {
        // Every work takes what is held, an empty hand included, so the desk answers here for both.
        if (player instanceof ServerPlayer server) {
            OwnWorks.use(server, pos, state.getValue(WORK), stack);
        }
        return InteractionResult.SUCCESS;
    }
}

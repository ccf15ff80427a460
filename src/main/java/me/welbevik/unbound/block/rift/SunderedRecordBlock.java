package me.welbevik.unbound.block.rift;

import me.welbevik.unbound.space.rift.RiftEnd;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;

/// One of the Rift's Sundered Records, carved stone carrying a numbered fragment. Using it
/// reads that fragment.
public class SunderedRecordBlock extends Block {

    /// Which of the records this stone carries, counted from 1.
    public static final IntegerProperty RECORD = IntegerProperty.create("record", 1, RiftEnd.RECORDS);

    public SunderedRecordBlock(BlockBehaviour.Properties props) {
        super(props);
        registerDefaultState(stateDefinition.any().setValue(RECORD, 1));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(RECORD);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The server grants, rewards and sends the record; the client only swings.
        if (player instanceof ServerPlayer server) RiftEnd.read(server, pos, state.getValue(RECORD));
        return InteractionResult.SUCCESS;
    }
}

/*
 * Behaves as a plain facing block with no block entity, so its facing is its only state. A
 * server-side use passes the player and position to Interferometer.open. Facing is chosen at
 * placement toward the placer and follows structure rotation and mirroring.
 */
package me.welbevik.unbound.block.stellar;

import me.welbevik.unbound.space.stellar.Interferometer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

/** The hydrogen maser: the clock an interferometer session runs from. Using it starts a session. */
public final class HydrogenMaserBlock extends Block {
    /**
     * The vanilla horizontal facing property, so only the four side directions are possible.
     */
    public static final EnumProperty<Direction> FACING = HorizontalDirectionalBlock.FACING;

    public HydrogenMaserBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default is used unless getStateForPlacement or a structure sets another facing.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // A player looking south places the maser facing north, toward them.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The session pairs with the nearest receiver dish and opens the maser screen.
        if (player instanceof ServerPlayer server) Interferometer.open(server, pos);
        // SUCCESS is returned on the client too, so the arm swings there as well.
        return InteractionResult.SUCCESS;
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring is done as a rotation: LEFT_RIGHT turns a south-facing maser to face north.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }
}

/*
 * A half-height crew bunk that keeps one horizontal facing. Placement turns it back toward the
 * player, and structure rotation and mirroring carry that facing along. Using it on the server
 * passes the position, state and facing to OwnModules.bunk.
 */
package me.welbevik.unbound.space.station.own;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A crew bunk. Using it sets the owner's respawn beside it, facing the way the bunk faces (see
 * {@link OwnModules#bunk}).
 */
public class StationBunkBlock extends Block {

    /**
     * Horizontal facing only, so the bunk never points up or down.
     */
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;

    /** A low berth, so it can be stood on and walked past. */
    private static final VoxelShape SHAPE = Block.box(0, 0, 0, 16, 9, 16);

    public StationBunkBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // NORTH applies only where getStateForPlacement is not consulted.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The placer's look direction is reversed, so a player looking north places a bunk facing
        // south, toward them.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // A single box serves every facing, because it fills the whole 16 by 16 footprint and only
        // its height is cut to 9.
        return SHAPE;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Only a server player acts; on the client the SUCCESS below just lets the hand swing.
        if (player instanceof ServerPlayer server) {
            OwnModules.bunk(server, pos, state, state.getValue(FACING));
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Station layouts are placed turned, so the bunk turns with them.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring becomes a rotation chosen from the current facing: a facing on the mirrored
        // axis turns 180 degrees, so NORTH under LEFT_RIGHT becomes SOUTH, while one across that
        // axis stays as it is.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }
}

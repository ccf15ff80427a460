/*
 * Behaves as a facing block with a LIT flag and a ScriptCacheBlockEntity that holds the cache's
 * data. A server-side use hands the player and position to Scribe.openCache, and the block's
 * scheduled tick turns LIT back off. FACING is chosen at placement and follows structure rotation
 * and mirroring.
 */
package me.welbevik.unbound.block.script;

import me.welbevik.unbound.script.Scribe;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * A cache sealed by a phrase: it gives its loot once to each player who has read the phrase.
 * It lights while opening and goes dark again on its scheduled tick.
 */
public final class ScriptCacheBlock extends Block implements EntityBlock {
    /**
     * Set at placement to face the placer, and kept in step by rotate and mirror below.
     */
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * Defaults to false; this class only ever clears it, in the tick below.
     */
    public static final BooleanProperty LIT = BlockStateProperties.LIT;

    public ScriptCacheBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Both properties must be declared in createBlockStateDefinition, or setValue here throws.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(LIT, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, LIT);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // A player looking east places the cache facing west, its front toward them.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Each cache gets its own entity, so phrase, loot table and takers are kept per position.
        return new ScriptCacheBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Scribe decides between refusing, showing the phrase and giving the share.
        if (player instanceof ServerPlayer server) Scribe.openCache(server, pos);
        // SUCCESS is returned on the client too, where Scribe is not called, so the arm swings
        // without waiting for the server.
        return InteractionResult.SUCCESS;
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Scheduled by Scribe.openCache when it lights the cache.
        if (state.getValue(LIT)) level.setBlock(pos, state.setValue(LIT, false), Block.UPDATE_ALL);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // A CLOCKWISE_90 rotation turns a north-facing cache to face east.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring is done as a rotation: FRONT_BACK turns an east-facing cache to west and
        // leaves a north-facing one as it is.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }
}

package me.welbevik.unbound.block.script;

import me.welbevik.unbound.block.dungeon.DungeonFx;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.script.Tablets;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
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
 * The Ringwright's niche, where a tablet waits. A sealed niche passes for plain stone until a
 * mystery unseals it; an open one hands its tablet out and glows for a while after.
 */
public final class NicheBlock extends Block implements EntityBlock {
    /** The opening's side; tablets and rings come out of it. */
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    /** Disguised and closed; only {@link #unseal} opens it. */
    public static final BooleanProperty SEALED = BooleanProperty.create("sealed");
    public static final BooleanProperty LIT = BlockStateProperties.LIT;

    /** Ticks an unsealed niche glows before its scheduled tick dims it. */
    private static final int GLOW = 80;

    public NicheBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(SEALED, false)
                .setValue(LIT, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, SEALED, LIT);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new NicheBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // A sealed niche must not give itself away, so the use passes as on plain stone.
        if (state.getValue(SEALED)) return InteractionResult.PASS;
        if (player instanceof ServerPlayer server) Tablets.take(server, pos);
        return InteractionResult.SUCCESS;
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Every light-up schedules this tick; it only dims the niche.
        if (state.getValue(LIT)) level.setBlock(pos, state.setValue(LIT, false), Block.UPDATE_ALL);
    }

    /** Opens a sealed niche: the disguise crumbles away and the niche glows for a while. */
    public static void unseal(ServerLevel level, BlockPos pos, BlockState state) {
        if (!(state.getBlock() instanceof NicheBlock) || !state.getValue(SEALED)) return;
        level.setBlock(pos, state.setValue(SEALED, false).setValue(LIT, true), Block.UPDATE_ALL);
        level.scheduleTick(pos, state.getBlock(), GLOW);
        DungeonFx.crumble(level, pos);
        level.playSound(null, pos, ModSounds.of("act.script.seal.crumble"), SoundSource.BLOCKS, 0.8F, 0.6F);
        level.playSound(null, pos, ModSounds.layer(SoundEvents.AMETHYST_BLOCK_RESONATE), SoundSource.BLOCKS, 1.2F, 0.8F);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }
}

package me.welbevik.unbound.block.dungeon;

import me.welbevik.unbound.creature.boss.BossParticle;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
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

/**
 * The source of a beam puzzle. Every second it casts its beam along FACING, turning at each
 * {@link MirrorBlock} it meets, and feeds the {@link BeamReceiverBlock} the beam ends on.
 */
public final class BeamEmitterBlock extends Block {

    /** Beams only travel level, since mirrors only turn them sideways. */
    public static final EnumProperty<Direction> FACING = HorizontalDirectionalBlock.FACING;

    /** Longest beam, counted in cells over all its legs. */
    public static final int RANGE = 32;

    /**
     * Ticks between casts. Casts land on multiples of it, so every other one meets the lit
     * receiver's 40-tick repeat.
     */
    private static final int PERIOD = 20;

    public BeamEmitterBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The beam leaves the face turned away from the placer.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection());
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        if (level instanceof ServerLevel server) schedule(server, pos);
    }

    @Override
    protected boolean isRandomlyTicking(BlockState state) {
        // Emitters laid by a structure get no onPlace; a random tick starts their casting.
        return true;
    }

    @Override
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // A tick already waiting for this emitter is not doubled by scheduling again.
        schedule(level, pos);
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        cast(level, pos, state.getValue(FACING));
        schedule(level, pos);
    }

    private void schedule(ServerLevel level, BlockPos pos) {
        level.scheduleTick(pos, this, PERIOD - (int) Math.floorMod(level.getGameTime(), (long) PERIOD));
    }

    /** Follows the beam from the emitter until something stops it, feeding a receiver it ends on. */
    private static void cast(ServerLevel level, BlockPos pos, Direction facing) {
        Direction travel = facing;
        BlockPos.MutableBlockPos at = pos.mutable();
        BossParticle glint = DungeonFx.particle(level, BossParticle.Kind.SPECK, 1.0f);
        for (int step = 0; step < RANGE; step++) {
            at.move(travel);
            BlockState state = level.getBlockState(at);
            if (state.getBlock() instanceof MirrorBlock mirror) {
                Direction next = mirror.reflect(travel);
                // A mirror that cannot turn the beam swallows it.
                if (next == null) return;
                travel = next;
            } else if (state.getBlock() instanceof BeamReceiverBlock receiver) {
                receiver.feed(level, at.immutable());
                return;
            } else if (!state.getCollisionShape(level, at).isEmpty()) {
                return;
            }
            DungeonFx.emit(level, glint, at.getX() + 0.5, at.getY() + 0.5, at.getZ() + 0.5, 1, 0, 0, 0, 0);
        }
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

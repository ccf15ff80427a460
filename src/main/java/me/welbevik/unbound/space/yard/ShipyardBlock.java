/*
 * Drives a shipyard multiblock from a single controller block whose state holds a horizontal
 * facing and an assembled flag. On the server, using the unassembled controller asks
 * ShipyardStructure for the missing pieces. An empty list leads to assemble, which builds the
 * structure, sets ASSEMBLED and plays sound and particle effects. Otherwise the player is told how
 * many pieces are missing and each gap is marked with particles. Using the assembled controller
 * opens ShipyardWork instead, and breaking it while assembled takes the structure down. The facing
 * is passed to every ShipyardStructure call, so pieces are placed and checked relative to the
 * controller's orientation.
 */
package me.welbevik.unbound.space.yard;

import java.util.List;

import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.space.ship.ShipUpkeep;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * The shipyard controller.
 *
 * <ul>
 *   <li>Use on the unassembled yard checks the structure with
 *       {@link ShipyardStructure#missing}: missing pieces are reported and
 *       marked with particles, and a complete structure is assembled.</li>
 *   <li>Use on the assembled yard opens the work screen.</li>
 *   <li>Breaking it takes the assembled structure down.</li>
 * </ul>
 *
 * <p>The controller itself renders {@link RenderShape#INVISIBLE} behind a slim
 * collision shape.
 */
public final class ShipyardBlock extends Block implements EntityBlock {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * Decides which branch use takes. In this class it is set only by assemble and cleared only by
     * disassemble when gantryMax is non-null.
     */
    public static final BooleanProperty ASSEMBLED = BooleanProperty.create("assembled");

    /** Low collision box for the controller. */
    private static final VoxelShape SHAPE =
            Block.box(1.0, 0.0, 1.0, 15.0, 13.0, 15.0);

    /** A shipyard GUI translation under {@code gui.unbound.shipyard.}. */
    static Component text(String key, Object... args) {
        // The extra args are passed through as format arguments of the translation.
        return Component.translatable("gui.unbound.shipyard." + key, args);
    }

    public ShipyardBlock(BlockBehaviour.Properties props) {
        super(props);
        // A new controller starts facing north and unassembled. Placement then overrides the
        // facing.
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(ASSEMBLED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, ASSEMBLED);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // Takes the opposite of the placer's look direction, so the controller faces the player. A
        // player looking south gets a north-facing controller.
        return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection().getOpposite());
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ShipyardBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // One lambda serves any requested type. The instanceof check skips other entities, and the
        // level side picks clientTick or serverTick.
        return (lvl, pos, blockState, be) -> {
            if (be instanceof ShipyardBlockEntity yard) {
                if (lvl.isClientSide()) ShipyardBlockEntity.clientTick(lvl, pos, blockState, yard);
                else ShipyardBlockEntity.serverTick(lvl, pos, blockState, yard);
            }
        };
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return use(state, level, pos, player);
    }

    public InteractionResult use(BlockState state, Level level, BlockPos pos, Player player) {
        // On the client, or for a non-server player, nothing changes. SUCCESS is still returned so
        // the interaction counts as handled.
        if (!(level instanceof ServerLevel server) || !(player instanceof ServerPlayer sp)) {
            return InteractionResult.SUCCESS;
        }
        // Built: the controller opens the work screen.
        if (state.getValue(ASSEMBLED)) {
            ShipyardWork.open(sp, pos);
            return InteractionResult.SUCCESS;
        }
        // The list is read from the blocks now in the world. Assembly proceeds only when it is
        // empty.
        List<ShipyardStructure.Piece> missing = ShipyardStructure.missing(level, pos, state.getValue(FACING));
        if (missing.isEmpty()) {
            assemble(server, pos, state);
            return InteractionResult.SUCCESS;
        }

        // Report what is missing and mark each gap with particles.
        Notice.send(sp, Notice.Kind.DENY, ShipUpkeep.message("yard_missing", missing.size()));
        for (ShipyardStructure.Piece piece : missing) {
            // Each piece's position is computed from the controller position and its facing, so
            // the marker lands where that piece belongs.
            BlockPos at = piece.at(pos, state.getValue(FACING));
            // These particles go to this player only: three motes at the block centre, yellow for
            // crane pieces and cyan for the rest.
            server.sendParticles(sp,
                    new BossParticle(BossParticle.Kind.MOTE,
                            piece.shape() == ShipyardPartBlock.Shape.CRANE ? 0xFFD23C : 0x5CE0F0, 1.4F),
                    true, false, at.getX() + 0.5, at.getY() + 0.5, at.getZ() + 0.5, 3, 0.2, 0.2, 0.2, 0.0);
        }
        // A null player makes the deny sound audible to everyone nearby, the user included.
        level.playSound(null, pos, ModSounds.of("act.yard.deny"), SoundSource.BLOCKS, 0.6F, 0.7F);
        return InteractionResult.SUCCESS;
    }

    /** Builds the structure, flags the controller assembled, and plays the effects. */
    void assemble(ServerLevel level, BlockPos pos, BlockState state) {
        Direction facing = state.getValue(FACING);
        // The structure is built first, and then the controller's state is rewritten with
        // UPDATE_ALL so neighbours and clients see the assembled flag.
        ShipyardStructure.assemble(level, pos, facing);
        level.setBlock(pos, state.setValue(ASSEMBLED, true), Block.UPDATE_ALL);
        level.playSound(null, pos, ModSounds.of("act.yard.assemble"), SoundSource.BLOCKS, 1.0F, 0.9F);
        level.playSound(null, pos, ModSounds.layer(SoundEvents.ANVIL_PLACE), SoundSource.BLOCKS, 0.5F, 0.6F);

        // A ring at the slip and a gleam over every piece of the structure.
        Vec3 slip = ShipyardStructure.slip(pos, facing);
        level.sendParticles(new BossParticle(BossParticle.Kind.RING, 0x5CE0F0, 4.0F),
                slip.x, slip.y + 0.1, slip.z, 1, 0.0, 0.0, 0.0, 0.0);
        for (ShipyardStructure.Piece piece : ShipyardStructure.pieces()) {
            BlockPos at = piece.at(pos, facing);
            level.sendParticles(new BossParticle(BossParticle.Kind.GLEAM,
                            piece.shape() == ShipyardPartBlock.Shape.CRANE ? 0xFFD23C : 0x9CF0FF, 1.0F),
                    at.getX() + 0.5, at.getY() + 1.05, at.getZ() + 0.5, 1, 0.3, 0.0, 0.3, 0.0);
        }
        for (ServerPlayer near : level.players()) {
            // This compares squared distance to the controller's block corner against 1024, so
            // players within 32 blocks get the ready notice.
            if (near.distanceToSqr(pos.getX(), pos.getY(), pos.getZ()) < 32 * 32) {
                Notice.send(near, Notice.Kind.DONE, ShipUpkeep.message("yard_ready"));
            }
        }
    }

    /** Takes the structure down around the controller; with a non-null
     *  {@code gantryMax} the controller is also flagged unassembled. */
    void disassemble(Level level, BlockPos pos, @Nullable BlockPos gantryMax) {
        BlockState state = level.getBlockState(pos);
        // Re-reads the state from the level and returns early if the block here is no longer a
        // controller. FACING exists only on this block's state.
        if (!(state.getBlock() instanceof ShipyardBlock)) return;
        ShipyardStructure.disassemble(level, pos, state.getValue(FACING), gantryMax);
        // With a null gantryMax, as on the break path, the flag is left untouched. Otherwise it is
        // cleared only if it was set.
        if (gantryMax != null && state.getValue(ASSEMBLED)) {
            level.setBlock(pos, state.setValue(ASSEMBLED, false), Block.UPDATE_ALL);
        }
    }

    /** Breaking the controller takes the assembled structure with it. */
    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        if (state.getValue(ASSEMBLED)) {
            // playerWillDestroy runs before the block is removed, so the state disassemble
            // re-reads is still this controller.
            disassemble(level, pos, null);
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // Nothing is drawn for the controller itself. SHAPE, 14 by 13 by 14 pixels, still supplies
        // the collision and outline.
        return RenderShape.INVISIBLE;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return SHAPE;
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // The mirror is converted into the equivalent rotation for the current facing, which the
        // rotate override above then applies.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }
}

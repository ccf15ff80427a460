package me.welbevik.unbound.space.emitter;

import me.welbevik.unbound.space.station.own.OwnLift;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;

/**
 * The Orbital Heart, the core of an emitter. Its stage is kept in the block state so the light
 * level and the renderer follow it; the work itself is {@link EmitterWork}'s.
 */
public final class OrbitalHeartBlock extends Block implements EntityBlock {

    /**
     * The emitter's life, in order: the ordinal is what the emitter screen is sent, so the order
     * must not change.
     */
    public enum Stage implements StringRepresentable {
        /** The structure is not whole. */
        IDLE("idle"),
        /** Whole and lit, taking the cost of a station. */
        READY("ready"),
        /** Paid and counting down to the launch. */
        CHARGING("charging"),
        /** Linked to its built station. */
        ACTIVE("active");

        private final String name;

        Stage(String name) {
            this.name = name;
        }

        @Override
        public String getSerializedName() {
            return name;
        }
    }

    public static final EnumProperty<Stage> STAGE = EnumProperty.create("stage", Stage.class);

    public OrbitalHeartBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(STAGE, Stage.IDLE));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(STAGE);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new OrbitalHeartBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Only the server runs the emitter; clients just draw the state they are sent.
        if (level.isClientSide()) {
            return null;
        }
        return (lvl, pos, blockState, be) -> {
            if (be instanceof OrbitalHeartBlockEntity heart) {
                EmitterWork.tick(lvl, pos, blockState, heart);
            }
        };
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The client only reports success; the server checks the structure or opens the screen.
        if (player instanceof ServerPlayer server) {
            EmitterWork.use(server, pos);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public void stepOn(Level level, BlockPos pos, BlockState state, Entity entity) {
        // Standing still on an active heart rides the beam up to its station; OwnLift checks the
        // stage and counts the hold on this per-tick call.
        if (!level.isClientSide() && entity instanceof ServerPlayer player) {
            OwnLift.stand(player, pos, true);
        }
        super.stepOn(level, pos, state, entity);
    }
}

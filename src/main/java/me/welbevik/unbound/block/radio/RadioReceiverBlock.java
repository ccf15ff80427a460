package me.welbevik.unbound.block.radio;

import java.util.ArrayList;
import java.util.List;

import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.radio.RadioWork;
import me.welbevik.unbound.registry.ModItems;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * The receiver core: the block a player places and clicks, and whose block entity holds the
 * antenna's state. Once the rest of the structure is in place it assembles and turns invisible.
 */
public final class RadioReceiverBlock extends Block implements EntityBlock {

    /** Whether the structure around this core is complete and assembled. */
    public static final BooleanProperty ASSEMBLED = BooleanProperty.create("assembled");
    /** Whether there is a buffered signal; shown in the probe. */
    public static final BooleanProperty SIGNAL = BooleanProperty.create("signal");

    /** Hit shape of an assembled core. */
    private static final VoxelShape COLUMN = Block.column(12, 0, 16);

    public RadioReceiverBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(ASSEMBLED, false)
                .setValue(SIGNAL, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(ASSEMBLED, SIGNAL);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new RadioReceiverBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The ticker is chosen per state. Setting or clearing ASSEMBLED switches listening on or
        // off, and clients never tick.
        if (level.isClientSide() || !state.getValue(ASSEMBLED)) return null;
        return (blockLevel, pos, blockState, entity) -> {
            // staggered by position so the receivers don't all listen in the same tick
            if ((blockLevel.getGameTime() + pos.asLong()) % 20 != 0) return;
            if (entity instanceof RadioReceiverBlockEntity stack && blockLevel instanceof ServerLevel server) {
                me.welbevik.unbound.radio.RadioWork.listen(server, pos, blockState, stack);
            }
        };
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity by, ItemStack stack) {
        super.setPlacedBy(level, pos, state, by, stack);
        if (level instanceof ServerLevel server) completed(server, pos, by);
    }

    /** @return whether this assembled the stack; does nothing unless {@code pos} holds an unassembled core with no pieces missing. */
    boolean completed(ServerLevel level, BlockPos pos, @Nullable LivingEntity by) {
        BlockState state = level.getBlockState(pos);
        // Stops a second assembly, and stops work when the position no longer holds this block.
        if (state.getBlock() != this || state.getValue(ASSEMBLED)) return false;
        if (!RadioStructure.missing(level, pos).isEmpty()) return false;
        assemble(level, pos, state, by);
        return true;
    }

    private void assemble(ServerLevel level, BlockPos pos, BlockState state, @Nullable LivingEntity by) {
        // the structure pieces are converted before the core's state changes
        RadioStructure.assemble(level, pos);

        // ASSEMBLED is set only after the pieces are converted. This switches the model to
        // invisible and starts the ticker.
        level.setBlock(pos, state.setValue(ASSEMBLED, true), Block.UPDATE_ALL);
        if (level.getBlockEntity(pos) instanceof RadioReceiverBlockEntity stack) {
            // The assembly stamp is synced to clients together with the block entity.
            stack.assembled(level.getGameTime());
        }

        // Both sounds and the particles are centred one and a half blocks above the core, spread
        // 2.6 blocks sideways and 0.8 vertically.
        level.playSound(null, pos, ModSounds.of("act.radio.assemble"), SoundSource.BLOCKS, 1f, 0.8f);
        level.playSound(null, pos, ModSounds.layer(SoundEvents.ANVIL_PLACE), SoundSource.BLOCKS, 0.4f, 0.5f);
        level.sendParticles(new BossParticle(BossParticle.Kind.SPARK, 0x7FE8FF, 1.2f),
                pos.getX() + 0.5, pos.getY() + 1.5, pos.getZ() + 0.5, 48, 2.6, 0.8, 2.6, 0.02);
        level.sendParticles(new BossParticle(BossParticle.Kind.MOTE, 0xFFD25A, 1.0f),
                pos.getX() + 0.5, pos.getY() + 1.5, pos.getZ() + 0.5, 32, 2.6, 0.8, 2.6, 0.02);

        // Only a server player is credited. A null or non-player placer assembles silently.
        if (by instanceof ServerPlayer player) RadioWork.built(player);
    }

    /**
     * Folds the stack back. {@code reason} is the piece whose removal triggered it, or null when
     * the core itself is being removed; only in the first case is the core's state reset here.
     */
    void disassemble(Level level, BlockPos pos, @Nullable BlockPos reason) {
        BlockState state = level.getBlockState(pos);
        // When the core itself is being removed (reason null), its state is left as is. The guard
        // also skips a core that is already unassembled.
        if (reason != null && state.getBlock() == this && state.getValue(ASSEMBLED)) {
            level.setBlock(pos, state.setValue(ASSEMBLED, false).setValue(SIGNAL, false), Block.UPDATE_ALL);
        }
        // Pieces are folded back after the core's state is reset.
        RadioStructure.disassemble(level, pos, reason);
        // Only the server tells RadioWork the receiver is gone.
        if (level instanceof ServerLevel server) RadioWork.dismantled(server, pos);
        level.playSound(null, pos, ModSounds.of("act.radio.dismantle"), SoundSource.BLOCKS, 1f, 0.7f);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return use(state, level, pos, player);
    }

    /** The pieces forward their item clicks here as well. See {@link RadioPartBlock#useItemOn}. */
    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                          Player player, InteractionHand hand, BlockHitResult hit) {
        return useItem(state, level, pos, player, stack);
    }

    /**
     * The Spectrograph on an assembled receiver hands the player over to {@link RadioWork#light};
     * anything else falls through to the empty-hand use.
     */
    InteractionResult useItem(BlockState state, Level level, BlockPos pos, Player player, ItemStack stack) {
        // Any other item, or an unassembled core, falls through to use via useWithoutItem.
        if (!state.getValue(ASSEMBLED) || !stack.is(ModItems.SPECTROGRAPH.get())) {
            return InteractionResult.TRY_WITH_EMPTY_HAND;
        }
        if (player instanceof ServerPlayer sp) {
            me.welbevik.unbound.radio.RadioWork.light(sp, pos);
        }
        // SUCCESS on both sides, so the client swings while only the server opens the light view.
        return InteractionResult.SUCCESS;
    }

    InteractionResult use(BlockState state, Level level, BlockPos pos, Player player) {
        // an unassembled core leaves a held block to be placed
        if (!state.getValue(ASSEMBLED) && player.getMainHandItem().getItem() instanceof BlockItem) {
            return InteractionResult.PASS;
        }
        if (!(level instanceof ServerLevel server) || !(player instanceof ServerPlayer sp)) {
            // The client reports success without acting. The server decides what happens.
            return InteractionResult.SUCCESS;
        }
        if (!state.getValue(ASSEMBLED)) {
            List<RadioStructure.Piece> missing = RadioStructure.missing(level, pos);
            if (missing.isEmpty()) {
                // all pieces present: assemble now
                assemble(server, pos, state, sp);
            } else {
                // Counts missing mast pieces. For example, 5 missing with 2 masts sends 3 and 2,
                // non-mast count first.
                long mast = missing.stream().filter(RadioStructure.Piece::mast).count();
                Notice.send(sp, Notice.Kind.DENY,
                        Component.translatable("message.unbound.radio.unfinished", missing.size() - mast, mast));
                level.playSound(null, pos, ModSounds.of("act.radio.deny"), SoundSource.BLOCKS, 0.6f, 0.7f);
            }
            // A denied click still counts as handled, so nothing else runs on it.
            return InteractionResult.SUCCESS;
        }
        RadioWork.open(sp, pos);
        return InteractionResult.SUCCESS;
    }

    /** Probe lines: the missing pieces while unassembled, otherwise the listening state and the buffer indicator. */
    public static List<Component> probe(Level level, BlockPos pos, BlockState state, RadioReceiverBlockEntity stack) {
        String key = "radio.unbound.probe.";
        if (!state.getValue(ASSEMBLED)) {
            List<RadioStructure.Piece> missing = RadioStructure.missing(level, pos);
            long mast = missing.stream().filter(RadioStructure.Piece::mast).count();
            // The same counts as the chat notice, non-mast first.
            return List.of(Component.translatable(key + "unfinished", missing.size() - mast, mast)
                    .withStyle(ChatFormatting.GOLD));
        }
        List<Component> lines = new ArrayList<>();
        // Reads the block entity flag, which is synced with the update tag.
        lines.add(stack.active()
                ? Component.translatable(key + "listening").withStyle(ChatFormatting.AQUA)
                : Component.translatable(key + "idle").withStyle(ChatFormatting.GRAY));
        // The buffer line follows the SIGNAL block-state property, not the buffer field.
        if (state.getValue(SIGNAL)) {
            lines.add(Component.translatable(key + "buffer").withStyle(ChatFormatting.GOLD));
        }
        return lines;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // unassembled: the plain placed model; assembled: hidden
        return state.getValue(ASSEMBLED)
                ? RenderShape.INVISIBLE
                : RenderShape.MODEL;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Unassembled it is a full cube, assembled a 12-wide full-height column.
        return state.getValue(ASSEMBLED) ? COLUMN : Shapes.block();
    }

    @Override
    protected boolean propagatesSkylightDown(BlockState state) {
        // an assembled core lets skylight through
        return state.getValue(ASSEMBLED);
    }
}

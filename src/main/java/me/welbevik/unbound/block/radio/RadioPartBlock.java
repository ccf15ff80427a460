/*
 * Fills a mast or dish position inside a radio stack as an invisible placeholder, and its MAST
 * flag records which of the two it represents. Clicks locate the receiver core through
 * RadioStructure.coreOf using that flag and hand off to the core's useItem or use; when no
 * receiver core is found they fall through. Removing a piece from an assembled stack makes the
 * core disassemble, and drops and pick-block both give back the mast or dish item the piece
 * replaced. Only mast pieces have a hit shape.
 */
package me.welbevik.unbound.block.radio;

import java.util.List;

import me.welbevik.unbound.registry.ModRadio;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * An invisible stand-in for a mast or dish block in a radio stack. Clicks and probes are forwarded
 * to the receiver core, and it drops the block it stands for.
 */
public final class RadioPartBlock extends Block {

    /**
     * This flag is passed to RadioStructure.coreOf as the mast argument, so it decides how the
     * core is found as well as which block original returns.
     */
    public static final BooleanProperty MAST = BooleanProperty.create("mast");

    /**
     * A centred column 10 pixels wide spanning the full block height, used only as the hit shape
     * of mast pieces; dish pieces have no shape at all.
     */
    private static final VoxelShape COLUMN = Block.column(10, 0, 16);

    public RadioPartBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // With the default of false, a piece stands for the dish unless MAST is set when it is
        // placed.
        registerDefaultState(stateDefinition.any().setValue(MAST, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(MAST);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return state.getValue(MAST) ? COLUMN : Shapes.empty();
    }

    // Nothing is drawn here, so there is no visual shape either.
    @Override
    protected VoxelShape getVisualShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.empty();
    }

    @Override
    protected boolean propagatesSkylightDown(BlockState state) {
        // Together with the empty visual shape and a shade brightness of 1, this keeps a block
        // that draws nothing from dimming light around it.
        return true;
    }

    @Override
    protected float getShadeBrightness(BlockState state, BlockGetter level, BlockPos pos) {
        return 1f;
    }

    /** The block this piece stands for — the mast or the dish. */
    private static Block original(BlockState state) {
        return state.getValue(MAST) ? ModRadio.MAST.get() : ModRadio.DISH.get();
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                          Player player, InteractionHand hand, BlockHitResult hit) {
        BlockPos core = RadioStructure.coreOf(level, pos, state.getValue(MAST));
        if (core == null || !(level.getBlockState(core).getBlock() instanceof RadioReceiverBlock receiver)) {
            // TRY_WITH_EMPTY_HAND sends the click on to useWithoutItem, which repeats the core
            // lookup and returns PASS if there is still no receiver.
            return InteractionResult.TRY_WITH_EMPTY_HAND;
        }
        // The core's own state is passed, not this piece's, because useItem checks the core's
        // ASSEMBLED flag.
        return receiver.useItem(level.getBlockState(core), level, core, player, stack);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        BlockPos core = RadioStructure.coreOf(level, pos, state.getValue(MAST));
        if (core == null || !(level.getBlockState(core).getBlock() instanceof RadioReceiverBlock receiver)) {
            return InteractionResult.PASS;
        }
        return receiver.use(level.getBlockState(core), level, core, player);
    }

    /**
     * Removing a piece of an assembled stack (replaced by something other than another piece)
     * disassembles the whole stack.
     */
    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean moved) {
        BlockPos core = RadioStructure.coreOf(level, pos, state.getValue(MAST));
        if (core != null && level.getBlockState(core).getBlock() instanceof RadioReceiverBlock receiver
                && level.getBlockState(core).getValue(RadioReceiverBlock.ASSEMBLED)
                && !level.getBlockState(pos).is(this)) {
            // Passing pos as the reason makes disassemble clear the core's ASSEMBLED and SIGNAL
            // flags itself.
            receiver.disassemble(level, core, pos);
        }
        super.affectNeighborsAfterRemoval(state, level, pos, moved);
    }

    /** Drops the mast or dish block this piece stands for. */
    @Override
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder builder) {
        // The loot context is ignored, so one mast or dish item drops whatever tool was used.
        return List.of(new ItemStack(original(state)));
    }

    /** Pick-block yields the mast or dish block this piece stands for. */
    @Override
    protected ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state, boolean includePlayer) {
        return new ItemStack(original(state));
    }

    /** See {@link RadioFrameBlock#probe}. */
    public static java.util.List<Component> probe(Level level, BlockPos pos, BlockState state) {
        BlockPos core = RadioStructure.coreOf(level, pos, state.getValue(MAST));
        // Unlike RadioFrameBlock.probe, assembled cores are not skipped here, so an assembled
        // stack reports its listening and buffer lines through its pieces.
        if (core == null || !(level.getBlockEntity(core) instanceof RadioReceiverBlockEntity stack)) {
            return java.util.List.of();
        }
        return RadioReceiverBlock.probe(level, core, level.getBlockState(core), stack);
    }
}

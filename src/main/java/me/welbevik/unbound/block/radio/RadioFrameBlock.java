package me.welbevik.unbound.block.radio;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;

/**
 * A structural radio part (mast or dish trim). It has no function of its own — it only relays
 * use-clicks and the finishing touch up to whichever {@link RadioReceiverBlock} stack it sits in.
 */
public class RadioFrameBlock extends Block {

    /**
     * Passed to RadioStructure.coreOf on every lookup, so this flag decides which core a frame
     * block is matched to.
     */
    private final boolean mast;

    public RadioFrameBlock(boolean mast, BlockBehaviour.Properties properties) {
        super(properties);
        this.mast = mast;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity by, ItemStack stack) {
        // Only the server assembles. Placing the last frame block can complete a stack just as
        // placing the core can.
        super.setPlacedBy(level, pos, state, by, stack);
        if (level instanceof ServerLevel serverLevel) {
            BlockPos core = RadioStructure.coreOf(level, pos, mast);
            if (core != null && level.getBlockState(core).getBlock() instanceof RadioReceiverBlock receiver) {
                // Credits the placer (which may be null) to the receiver. The receiver itself
                // re-checks that the core is unassembled and complete.
                receiver.completed(serverLevel, core, by);
            }
        }
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // A held block item passes, so the click places that block against the frame instead of
        // operating the receiver.
        if (player.getMainHandItem().getItem() instanceof BlockItem) return InteractionResult.PASS;
        BlockPos core = RadioStructure.coreOf(level, pos, mast);
        if (core == null || !(level.getBlockState(core).getBlock() instanceof RadioReceiverBlock receiver))
            return InteractionResult.PASS;
        return receiver.use(level.getBlockState(core), level, core, player);
    }

    /**
     * Probe lines of the receiver core this piece belongs to, as long as that core is not yet
     * assembled.
     */
    public java.util.List<Component> probe(Level level, BlockPos pos) {
        BlockPos core = RadioStructure.coreOf(level, pos, mast);
        // Assembled cores yield no lines here. A missing core, or a block entity of another type,
        // also yields an empty list.
        if (core == null || level.getBlockState(core).getValue(RadioReceiverBlock.ASSEMBLED)
                || !(level.getBlockEntity(core) instanceof RadioReceiverBlockEntity stack)) {
            return java.util.List.of();
        }
        return RadioReceiverBlock.probe(level, core, level.getBlockState(core), stack);
    }
}

/*
 * Adapts FenceBlock to the same item-use split as ModBlock. The final useItemOn forwards to the
 * overridable useWithItem and converts its InteractionResult through ModBlock.itemResult. It also
 * adds a four-argument getCloneItemStack, and the game's three-argument version forwards to it
 * with includeData set to false.
 */
package me.welbevik.unbound.mc.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

@SuppressWarnings("deprecation")
public class ModFenceBlock extends FenceBlock {

    public ModFenceBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /**
     * By default this reaches FenceBlock's own useItemOn through super and converts the
     * ItemInteractionResult with ModBlock.interactionResult. Calling this class's useItemOn here
     * instead would loop back into this method forever.
     */
    protected InteractionResult useWithItem(
            ItemStack stack,
            BlockState state,
            Level level,
            BlockPos pos,
            Player player,
            InteractionHand hand,
            BlockHitResult result
    ) {
        return ModBlock.interactionResult(super.useItemOn(stack, state, level, pos, player, hand, result));
    }

    @Override
    protected final ItemInteractionResult useItemOn(
            ItemStack stack,
            BlockState state,
            Level level,
            BlockPos pos,
            Player player,
            InteractionHand hand,
            BlockHitResult result
    ) {
        return ModBlock.itemResult(useWithItem(stack, state, level, pos, player, hand, result));
    }

    @Override
    public ItemStack getCloneItemStack(
            LevelReader reader,
            BlockPos pos,
            BlockState state
    ) {
        return getCloneItemStack(reader, pos, state, false);
    }

    /**
     * includeData is not passed on. The call goes to the parent's three-argument version, because
     * calling this class's three-argument method would recurse straight back here.
     */
    protected ItemStack getCloneItemStack(
            LevelReader reader,
            BlockPos pos,
            BlockState state,
            boolean includeData
    ) {
        return super.getCloneItemStack(reader, pos, state);
    }
}

/*
 * Adapts LanternBlock to the split used by ModBlock, where the final useItemOn forwards to the
 * overridable useWithItem and converts the answer with ModBlock.itemResult. The game's
 * three-argument getCloneItemStack forwards to an added four-argument one, passing false for
 * includeData.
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
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class ModLanternBlock extends LanternBlock {
    public ModLanternBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /**
     * By default this asks LanternBlock's own useItemOn through super, then converts that
     * ItemInteractionResult with ModBlock.interactionResult. Going through this class's useItemOn
     * instead would re-enter this method without end.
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
     * includeData is dropped, and the parent's three-argument version is called directly. Calling
     * this class's three-argument method would recurse back here.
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

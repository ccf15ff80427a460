/*
 * A stair block that splits item use into two layers. The final useItemOn entry point calls
 * useWithItem, which subclasses may override and which by default runs the inherited handling.
 * Results are converted between the two result types through ModBlock helpers. Pick-block lookups
 * pass through a four-argument overload.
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
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class ModStairBlock extends StairBlock {
    /**
     * blockState is the base block state that the vanilla stair takes as its model block.
     */
    public ModStairBlock(BlockState blockState, BlockBehaviour.Properties properties) {
        super(blockState, properties);
    }

    /**
     * This calls super.useItemOn, not this.useItemOn. The final override below calls back into
     * this method, so going through this would recurse until the stack overflows.
     */
    protected InteractionResult useWithItem(ItemStack itemStack, BlockState blockState, Level level, BlockPos blockPos, Player player, InteractionHand interactionHand, BlockHitResult blockHitResult) {
        return ModBlock.interactionResult(super.useItemOn(itemStack, blockState, level, blockPos, player, interactionHand, blockHitResult));
    }

    /**
     * Final, so subclasses change item use only through useWithItem. Their result is converted
     * back to the type the game expects here.
     */
    protected final ItemInteractionResult useItemOn(ItemStack itemStack, BlockState blockState, Level level, BlockPos blockPos, Player player, InteractionHand interactionHand, BlockHitResult blockHitResult) {
        return ModBlock.itemResult(this.useWithItem(itemStack, blockState, level, blockPos, player, interactionHand, blockHitResult));
    }

    /**
     * Forwards with false so that overriding the four-argument overload alone changes pick-block
     * results.
     */
    public ItemStack getCloneItemStack(LevelReader levelReader, BlockPos blockPos, BlockState blockState) {
        return this.getCloneItemStack(levelReader, blockPos, blockState, false);
    }

    protected ItemStack getCloneItemStack(LevelReader levelReader, BlockPos blockPos, BlockState blockState, boolean bl) {
        return super.getCloneItemStack(levelReader, blockPos, blockState);
    }
}

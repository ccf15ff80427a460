/*
 * Block item whose tooltip reads the patina stage and the waxed flag from the stack's BLOCK_STATE
 * component and shows them above the described block item's own lines.
 */
package me.welbevik.unbound.item;

import java.util.function.Consumer;

import me.welbevik.unbound.block.decor.Patina;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.block.Block;

/**
 * Shows the patina stage and the waxed state stored in the stack's block state in its tooltip.
 */
public class PatinaBlockItem extends DescribedBlockItem {

    public PatinaBlockItem(Block block, Properties properties) {
        super(block, properties);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> builder, TooltipFlag flag) {
        // A stack with no stored state falls back to the empty properties, so both reads below
        // return null.
        BlockItemStateProperties state =
                stack.getOrDefault(DataComponents.BLOCK_STATE, BlockItemStateProperties.EMPTY);
        // A missing stage shows as stage 0, so a plain stack reads decor.unbound.patina.0.
        Integer stage = state.get(Patina.STAGE);
        builder.accept(Component.translatable("decor.unbound.patina." + (stage == null ? 0 : stage))
                .withStyle(ChatFormatting.DARK_AQUA));
        // Boolean.TRUE.equals treats an absent waxed flag as not waxed.
        if (Boolean.TRUE.equals(state.get(Patina.WAXED))) {
            builder.accept(Component.translatable("decor.unbound.patina.waxed")
                    .withStyle(ChatFormatting.GOLD));
        }
        // The parent's lines come last, so stage and wax lead the tooltip.
        super.appendHoverText(stack, context, display, builder, flag);
    }
}

package me.welbevik.unbound.item;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.block.Block;

/** A block item whose tooltip shows its own hint line, when one is translated. */
public class DescribedBlockItem extends BlockItem {
    public DescribedBlockItem(Block block, Properties properties) {
        super(block, properties);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
            Consumer<Component> tooltip, TooltipFlag flag) {
        // The block item's own lines come first, then the hint.
        super.appendHoverText(stack, context, display, tooltip, flag);
        // Most blocks take their name from the block's key and have no hint, so a missing entry
        // adds nothing rather than showing the raw key.
        String key = getDescriptionId() + ".hint";
        if (Language.getInstance().has(key)) {
            TooltipParagraph.add(Language.getInstance().getOrDefault(key), tooltip, ChatFormatting.GRAY);
        }
    }
}

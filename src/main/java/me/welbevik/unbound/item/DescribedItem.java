/*
 * Item whose tooltip adds a gray hint stored under its description id plus ".hint".
 */
package me.welbevik.unbound.item;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

/** An item whose tooltip shows its own hint line. */
public class DescribedItem extends Item {
    public DescribedItem(Properties properties) {
        super(properties);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
            Consumer<Component> tooltip, TooltipFlag flag) {
        String key = getDescriptionId() + ".hint";
        // With no lang entry, the key is added as a plain translatable component. Otherwise the
        // looked-up text is handed to TooltipParagraph, which can split it into several lines.
        if (!Language.getInstance().has(key)) {
            tooltip.accept(Component.translatable(key).withStyle(ChatFormatting.GRAY));
            return;
        }
        TooltipParagraph.add(Language.getInstance().getOrDefault(key), tooltip, ChatFormatting.GRAY);
    }
}

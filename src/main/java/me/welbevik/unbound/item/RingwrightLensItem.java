/*
 * Extends the described item's tooltip with the lens state. While lit, it shows the remaining
 * charge, taken from durability, as minutes and seconds; otherwise it shows a dark line. It adds
 * one more line naming the artifacts integration when Services reports that mod present.
 */
package me.welbevik.unbound.item;

import java.util.function.Consumer;

import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.script.lens.Lens;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

/** The lens: its tooltip shows the remaining charge as minutes and seconds while lit, and names the artifacts
 *  mod it can be worn through when one is present. */
public class RingwrightLensItem extends DescribedItem
{
    public RingwrightLensItem(Properties props)
    {
        super(props);
    }

    @Override
    public void appendHoverText(ItemStack stack, net.minecraft.world.item.Item.TooltipContext ctx,
                                TooltipDisplay display, java.util.function.Consumer<Component> tip,
                                TooltipFlag flag)
    {
        super.appendHoverText(stack, ctx, display, tip, flag);
        String k = getDescriptionId();
        if (Lens.lit(stack))
        {
            // Counts one below the remaining durability, with each point shown as a second. For
            // example, max 601 at damage 0 gives 600, shown as "10:00", and 75 shows as "1:15".
            int row = stack.getMaxDamage() - 1 - stack.getDamageValue();
            tip.accept(Component.translatable(k + ".charge",
                    String.format("%d:%02d", row / 60, row % 60)).withStyle(ChatFormatting.AQUA));
        }
        else tip.accept(Component.translatable(k + ".dark").withStyle(ChatFormatting.DARK_GRAY));

        // Only shown when the artifacts service is present, using the name that service reports.
        if (Services.ARTIFACTS.present())
            tip.accept(Component.translatable(k + ".worn",
                    Services.ARTIFACTS.name())
                    .withStyle(ChatFormatting.DARK_AQUA));
    }
}

/*
 * Adds a gold tooltip line naming the recorded night and its road, but only when the stack holds a
 * night of zero or more and a non-empty road; the described item's own lines always follow.
 */
package me.welbevik.unbound.space.stellar;

import java.util.function.Consumer;

import me.welbevik.unbound.item.DescribedItem;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

/** A record of an interferometer night: its tooltip names the night
 *  and the road it was taken on. */
public class NightRecordItem extends DescribedItem {

    public NightRecordItem(Properties properties) {
        super(properties);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> append, TooltipFlag flag) {
        long numeral = Interferometer.night(stack);
        String asterism = Interferometer.road(stack);
        if (numeral >= 0 && !asterism.isEmpty()) {
            String key = "item.unbound.night_record.";
            // The road's translation key is the shared prefix plus "road." plus the road name.
            Component road = Component.translatable(key + "road." + asterism);
            // The stored night is zero-based, so a stored 0 is shown as night 1.
            append.accept(Component.translatable(key + "night", numeral + 1, road)
                .withStyle(ChatFormatting.GOLD));
        }
        super.appendHoverText(stack, context, display, append, flag);
    }
}

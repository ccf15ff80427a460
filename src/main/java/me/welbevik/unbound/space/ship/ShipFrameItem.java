package me.welbevik.unbound.space.ship;

import java.util.function.Consumer;

import me.welbevik.unbound.item.DescribedItem;
import me.welbevik.unbound.space.ShipCatalog;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

/**
 * The ship frame, the first part of every hull. Besides being built into ships, it is the one
 * section that raises a wreck (see {@link ShipUpkeep#raises}), and its tooltip says how much hull
 * a raised wreck gets back.
 */
public class ShipFrameItem extends DescribedItem {

	public ShipFrameItem(Item.Properties props) {
		super(props);
	}

	@Override
	public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
								Consumer<Component> out, TooltipFlag flag) {
		super.appendHoverText(stack, context, display, out, flag);
		// Only the section the upkeep accepts raises wrecks, so the line shows on that one item.
		if (ShipUpkeep.raises(stack)) {
			out.accept(Component.translatable("ship.unbound.tooltip.raises",
					Math.round(ShipCatalog.WRECK_REPAIR * 100f)).withStyle(ChatFormatting.DARK_AQUA));
		}
	}
}

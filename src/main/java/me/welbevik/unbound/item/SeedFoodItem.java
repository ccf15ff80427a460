package me.welbevik.unbound.item;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.block.Block;

/**
 * A food that is also the seed of its crop: eaten from the hand, planted when used on a soil. The
 * tooltip lists its status effects, followed by its lore.
 */
public class SeedFoodItem extends BlockItem {
    public SeedFoodItem(Block block, Properties properties) {
        super(block, properties);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
            Consumer<Component> tooltip, TooltipFlag flag) {
        FoodItem.effects(stack, context, tooltip);
        // The item keeps its own description id, so the lore key is item.unbound.<id>.lore like
        // every other food's.
        LoreItem.appendLore(getDescriptionId() + ".lore", tooltip);
    }
}

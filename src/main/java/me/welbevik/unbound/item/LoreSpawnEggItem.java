package me.welbevik.unbound.item;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

/**
 * A creature's spawn egg that appends the creature's lore to its tooltip.
 */
public class LoreSpawnEggItem extends SpawnEggItem {

    private final String loreKey;

    public LoreSpawnEggItem(Properties properties, String loreKey) {
        super(properties);
        this.loreKey = loreKey;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> builder, TooltipFlag flag) {
        // The egg's own lines come first; the lore reads the same way as on creature parts.
        super.appendHoverText(stack, context, display, builder, flag);
        LoreItem.appendLore(loreKey, builder);
    }
}

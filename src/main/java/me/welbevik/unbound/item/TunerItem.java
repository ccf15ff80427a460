/*
 * Hands every use on an EnergyNode block entity to Wires, choosing strip or click by whether the
 * player is sneaking, and passes on any other use. The stack's TUNING component, when present,
 * drives the glint and an extra tooltip line with its coordinates.
 */
package me.welbevik.unbound.item;

import java.util.function.Consumer;

import me.welbevik.unbound.machine.energy.EnergyNode;
import me.welbevik.unbound.machine.energy.Wires;
import me.welbevik.unbound.registry.ModComponents;

import net.minecraft.ChatFormatting;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;

/**
 * Wires energy nodes together: a click on a node goes to the wiring logic, a
 * sneaking click strips the node's wires.
 */
public class TunerItem extends DescribedItem {
    public TunerItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // A use without a player, or on a block that is not an energy node, passes so that normal
        // block use goes ahead.
        if (context.getPlayer() == null
                || !(context.getLevel().getBlockEntity(context.getClickedPos()) instanceof EnergyNode))
            return InteractionResult.PASS;
        // click also receives the held stack; strip gets only the level, the position and the
        // player.
        return context.getPlayer().isSecondaryUseActive()
                ? Wires.strip(context.getLevel(), context.getClickedPos(), context.getPlayer())
                : Wires.click(context.getLevel(), context.getClickedPos(),
                context.getPlayer(), context.getItemInHand());
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        // Glints while it holds a tuned position.
        return stack.has(ModComponents.TUNING.get()) || super.isFoil(stack);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> tooltip, TooltipFlag flag) {
        // The described item's own tooltip comes first, then the tuned position if there is one.
        super.appendHoverText(stack, context, display, tooltip, flag);
        GlobalPos tuning = stack.get(ModComponents.TUNING.get());
        // Only the block coordinates are shown, not the dimension held in the GlobalPos.
        if (tuning != null)
            tooltip.accept(Component.translatable(getDescriptionId() + ".tuned",
                            tuning.pos().getX(), tuning.pos().getY(), tuning.pos().getZ())
                    .withStyle(ChatFormatting.AQUA));
    }
}

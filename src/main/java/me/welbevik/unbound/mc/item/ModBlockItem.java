/*
 * Block item base that turns several vanilla hooks into final adapters calling overridable
 * methods. use pairs the result of useItem with the held stack; the list-based tooltip hook passes
 * a consumer to the overload subclasses override, whose default copies in the parent's lines; the
 * inventory tick is forwarded only on the server. getDescriptionId switches to the item's own
 * translation key when ownName returns true.
 */
package me.welbevik.unbound.mc.item;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

public class ModBlockItem extends BlockItem {
    public ModBlockItem(Block block, Item.Properties properties) {
        super(block, properties);
    }

    /**
     * Keeps the vanilla use behaviour but returns only its InteractionResult; use pairs it with
     * the stack again.
     */
    public InteractionResult useItem(Level level, Player player, InteractionHand hand) {
        return super.use(level, player, hand).getResult();
    }

    /**
     * Returning true makes getDescriptionId use the item's own key instead of the parent's.
     */
    protected boolean ownName() {
        return false;
    }

    @Override
    public final InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // The stack is read after useItem returns, because arguments are evaluated left to right,
        // so it reflects any change useItem made to the hand.
        return new InteractionResultHolder<>(this.useItem(level, player, hand), player.getItemInHand(hand));
    }

    @Override
    public String getDescriptionId() {
        return this.ownName() ? this.getOrCreateDescriptionId() : super.getDescriptionId();
    }

    /**
     * Passes the tooltip on to the overload taking a consumer.
     */
    @Override
    public final void appendHoverText(ItemStack stack, TooltipContext context, List<Component> lines, TooltipFlag flag) {
        // lines::add adapts the vanilla list to a consumer, so lines passed to the overload end up
        // in that list in order.
        this.appendHoverText(stack, context, TooltipDisplay.DEFAULT, lines::add, flag);
    }

    /**
     * Adds hover text; by default the lines of the parent class.
     */
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display, Consumer<Component> lines, TooltipFlag flag) {
        // The parent only writes into a List, so its lines are gathered in a scratch list and then
        // forwarded to the consumer in order.
        final List<Component> system = new ArrayList<>();
        super.appendHoverText(stack, context, system, flag);
        system.forEach(lines);
    }

    /**
     * Client-side ticks are dropped entirely; a selected item reports MAINHAND, any other position
     * reports null, and slotId is not passed on.
     */
    public final void inventoryTick(ItemStack stack, Level level, Entity entity, int slotId, boolean selected) {
        if (level instanceof ServerLevel server) {
            this.inventoryTick(stack, server, entity, selected ? EquipmentSlot.MAINHAND : null);
        }
    }

    /**
     * slot is null whenever the item was not the selected one.
     */
    public void inventoryTick(ItemStack stack, ServerLevel level, Entity entity, EquipmentSlot slot) {
    }
}

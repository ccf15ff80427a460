/*
 * Turns bridgmanite held by a player into dust when the level is not pressured. Each inventory
 * tick, if the holder is a player in a level that PressureBound.pressed rejects, the stack is
 * handed to PressureBound.decayInInventory, and decayed supplies its replacement.
 */
package me.welbevik.unbound.space.far.deep;

import me.welbevik.unbound.item.DescribedItem;
import me.welbevik.unbound.registry.ModDeep;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/// Bridgmanite decays into dust in a player's inventory outside pressured levels.
public class BridgmaniteItem extends DescribedItem implements PressureBound.Decays {
    public BridgmaniteItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public ItemStack decayed(ItemStack stack) {
        // The count carries over, so a stack of 16 becomes 16 dust.
        return new ItemStack(ModDeep.BRIDGMANITE_DUST.get(), stack.getCount());
    }

    @Override
    public void inventoryTick(ItemStack stack, ServerLevel level, Entity entity, @Nullable EquipmentSlot slot) {
        // Stacks held by entities other than players never decay here.
        if (entity instanceof Player player && !PressureBound.pressed(level)) PressureBound.decayInInventory(stack, level, player);
    }
}

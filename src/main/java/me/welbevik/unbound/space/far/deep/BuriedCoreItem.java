package me.welbevik.unbound.space.far.deep;

import me.welbevik.unbound.item.DescribedItem;
import me.welbevik.unbound.registry.ModDeepLands;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/// A buried world's core seam, held together only by the Underdeep's pressure: carried out
/// loose it crumbles into iron snow, so it reaches the surface whole only inside a pressure
/// capsule.
public class BuriedCoreItem extends DescribedItem implements PressureBound.Decays {
    public BuriedCoreItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public ItemStack decayed(ItemStack stack) {
        // One core gives one iron snow, as one bridgmanite gives one dust.
        return new ItemStack(ModDeepLands.IRON_SNOW.get(), stack.getCount());
    }

    @Override
    public void inventoryTick(ItemStack stack, ServerLevel level, Entity entity, @Nullable EquipmentSlot slot) {
        // As with bridgmanite, only a player's inventory outside the pressed levels decays it.
        if (entity instanceof Player player && !PressureBound.pressed(level)) PressureBound.decayInInventory(stack, level, player);
    }
}

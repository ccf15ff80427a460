/*
 * Item helpers for wing-style chest equipment: property setup, a durability test and a glide
 * check.
 */
package me.welbevik.unbound.mc.item;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ElytraItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class Equip {
    private Equip() {
    }

    public static Item.Properties wings(Item.Properties properties, ResourceLocation texture) {
        // Configures the properties for the chest slot, with the elytra equip sound and the given
        // texture, through Parts.equip.
        return Parts.equip(properties, EquipmentSlot.CHEST, SoundEvents.ARMOR_EQUIP_ELYTRA, texture);
    }

    public static boolean intact(ItemStack stack) {
        // A damageable stack counts as intact only while at least two durability points remain:
        // with max damage 432 this gives true up to damage 430 and false at 431.
        return !stack.isDamageableItem() || stack.getDamageValue() < stack.getMaxDamage() - 1;
    }

    public static boolean canGlide(ItemStack stack, EquipmentSlot slot) {
        // All three checks must pass: chest slot, an ElytraItem, and ElytraItem.isFlyEnabled for
        // this stack.
        return slot == EquipmentSlot.CHEST
                && stack.getItem() instanceof ElytraItem
                && ElytraItem.isFlyEnabled(stack);
    }

    public static List<EquipmentSlot> slots() {
        // Every slot constant in declaration order, as an unmodifiable list.
        return List.of(EquipmentSlot.values());
    }
}

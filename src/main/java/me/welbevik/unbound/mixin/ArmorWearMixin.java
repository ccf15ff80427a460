/*
 * At the head of LivingEntity.doHurtEquipment, wears down each ModItem stack that is not an
 * ArmorItem, sits in one of the hit slots, belongs in that slot, is damageable and can be hurt by
 * the source.
 */
package me.welbevik.unbound.mixin;

import me.welbevik.unbound.mc.item.ModItem;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntity.class)
public abstract class ArmorWearMixin {

    @Inject(method = "doHurtEquipment", at = @At("HEAD"))
    private void unbound$modArmor(DamageSource source, float damage, EquipmentSlot[] slots,
                                  CallbackInfo info) {
        // Zero or negative damage wears nothing.
        if (damage <= 0.0F) return;

        LivingEntity entity = (LivingEntity)(Object)this;
        // This is a quarter of the damage, at least 1, truncated to an int: 10 damage gives 2.5,
        // which becomes 2, and 3 damage gives 0.75, which is raised to 1.
        int amount = (int) Math.max(1.0F, damage / 4.0F);

        for (EquipmentSlot slot : slots) {
            ItemStack stack = entity.getItemBySlot(slot);
            if (stack.getItem() instanceof ArmorItem || !(stack.getItem() instanceof ModItem item)) continue;
            // A ModItem found in a slot other than its own equipment slot is left untouched.
            if (item.getEquipmentSlot() != slot || !stack.isDamageableItem() || !stack.canBeHurtBy(source)) continue;
            stack.hurtAndBreak(amount, entity, slot);
        }
    }
}

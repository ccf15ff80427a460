package me.welbevik.unbound.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import me.welbevik.unbound.mc.item.Cooldowns;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.Weapon;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Lets the attacker's weapon decide whether it disables the blocking shield: a weapon with a
 * positive disable time puts the shield on cooldown for that many seconds and stops the
 * block; otherwise vanilla's {@code canDisableShield} answers.
 */
@Mixin(Player.class)
public abstract class ShieldBreakMixin {

    @WrapOperation(method = "blockUsingShield", require = 1, at = @At(value = "INVOKE",
        target = "Lnet/minecraft/world/entity/LivingEntity;canDisableShield()Z"))
    private boolean unbound$weaponBreaksShield(LivingEntity attacker, Operation<Boolean> original) {
        // The disable time is in seconds; a weapon without the component has none.
        Weapon weapon = attacker.getWeaponItem().get(DataComponents.WEAPON);
        float disable = weapon == null ? 0 : weapon.disableBlockingForSeconds();
        // Zero or negative times keep vanilla's canDisableShield.
        if (disable <= 0) return original.call(attacker);
        Player self = (Player)(Object)this;
        ItemStack shield = self.getUseItem();
        // An empty use item falls back to a plain shield stack so the cooldown still has an item
        // to attach to.
        Cooldowns.add(self.getCooldowns(),
            shield.isEmpty() ? new ItemStack(Items.SHIELD) : shield,
            Math.round(disable * 20.0F));
        self.stopUsingItem();
        // Event 30 plays the shield-break effect.
        self.level().broadcastEntityEvent(self, (byte)30);
        // Returning false keeps vanilla from disabling the shield a second time after this branch.
        return false;
    }
}

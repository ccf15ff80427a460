/*
 * Gives Gear.damage the final word on a player's incoming damage by replacing the amount argument
 * at the head of Player.actuallyHurt.
 */
package me.welbevik.unbound.mixin;

import com.llamalad7.mixinextras.sugar.Local;

import me.welbevik.unbound.gear.Gear;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/** Lets gear shape the damage a player takes. */
@Mixin(Player.class)
public abstract class GearPlayerMixin {

    @ModifyVariable(method = "actuallyHurt", at = @At("HEAD"), argsOnly = true)
    private float unbound$gearDamage(float amount, @Local(argsOnly = true) DamageSource source) {
        return Gear.damage((Player) (Object) this, source, amount);
    }
}

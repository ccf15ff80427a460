/*
 * Lets CharmAbility override any mob's new target: the entity passed to Mob.setTarget is replaced
 * at the head with whatever CharmAbility.redirect returns.
 */
package me.welbevik.unbound.mixin;

import me.welbevik.unbound.gear.ability.CharmAbility;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(Mob.class)
public abstract class GearMobMixin {

    /**
     * The redirected target reaches the rest of setTarget, so it is the target the mob actually
     * stores.
     */
    @ModifyVariable(method = "setTarget", at = @At("HEAD"), argsOnly = true)
    private LivingEntity unbound$charmed(LivingEntity target) {
        return CharmAbility.redirect((Mob) (Object) this, target);
    }
}

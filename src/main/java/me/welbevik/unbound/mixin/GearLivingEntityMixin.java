/*
 * Lets gear logic shape what happens to living entities. At the head of actuallyHurt, the incoming
 * damage is replaced with Gear.damage's result. After getVisibilityPercent, the returned
 * visibility is scaled down by the lower of HushPerk's and ShipUpkeep's factors. At the start of
 * die, Gear.died is called for server-side entities that are not yet dead or removed.
 */
package me.welbevik.unbound.mixin;

import com.llamalad7.mixinextras.sugar.Local;

import me.welbevik.unbound.gear.Gear;
import me.welbevik.unbound.gear.perk.HushPerk;
import me.welbevik.unbound.space.ship.ShipUpkeep;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Lets gear shape the damage, visibility and death of any living entity; deaths are passed to {@link Gear#died}. */
@Mixin(LivingEntity.class)
public abstract class GearLivingEntityMixin extends Entity {

    /**
     * The shadowed dead flag is read in unbound$gearKill while it still holds its value from
     * before this die call.
     */
    @Shadow
    protected boolean dead;

    /**
     * Exists only because the class extends Entity; Mixin never calls a mixin's constructor.
     */
    private GearLivingEntityMixin(EntityType<?> type, Level level) {
        super(type, level);
    }

    @ModifyVariable(method = "actuallyHurt", at = @At("HEAD"), argsOnly = true)
    private float unbound$gearDamage(float amount, @Local(argsOnly = true) DamageSource source) {
        return Gear.damage((LivingEntity) (Object) this, source, amount);
    }

    @Inject(method = "getVisibilityPercent", at = @At("RETURN"), cancellable = true)
    private void unbound$gearHush(ServerLevel level, Entity sight,
                                  CallbackInfoReturnable<Double> cir) {
        // The lower of the hush perk and the ship's hush scales how visible the entity is.
        double scale = Math.min(HushPerk.visibility((LivingEntity) (Object) this),
                ShipUpkeep.hush((LivingEntity) (Object) this));
        // Factors of 1.0 or more are ignored, so the hush can only lower visibility: a return of
        // 0.8 with a factor of 0.5 becomes 0.4.
        if (scale < 1.0) {
            cir.setReturnValue(cir.getReturnValue() * scale);
        }
    }

    @Inject(method = "die", at = @At("HEAD"))
    private void unbound$gearKill(DamageSource source, CallbackInfo info) {
        // The guard skips repeat die calls once dead is set, entities already removed, and the
        // client, so Gear.died only runs on the server.
        if (!this.dead && !this.isRemoved() && !this.level().isClientSide()) {
            Gear.died((LivingEntity) (Object) this, source);
        }
    }
}

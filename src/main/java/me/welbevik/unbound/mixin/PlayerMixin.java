/*
 * Overrides whether a rider wants to dismount: rockets always hold their rider, and ships decide
 * through ShipEntity.releases.
 */
package me.welbevik.unbound.mixin;

import me.welbevik.unbound.entity.RocketEntity;
import me.welbevik.unbound.space.ShipEntity;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Player.class)
public abstract class PlayerMixin {

    @Inject(method = "wantsToStopRiding", at = @At("HEAD"), cancellable = true)
    private void unbound$stayInRocket(CallbackInfoReturnable<Boolean> stop) {
        // A rider never dismounts a rocket on their own.
        if (((Player) (Object) this).getVehicle() instanceof RocketEntity) {
            stop.setReturnValue(false);
        }

        // A ship decides whether its rider may step out.
        if (((Player) (Object) this).getVehicle() instanceof ShipEntity ship) {
            // This test runs after the rocket test, so for a vehicle that matched both, the ship's
            // answer would win because it sets the return value last.
            stop.setReturnValue(ship.releases((Player) (Object) this));
        }
    }
}

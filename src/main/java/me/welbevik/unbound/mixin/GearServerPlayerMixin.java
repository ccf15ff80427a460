package me.welbevik.unbound.mixin;

import me.welbevik.unbound.gear.Gear;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Ticks a server player's gear at the end of each player tick; the gear logic itself lives in Gear.
 */
@Mixin(ServerPlayer.class)
public abstract class GearServerPlayerMixin {

    /**
     * TAIL means gear sees the player's state after vanilla has ticked this player.
     */
    @Inject(method = "tick", at = @At("TAIL"))
    private void unbound$gearTick(CallbackInfo info) {
        Gear.tick((ServerPlayer) (Object) this);
    }
}

package me.welbevik.unbound.mixin;

import me.welbevik.unbound.machine.lift.Lifts;
import me.welbevik.unbound.pack.Packs;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Ticks every player's {@link me.welbevik.unbound.pack.Packs pack}, and cleans up the player's pack and lift state
 * when they leave.
 */
@Mixin(ServerPlayer.class)
public abstract class PackServerPlayerMixin {

    /**
     * Runs once per tick, after the vanilla player tick.
     */
    @Inject(method = "tick", at = @At("TAIL"))
    private void unbound$tickPack(CallbackInfo info) {
        Packs.tick((ServerPlayer) (Object) this);
    }

    /**
     * Runs at HEAD, before vanilla's disconnect logic, dropping pack state and settling lifts.
     */
    @Inject(method = "disconnect", at = @At("HEAD"))
    private void unbound$forgetPack(CallbackInfo info) {
        Packs.forget((ServerPlayer) (Object) this);
        Lifts.settle((ServerPlayer) (Object) this);
    }
}

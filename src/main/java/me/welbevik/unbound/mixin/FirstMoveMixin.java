package me.welbevik.unbound.mixin;

import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Records the player's current position as the listener's last good position
 * as soon as the game packet listener is created.
 */
@Mixin(ServerGamePacketListenerImpl.class)
public abstract class FirstMoveMixin {

    @Shadow
    public abstract void resetPosition();

    /**
     * Runs at TAIL, once the constructor has set the player. resetPosition then takes the player's
     * current position as the last good position before any move packet arrives.
     */
    @Inject(method = "<init>", at = @At("TAIL"))
    private void unbound$firstGoodPlace(MinecraftServer server, Connection connection,
                             ServerPlayer player, CommonListenerCookie cookie, CallbackInfo info) {
        resetPosition();
    }
}

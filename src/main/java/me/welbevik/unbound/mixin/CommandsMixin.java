/*
 * Guards the sending of the command tree to a player: TransferTick.later is asked first, and when
 * it returns true, vanilla's sendCommands does nothing for that call.
 */
package me.welbevik.unbound.mixin;

import me.welbevik.unbound.space.TransferTick;

import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Commands.class)
public abstract class CommandsMixin {

    @Inject(method = "sendCommands", at = @At("HEAD"), cancellable = true)
    private void unbound$afterTransferTick(ServerPlayer player, CallbackInfo info) {
        // The cast through Object yields the Commands instance that owns the tree being sent.
        if (TransferTick.later((Commands) (Object) this, player)) {
            info.cancel();
        }
    }
}

/*
 * Lets a ModMerchant trader decide whether its trading menu stays valid for a player. For any
 * other trader, stillValid runs its vanilla body.
 */
package me.welbevik.unbound.mixin;

import me.welbevik.unbound.mc.trade.ModMerchant;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.trading.Merchant;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(MerchantMenu.class)
public abstract class MerchantMenuMixin {

    @Shadow @Final private Merchant trader;

    @Inject(method = "stillValid", require = 1, at = @At("HEAD"), cancellable = true)
    private void unbound$stillValid(Player player, CallbackInfoReturnable<Boolean> cir) {
        // Cancelling at HEAD means the vanilla check never runs for a ModMerchant. The merchant's
        // stillValid(player) result is returned as it is.
        if (trader instanceof ModMerchant merchant) cir.setReturnValue(merchant.stillValid(player));
    }
}

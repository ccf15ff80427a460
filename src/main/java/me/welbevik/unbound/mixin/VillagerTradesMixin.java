/*
 * Lets Trades take over a villager's trade refresh and its displayed profession name, falling back
 * to vanilla whenever Trades declines.
 */
package me.welbevik.unbound.mixin;

import me.welbevik.unbound.mc.trade.Trades;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.npc.Villager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Villager.class)
public abstract class VillagerTradesMixin {

    @Inject(method = "updateTrades", at = @At("HEAD"), cancellable = true)
    private void unbound$modTrades(CallbackInfo info) {
        // A true from Trades.updateTrades cancels the vanilla updateTrades body. A false lets that
        // body run as usual, after Trades has already been called.
        if (Trades.updateTrades((Villager)(Object)this)) info.cancel();
    }

    /**
     * Names villagers by the translation key {@link Trades#title} gives for their profession;
     * without a key the vanilla name stays.
     */
    @Inject(method = "getTypeName", at = @At("HEAD"), cancellable = true)
    private void unbound$modName(CallbackInfoReturnable<Component> cir) {
        // The key is looked up from the current profession on every call, so a profession change
        // shows in the name straight away.
        String key = Trades.title(((Villager)(Object)this).getVillagerData().getProfession());
        if (key != null) cir.setReturnValue(Component.translatable(key));
    }
}

package me.welbevik.unbound.mixin.client;

import me.welbevik.unbound.client.star.StarHud;
import me.welbevik.unbound.item.ArtifactItem;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.item.properties.numeric.CompassAngleState;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// While a jammed player carries an artifact, its compass needle wanders off true.
@Mixin(CompassAngleState.class)
public abstract class StarCompassMixin {

    @Inject(method = "calculate", at = @At("RETURN"), cancellable = true)
    private void starGear$jammed(ItemStack stack, ClientLevel level, int seed, ItemOwner owner, CallbackInfoReturnable<Float> info) {
        // Only artifact compasses are affected.
        if (!(stack.getItem() instanceof ArtifactItem)) return;
        // The owner must be a player, and that player must be jammed.
        if (!(owner instanceof Player carrier) || !StarHud.jammed(carrier)) return;

        // Two slow sines on game time make the needle drift smoothly rather than flicker.
        float time = level.getGameTime();
        // The amplitudes add up to at most ±0.24 of a turn. The seed shifts the first wave's
        // phase, so different compasses drift apart.
        float drift = Mth.sin(time * 0.7F + seed) * 0.17F + Mth.sin(time * 1.9F) * 0.07F;
        // The result is wrapped back into [0, 1). For example, 0.95 + 0.2 gives 0.15, and 0.05 -
        // 0.2 gives 0.85.
        info.setReturnValue(Mth.positiveModulo(info.getReturnValueF() + drift, 1F));
    }
}

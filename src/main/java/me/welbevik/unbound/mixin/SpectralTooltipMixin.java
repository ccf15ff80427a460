/*
 * After an item stack's tooltip lines are built, a spectral sample gets a hint appended by the
 * client side. Other items, and stacks whose tooltip is empty, are left as vanilla built them.
 */
package me.welbevik.unbound.mixin;

import java.util.List;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.spectral.Spectra;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Adds the sampling hint to the tooltip of a spectral sample. */
@Mixin(ItemStack.class)
public abstract class SpectralTooltipMixin {

    @Inject(
            method = "getTooltipLines",
            at = @At("RETURN"))
    private void unbound$sampleHint(Item.TooltipContext context, @Nullable Player player, TooltipFlag flag, CallbackInfoReturnable<List<Component>> cir) {
        ItemStack self = (ItemStack) (Object) this;
        List<Component> lines = cir.getReturnValue();
        // An empty list means no lines were built, so no hint is added. A stack that
        // Spectra.sample does not recognise gets none either.
        if (lines.isEmpty() || Spectra.sample(self) == null) return;

        try {
            // The hint is appended in place to the returned list, after all vanilla lines. If the
            // client lookup or the hint throws UnsupportedOperationException, the tooltip stays
            // unchanged.
            ModCommon.client().sampleHint(self, lines::add);
        } catch (UnsupportedOperationException ignored) {
            // No client side to supply the hint.
        }
    }
}

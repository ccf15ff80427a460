package me.welbevik.unbound.mixin;

import java.util.List;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.item.ArtifactItem;
import me.welbevik.unbound.item.GearArmorItem;
import me.welbevik.unbound.item.GearWeaponItem;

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

/**
 * Appends a gear hint to the finished, non-empty tooltip of gear weapons, gear armor and artifacts.
 * The hint comes from the client side; where that is unsupported, the tooltip is left as it is.
 */
@Mixin(ItemStack.class)
public abstract class GearTooltipMixin {

    @Inject(method = "getTooltipLines", at = @At("RETURN"))
    private void unbound$gearHint(Item.TooltipContext context, @Nullable Player player,
                                  TooltipFlag flag, CallbackInfoReturnable<List<Component>> cir) {
        ItemStack stack = (ItemStack) (Object) this;
        Item item = stack.getItem();
        // Hint lines are added to the returned list itself, after all existing lines. An empty
        // tooltip gets no hint.
        List<Component> lines = cir.getReturnValue();
        if (!(item instanceof GearWeaponItem || item instanceof GearArmorItem
                || item instanceof ArtifactItem) || lines.isEmpty()) {
            return;
        }
        // Only UnsupportedOperationException is caught. Any other failure while building the hint
        // still propagates to the caller.
        try {
            ModCommon.client().gearHint(stack, lines::add);
        } catch (UnsupportedOperationException ignored) {
            // no client to provide the hint
        }
    }
}

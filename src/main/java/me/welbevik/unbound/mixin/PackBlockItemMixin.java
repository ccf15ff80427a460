/*
 * After a block item is placed, refills the emptied hand stack from the player's pack through
 * Packs.refill.
 */
package me.welbevik.unbound.mixin;

import me.welbevik.unbound.pack.Packs;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.context.BlockPlaceContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Tops a stack back up from the {@link Packs pack} once the player empties it in hand.
 */
@Mixin(BlockItem.class)
public abstract class PackBlockItemMixin {

    @Inject(method = "place", at = @At("RETURN"))
    private void unbound$refill(BlockPlaceContext context, CallbackInfoReturnable<InteractionResult> returns) {
        // A refill needs three things: a placement that consumed the action, a server-side player,
        // and a held stack left empty. A partly used stack is left alone.
        if (!returns.getReturnValue().consumesAction()) return;

        if (!(context.getPlayer() instanceof ServerPlayer player)) return;

        if (!context.getItemInHand().isEmpty()) return;

        Packs.refill(player, context.getHand(), (BlockItem) (Object) this);
    }
}

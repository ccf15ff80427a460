/*
 * Before vanilla pickup runs, offers a touched item entity to the player's pack through
 * Packs.pickup. The count the pack takes is reported as a pickup, and the entity is removed once
 * its stack is empty.
 */
package me.welbevik.unbound.mixin;

import java.util.UUID;

import me.welbevik.unbound.pack.Packs;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets a {@link me.welbevik.unbound.pack.Packs pack} soak an item on the ground before a touched player's own inventory has the chance.
 */
@Mixin(ItemEntity.class)
public abstract class PackItemEntityMixin {

    @Shadow private int pickupDelay;

    @Shadow private @Nullable UUID target;

    @Inject(method = "playerTouch", at = @At("HEAD"), cancellable = true)
    private void unbound$intoPack(Player player, CallbackInfo info) {
        ItemEntity item = (ItemEntity) (Object) this;

        // Respects the pickup delay and acts only for server players.
        if (pickupDelay != 0 || !(player instanceof ServerPlayer server)) return;

        // An item reserved for another player's UUID is left to vanilla.
        if (target != null && !target.equals(player.getUUID())) return;

        int moved = Packs.pickup(server, item);

        if (moved <= 0) return;

        player.take(item, moved);

        // Vanilla pickup is cancelled only when nothing remains; a partly taken stack still goes
        // through the player's own inventory.
        if (item.getItem().isEmpty()) {
            item.discard();
            info.cancel();
        }
    }
}

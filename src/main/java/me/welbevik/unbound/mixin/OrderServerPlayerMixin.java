/*
 * Gives each server player an OrderLog through OrderHolder. The log is written under a fixed key
 * when the player is saved and read back on load. On respawn, the old player's log is handed to
 * the new player object.
 */
package me.welbevik.unbound.mixin;

import me.welbevik.unbound.space.station.order.OrderHolder;
import me.welbevik.unbound.space.station.order.OrderLog;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Carries a player's {@link me.welbevik.unbound.space.station.order.OrderLog orders} on the player: into their save
 * and across a death.
 */
@Mixin(ServerPlayer.class)
public abstract class OrderServerPlayerMixin implements OrderHolder {

    @Unique private static final String ORDERS_KEY = "unbound:station_orders";

    /**
     * Starts as an empty log, and loading falls back to a fresh empty log when the key is absent.
     */
    @Unique private OrderLog unbound$orders = new OrderLog();

    @Override
    public OrderLog unbound$orders() {
        return unbound$orders;
    }

    @Inject(method = "addAdditionalSaveData", at = @At("TAIL"))
    private void unbound$saveOrders(ValueOutput output, CallbackInfo info) {
        output.store(ORDERS_KEY, OrderLog.CODEC, unbound$orders);
    }

    @Inject(method = "readAdditionalSaveData", at = @At("TAIL"))
    private void unbound$loadOrders(ValueInput input, CallbackInfo info) {
        unbound$orders = input.read(ORDERS_KEY, OrderLog.CODEC).orElseGet(OrderLog::new);
    }

    @Inject(method = "restoreFrom", at = @At("TAIL"))
    private void unbound$keepOrdersAfterRespawn(ServerPlayer old, boolean alive, CallbackInfo info) {
        // The same log object moves to the new player rather than a copy. It is marked dirty so
        // anything watching that flag treats it as changed after the respawn.
        unbound$orders = ((OrderHolder) old).unbound$orders();
        unbound$orders.dirty = true;
    }
}

/*
 * Stores an optional Overlook return point on each server player through OverlookHolder. The field
 * may be null. Saving writes the key only when a point is set, and loading sets the field from the
 * key or clears it when the key is absent. On respawn, restoreFrom copies the old player's point
 * onto the new player object.
 */
package me.welbevik.unbound.mixin;

import me.welbevik.unbound.space.epilogue.Overlook;
import me.welbevik.unbound.space.epilogue.OverlookHolder;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Carries a player's {@link me.welbevik.unbound.space.epilogue.Overlook.Return return point} on the player: into their save
 * and across a death.
 */
@Mixin(ServerPlayer.class)
public abstract class OverlookServerPlayerMixin implements OverlookHolder {

    @Unique private static final String RETURN_KEY = "unbound:overlook_return";

    /**
     * Null means no return point is held; callers of the getter must handle that.
     */
    @Unique private Overlook.@Nullable Return unbound$overlookReturn;

    @Override
    public Overlook.@Nullable Return unbound$overlookReturn() {
        return unbound$overlookReturn;
    }

    @Override
    public void unbound$setOverlookReturn(Overlook.@Nullable Return ret) {
        unbound$overlookReturn = ret;
    }

    @Inject(method = "addAdditionalSaveData", at = @At("TAIL"))
    private void unbound$saveOverlookReturn(ValueOutput output, CallbackInfo info) {
        // Skipping the write when null leaves the key out of the save, and loading reads that back
        // as null.
        if (unbound$overlookReturn != null) output.store(RETURN_KEY, Overlook.Return.CODEC, unbound$overlookReturn);
    }

    @Inject(method = "readAdditionalSaveData", at = @At("TAIL"))
    private void unbound$loadOverlookReturn(ValueInput input, CallbackInfo info) {
        // This assignment runs on every load, so a save without the key clears any point set
        // before loading.
        unbound$overlookReturn = input.read(RETURN_KEY, Overlook.Return.CODEC).orElse(null);
    }

    @Inject(method = "restoreFrom", at = @At("TAIL"))
    private void unbound$keepOverlookReturn(ServerPlayer old, boolean alive, CallbackInfo info) {
        // The new player shares the same Return reference, with no copy and no dirty flag.
        unbound$overlookReturn = ((OverlookHolder) old).unbound$overlookReturn();
    }
}

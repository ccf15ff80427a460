package me.welbevik.unbound.mixin;

import me.welbevik.unbound.space.station.order.StationOrders;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayerGameMode;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Keeps players from breaking guarded station blocks; the block is
 * sent back to the client so it does not vanish there.
 */
@Mixin(ServerPlayerGameMode.class)
public abstract class StationGuardMixin {

    @Shadow
    protected ServerLevel level;

    @Inject(method = "destroyBlock", at = @At("HEAD"), cancellable = true)
    private void unbound$keepDerelict(BlockPos pos, CallbackInfoReturnable<Boolean> cir) {
        if (StationOrders.guarded(this.level, pos)) {
            // Resends the unchanged state so the client puts back the block it already cleared on
            // its side.
            this.level.sendBlockUpdated(pos, this.level.getBlockState(pos), this.level.getBlockState(pos), 3);
            // Setting a return value at HEAD cancels the vanilla method, so nothing is removed and
            // false reports the break as failed.
            cir.setReturnValue(false);
        }
    }
}

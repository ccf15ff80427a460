/*
 * Tells FieldPainter about client block updates whose old and new states differ.
 */
package me.welbevik.unbound.mixin.client;

import me.welbevik.unbound.client.render.FieldPainter;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientLevel.class)
public abstract class FieldBlocksMixin {

    @Inject(method = "sendBlockUpdated", at = @At("HEAD"))
    private void unbound$touchFields(BlockPos pos, BlockState oldState, BlockState newState, int flags, CallbackInfo ci) {
        // only an actual state change counts, not resends
        if (oldState != newState) {
            FieldPainter.blockChanged((ClientLevel) (Object) this, pos);
        }
    }
}

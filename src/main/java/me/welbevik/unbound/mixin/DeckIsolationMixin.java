/*
 * Gives DeckIsolation control of world-wide level events raised in deck levels. At the head of
 * globalLevelEvent it checks the level with Aboard; for a deck it passes the event type, position
 * and data on and cancels vanilla's handling.
 */
package me.welbevik.unbound.mixin;

import me.welbevik.unbound.space.aboard.Aboard;
import me.welbevik.unbound.space.aboard.DeckIsolation;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Global level events raised on a deck are handed to DeckIsolation instead of vanilla.
 */
@Mixin(ServerLevel.class)
public abstract class DeckIsolationMixin {

    @Inject(method = "globalLevelEvent", at = @At("HEAD"), cancellable = true)
    private void unbound$keepOnDeck(int type, BlockPos pos, int data, CallbackInfo info) {
        ServerLevel level = (ServerLevel) (Object) this;
        // Levels that are not decks return before anything is cancelled, so vanilla raises their
        // events as usual.
        if (!Aboard.is(level)) return;
        DeckIsolation.globalEvent(level, type, pos, data);
        info.cancel();
    }
}

/*
 * Gives Plants a veto over every block state's random tick: it is checked at the head of
 * randomTick, and a true answer cancels the whole tick.
 */
package me.welbevik.unbound.mixin;

import me.welbevik.unbound.life.Plants;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(BlockBehaviour.BlockStateBase.class)
public abstract class BlockStateMixin {

    /**
     * Because the whole random tick is cancelled, everything the block does on a random tick is
     * skipped, not only growth.
     */
    @Inject(method = "randomTick", at = @At("HEAD"), cancellable = true)
    private void unbound$stopGrowth(ServerLevel level, BlockPos pos, RandomSource random,
                                     CallbackInfo ci) {
        // The mixin instance is the block state itself, so a cast through Object hands Plants the
        // state being ticked.
        if (Plants.stifled(level, pos, (BlockState) (Object) this)) {
            ci.cancel();
        }
    }
}

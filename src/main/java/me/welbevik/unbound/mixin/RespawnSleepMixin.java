/*
 * Cancels a server player's attempt to sleep when Respawn applies to their level and the bed
 * position has no breathable air. In that case it sends a deny notice with the Respawn.noAir text.
 */
package me.welbevik.unbound.mixin;

import com.mojang.datafixers.util.Either;

import me.welbevik.unbound.life.Respawn;
import me.welbevik.unbound.notice.Notice;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Unit;
import net.minecraft.world.attribute.BedRule;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.AbstractBedBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Refuses to start sleeping in a bed without breathable air in levels where {@link Respawn} applies.
 */
@Mixin(ServerPlayer.class)
public abstract class RespawnSleepMixin {

    @Inject(method = "startSleepInBed", at = @At("HEAD"), cancellable = true)
    private void respawn$needsAir(AbstractBedBlock block, BlockState state, BedRule rule, BlockPos pos,
                                  CallbackInfoReturnable<Either<Player.BedSleepingProblem, Unit>> returns) {
        ServerPlayer player = (ServerPlayer) (Object) this;

        // Levels where Respawn does not apply keep vanilla sleeping rules untouched.
        if (!Respawn.applies(player.level())) return;

        if (Respawn.breathable(player.level(), pos)) return;

        Notice.send(player, Notice.Kind.DENY, Respawn.noAir());

        // The returned BedSleepingProblem carries a null message, so the notice above is what
        // tells the player why they could not sleep.
        returns.setReturnValue(Either.left(new Player.BedSleepingProblem(null)));
    }
}

package me.welbevik.unbound.mixin;

import me.welbevik.unbound.life.Respawn;
import me.welbevik.unbound.notice.Notice;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.RespawnAnchorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets a respawn anchor set spawn in levels where {@link Respawn} applies, and refuses a charged anchor without breathable air.
 */
@Mixin(RespawnAnchorBlock.class)
public abstract class RespawnAnchorMixin {

    /**
     * Where vanilla refuses, the anchor may still set spawn if {@link Respawn#applies} to the level.
     */
    @Inject(method = "canSetSpawn", at = @At("RETURN"), cancellable = true)
    private static void respawn$airlessWorld(ServerLevel level, BlockPos pos, CallbackInfoReturnable<Boolean> returns) {
        // A vanilla yes stands. Only refusals are reconsidered.
        if (returns.getReturnValueZ()) return;

        if (!Respawn.applies(level)) return;

        // Overrides vanilla's refusal only in levels where Respawn applies.
        returns.setReturnValue(true);
    }

    /** A charged anchor asks for breathable air, as a bed does. */
    @Inject(method = "useWithoutItem", at = @At("HEAD"), cancellable = true)
    private void respawn$needsAir(BlockState state, Level level, BlockPos pos, Player player,
                                  BlockHitResult hit, CallbackInfoReturnable<InteractionResult> returns) {
        // Air is judged only on the server. Client-side use falls through to vanilla.
        if (!(level instanceof ServerLevel server)) return;

        // An anchor with no charge cannot set spawn, so only charged anchors are checked.
        if (state.getValue(RespawnAnchorBlock.CHARGE) <= 0) return;

        // Levels where Respawn does not apply, and positions with breathable air, keep vanilla
        // behaviour.
        if (!Respawn.applies(server) || Respawn.breathable(server, pos)) return;

        Notice.send(player, Notice.Kind.DENY, Respawn.noAir());

        // Cancelling at HEAD skips vanilla's use entirely, and the result reports the use as
        // handled.
        returns.setReturnValue(InteractionResult.SUCCESS_SERVER);
    }
}

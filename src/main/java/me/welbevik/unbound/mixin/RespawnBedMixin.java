package me.welbevik.unbound.mixin;

import me.welbevik.unbound.life.Respawn;

import net.minecraft.core.BlockPos;
import net.minecraft.world.attribute.BedRule;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractBedBlock;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Swaps in {@link Respawn#bed} for a bed rule that would not set spawn in a level where {@link Respawn} applies.
 */
@Mixin(AbstractBedBlock.class)
public abstract class RespawnBedMixin {

    @Inject(method = "getBedRule", at = @At("RETURN"), cancellable = true)
    private void respawn$airlessWorld(Level level, BlockPos pos, CallbackInfoReturnable<BedRule> returns) {
        BedRule rule = returns.getReturnValue();

        // A missing rule, or a bed destroyed on use, is left as vanilla returned it.
        if (rule == null || rule.destroyOnUse()) return;

        // Only rules that would refuse spawn, in levels where Respawn applies, are swapped.
        if (!Respawn.applies(level) || rule.canSetSpawn(level)) return;

        // Respawn.bed receives the original rule to build the replacement.
        returns.setReturnValue(Respawn.bed(rule));
    }
}

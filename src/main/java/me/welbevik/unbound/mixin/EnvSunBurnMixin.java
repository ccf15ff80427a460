package me.welbevik.unbound.mixin;

import me.welbevik.unbound.mc.env.Env;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The environment decides whether mobs burn in daylight: on the server, during the day,
 * a position where {@code MONSTERS_BURN} is off never counts as a sun-burn tick.
 * With the burn rule on, the call stays pure vanilla.
 */
@Mixin(Mob.class)
public abstract class EnvSunBurnMixin {

    @Inject(method = "isSunBurnTick", at = @At("HEAD"), cancellable = true)
    private void unbound$burnRule(CallbackInfoReturnable<Boolean> cir) {
        Mob self = (Mob)(Object)this;
        Level level = self.level();
        // On the client or at night the hook returns and vanilla runs unchanged.
        if (level.isClientSide() || !level.isDay()) return;
        // The rule is read at the block holding the mob's eyes.
        BlockPos eyes = BlockPos.containing(self.getX(), self.getEyeY(), self.getZ());
        // This can only force false; when the rule is on, vanilla still decides.
        if (!Env.get(level, Env.MONSTERS_BURN, eyes)) cir.setReturnValue(false);
    }
}

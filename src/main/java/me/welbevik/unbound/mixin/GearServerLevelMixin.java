/*
 * Runs GearTasks once for each ServerLevel tick, after vanilla's tick of that level has finished.
 */
package me.welbevik.unbound.mixin;

import java.util.function.BooleanSupplier;

import me.welbevik.unbound.gear.GearTasks;

import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerLevel.class)
public abstract class GearServerLevelMixin {

    /**
     * The hasTimeLeft supplier is ignored, so the tasks run whatever time is left in the tick.
     */
    @Inject(method = "tick", at = @At("TAIL"))
    private void unbound$gearTasks(BooleanSupplier hasTimeLeft, CallbackInfo info) {
        GearTasks.tick((ServerLevel) (Object) this);
    }
}

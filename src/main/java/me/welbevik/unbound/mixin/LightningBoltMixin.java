/*
 * Widens lightning's copper cleaning so blocks handled by Patina also react, both where the bolt
 * strikes and during the random steps that spread outward. Each wrapper replaces the
 * WeatheringCopper type test in its target method. It runs the vanilla test first and, only when
 * that fails, asks Patina.lightning with the level, position and state. It passes true for the
 * direct strike and false for a step.
 */
package me.welbevik.unbound.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import me.welbevik.unbound.block.decor.Patina;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.WeatheringCopper;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;

@Mixin(LightningBolt.class)
public abstract class LightningBoltMixin {

    /**
     * Here the position is taken from the method's own BlockPos argument.
     */
    @WrapOperation(
            method = "clearCopperOnLightningStrike",
            constant = @Constant(classValue = WeatheringCopper.class))
    private static boolean unbound$patinaStruck(Object original, Operation<Boolean> vanilla,
                                                @Local(argsOnly = true) Level level,
                                                @Local(argsOnly = true) BlockPos pos,
                                                @Local BlockState state) {
        // Vanilla copper keeps its own handling; Patina is asked only when the original test says
        // no.
        if (vanilla.call(original)) return true;

        return Patina.lightning(level, pos, state, true);
    }

    /**
     * In the stepping method the position is the second BlockPos local (ordinal 1), not a method
     * argument.
     */
    @WrapOperation(
            method = "randomStepCleaningCopper",
            constant = @Constant(classValue = WeatheringCopper.class))
    private static boolean unbound$patinaStep(Object original, Operation<Boolean> vanilla,
                                              @Local(argsOnly = true) Level level,
                                              @Local(ordinal = 1) BlockPos pos,
                                              @Local BlockState state) {
        if (vanilla.call(original)) return true;

        return Patina.lightning(level, pos, state, false);
    }
}

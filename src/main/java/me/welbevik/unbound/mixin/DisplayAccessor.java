/*
 * Opens six protected setters of display entities: the transformation, its interpolation duration
 * and delay, the brightness override, the view range and the position/rotation interpolation
 * duration.
 */
package me.welbevik.unbound.mixin;

import com.mojang.math.Transformation;

import net.minecraft.util.Brightness;
import net.minecraft.world.entity.Display;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Display.class)
public interface DisplayAccessor {

    @Invoker("setTransformation")
    void unbound$setTransformation(Transformation transformation);

    /**
     * The duration and delay values, like the one in unbound$setPosRotInterpolationDuration, are
     * counts of game ticks.
     */
    @Invoker("setTransformationInterpolationDuration")
    void unbound$setInterpolationDuration(int ticks);

    @Invoker("setTransformationInterpolationDelay")
    void unbound$setInterpolationDelay(int ticks);

    /**
     * A null argument is passed straight through to setBrightnessOverride.
     */
    @Invoker("setBrightnessOverride")
    void unbound$setBrightnessOverride(@Nullable Brightness brightness);

    @Invoker("setViewRange")
    void unbound$setViewRange(float range);

    @Invoker("setPosRotInterpolationDuration")
    void unbound$setPosRotInterpolationDuration(int ticks);
}

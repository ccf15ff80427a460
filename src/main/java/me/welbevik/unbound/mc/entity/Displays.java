/*
 * Sets a display entity's position and rotation interpolation duration by casting it to the
 * DisplayAccessor mixin interface.
 */
package me.welbevik.unbound.mc.entity;

import me.welbevik.unbound.mixin.DisplayAccessor;

import net.minecraft.world.entity.Display;

public final class Displays {
    private Displays() {
    }

    public static void posRotLerp(Display display, int duration) {
        ((DisplayAccessor) display).unbound$setPosRotInterpolationDuration(duration);
    }
}

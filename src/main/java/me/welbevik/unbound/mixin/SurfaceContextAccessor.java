package me.welbevik.unbound.mixin;

import net.minecraft.world.level.levelgen.RandomState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the surface-rule context's current block position, last updated y and
 * random state.
 */
@Mixin(targets = "net.minecraft.world.level.levelgen.SurfaceRules$Context")
public interface SurfaceContextAccessor {

    /**
     * Each name must match the field exactly, or the accessor fails when mixins are applied.
     */
    @Accessor("blockX")
    int unbound$blockX();

    @Accessor("blockY")
    int unbound$blockY();

    @Accessor("blockZ")
    int unbound$blockZ();

    @Accessor("randomState")
    RandomState unbound$randomState();

    @Accessor("lastUpdateY")
    long unbound$lastUpdateY();
}

package me.welbevik.unbound.mixin;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Reaches the {@code jumping} flag of {@link LivingEntity}.
 */
@Mixin(LivingEntity.class)
public interface LivingEntityAccessor {

    /**
     * Only reads the flag. This accessor never writes it.
     */
    @Accessor("jumping")
    boolean isJumping();
}

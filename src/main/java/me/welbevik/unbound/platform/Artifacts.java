package me.welbevik.unbound.platform;

import java.util.List;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/**
 * Finds worn artifacts through whichever backend the platform provides.
 */
public interface Artifacts {
    /** True when this platform has a backend that can find worn artifacts. */
    boolean present();

    /** The name of the backend. */
    String name();

    /** The artifact stacks the entity is wearing. */
    List<ItemStack> worn(LivingEntity entity);
}

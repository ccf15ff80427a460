/*
 * A mixin interface on DispenserBlock that declares no accessor methods.
 */
package me.welbevik.unbound.mixin;

import net.minecraft.world.level.block.DispenserBlock;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(DispenserBlock.class)
public interface DispenserRegistryAccessor {
}

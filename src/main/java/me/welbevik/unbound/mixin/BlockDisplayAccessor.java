/*
 * Opens the protected setBlockState of a block display entity, so other code can change which
 * block state it renders.
 */
package me.welbevik.unbound.mixin;

import net.minecraft.world.entity.Display;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Display.BlockDisplay.class)
public interface BlockDisplayAccessor {

    @Invoker("setBlockState")
    void unbound$setBlockState(BlockState state);
}

package me.welbevik.unbound.mixin;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.FireBlock;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Lets blocks be registered as flammable through {@link FireBlock}'s setFlammable. */
@Mixin(FireBlock.class)
public interface FireBlockAccessor {

    /**
     * Arguments follow FireBlock's order: encouragement first, then flammability.
     */
    @Invoker("setFlammable")
    void unbound$setFlammable(Block block, int encouragement, int flammability);
}

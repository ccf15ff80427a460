/*
 * Wraps the fluid renderer's vertex output for liquids that SeaSurface covers, so those surfaces
 * are emitted through SeaSurface's wrapper while other fluids render unchanged.
 */
package me.welbevik.unbound.mixin.client;

import me.welbevik.unbound.client.render.SeaSurface;
import me.welbevik.unbound.liquid.Liquid;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.FluidRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(FluidRenderer.class)
public abstract class LiquidSurfaceMixin {
    /**
     * The handler gets the Output argument first, then all of tesselate's arguments; whatever it
     * returns replaces that Output for the rest of the method.
     */
    @ModifyVariable(method = "tesselate", at = @At("HEAD"), argsOnly = true)
    private FluidRenderer.Output unbound$surface(FluidRenderer.Output consumer,
                                                 BlockAndTintGetter level, BlockPos pos,
                                                 FluidRenderer.Output original, BlockState state, FluidState fluid) {
        final Liquid liquid = Liquid.of(fluid);
        // A null from Liquid.of, or a liquid that SeaSurface does not cover, leaves the consumer
        // untouched.
        return liquid != null && SeaSurface.covers(liquid) ? SeaSurface.wrap(consumer, liquid, pos) : consumer;
    }
}

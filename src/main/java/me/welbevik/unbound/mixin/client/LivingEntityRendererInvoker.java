/*
 * Exposes LivingEntityRenderer's addLayer so mixins can attach extra render layers.
 * PackRendererMixin casts an avatar renderer to this interface to add its PackLayer.
 */
package me.welbevik.unbound.mixin.client;

import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(LivingEntityRenderer.class)
public interface LivingEntityRendererInvoker {

    @Invoker("addLayer")
    boolean unbound$addLayer(RenderLayer<?, ?> layer);
}

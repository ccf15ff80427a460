/*
 * Hands each render pipeline to RenderCompat.built as soon as RenderPipeline.Builder.build returns
 * it. Every call to build passes through this hook, whoever makes it.
 */
package me.welbevik.unbound.mixin.client;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import me.welbevik.unbound.client.RenderCompat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(RenderPipeline.Builder.class)
public abstract class RenderPipelineBuilderMixin {

    @Inject(method = "build", at = @At("RETURN"))
    private void unbound$shaderProgram(CallbackInfoReturnable<RenderPipeline> cir) {
        RenderCompat.built(cir.getReturnValue());
    }
}

/*
 * Lets RenderCompat answer two static Iris methods when Iris is present. Each injector asks
 * RenderCompat first and, on a non-null result, returns it and skips Iris' body; a null result
 * leaves Iris to run as usual.
 */
package me.welbevik.unbound.mixin.client;

import me.welbevik.unbound.client.RenderCompat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "net.irisshaders.iris.Iris", remap = false)
public abstract class IrisPipelineMixin {
	// A non-null answer from RenderCompat replaces Iris' own
	@Inject(method = "getCurrentDimension", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
	private static void unbound$ownSpaceDimension(CallbackInfoReturnable<Object> info) {
		Object plain = RenderCompat.plainDimension();
		if (plain != null)
			info.setReturnValue(plain);
	}

	@Inject(method = "createPipeline", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
	private static void unbound$plainPipeline(@Coerce Object dimension, CallbackInfoReturnable<Object> info) {
		Object plain = RenderCompat.plainPipeline(dimension);
		if (plain != null)
			info.setReturnValue(plain);
	}
}

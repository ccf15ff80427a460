/*
 * Gives Jade's overlay a fallback target. When Jade's ray trace returns null and CombatTargets
 * reports a framed entity, getTarget returns an EntityHitResult for that entity instead.
 */
package me.welbevik.unbound.mixin.client;

import me.welbevik.unbound.client.space.combat.CombatTargets;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "snownee.jade.overlay.RayTracing", remap = false)
public abstract class JadeRayTracingMixin {
	/**
	 * RETURN makes Jade's own result readable, and cancellable is needed to replace it.
	 */
	@Inject(method = "getTarget", at = @At("RETURN"), cancellable = true, require = 0, remap = false)
	private void unbound$framedTarget(CallbackInfoReturnable<HitResult> info) {
		// A real hit always wins; the framed entity is used only when Jade found nothing.
		if (info.getReturnValue() != null)
			return;
		Entity framed = CombatTargets.framed();
		if (framed != null)
			info.setReturnValue(new EntityHitResult(framed));
	}
}

/*
 * Exposes GameRenderer's private fogRenderer field through a generated getter, reached by casting
 * a GameRenderer to this interface.
 */
package me.welbevik.unbound.mixin.client;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.fog.FogRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(GameRenderer.class)
public interface GameRendererAccessor {
	@Accessor("fogRenderer")
	FogRenderer unbound$fogRenderer();
}

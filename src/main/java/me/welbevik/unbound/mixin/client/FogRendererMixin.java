/*
 * Hooks Minecraft's fog setup in two places. Once the class has loaded, it puts two custom fog
 * environments at the front of the shared static FOG_ENVIRONMENTS list. After every fog
 * computation, it passes the finished FogData to five sky and scene classes in a fixed order, so
 * any change one makes is already there for the next.
 */
package me.welbevik.unbound.mixin.client;

import java.util.List;

import me.welbevik.unbound.client.CloudFogEnvironment;
import me.welbevik.unbound.client.LiquidFogEnvironment;
import me.welbevik.unbound.client.moment.MomentScene;
import me.welbevik.unbound.client.sky.VenusHaze;
import me.welbevik.unbound.client.space.ShipSky;
import me.welbevik.unbound.client.space.SmallWorldFx;
import me.welbevik.unbound.client.space.StationSky;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.client.renderer.fog.FogRenderer;
import net.minecraft.client.renderer.fog.environment.FogEnvironment;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Priority 900 is below Mixin's default of 1000, so this mixin is applied before default-priority
 * mixins on FogRenderer.
 */
@Mixin(value = FogRenderer.class, priority = 900)
public abstract class FogRendererMixin {
	@Shadow
	@Final
	private static List<FogEnvironment> FOG_ENVIRONMENTS;

	/**
	 * Runs at the end of the static initializer, when FOG_ENVIRONMENTS already holds its existing
	 * entries.
	 */
	@Inject(method = "<clinit>", at = @At("TAIL"))
	private static void unbound$addCloudFog(CallbackInfo info) {
		FOG_ENVIRONMENTS.addFirst(new CloudFogEnvironment());
		// Each addFirst inserts at index 0, so after both calls the liquid environment is first,
		// the cloud one second, and the existing entries follow.
		FOG_ENVIRONMENTS.addFirst(new LiquidFogEnvironment());
	}

	/**
	 * At RETURN, getReturnValue is the FogData that setupFog has fully built, and that same object
	 * goes to every call below.
	 */
	@Inject(method = "setupFog", at = @At("RETURN"))
	private void unbound$shipAltitudeFog(
			Camera camera, int viewDistance, DeltaTracker deltaTracker, float partialTickTime,
			ClientLevel level, CallbackInfoReturnable<FogData> info
	) {
		ShipSky.fog(level, camera, info.getReturnValue());
		VenusHaze.fog(level, camera, info.getReturnValue());
		MomentScene.fog(level, camera, info.getReturnValue());
		StationSky.fog(level, camera, info.getReturnValue());
		SmallWorldFx.fog(level, camera, info.getReturnValue());
	}
}

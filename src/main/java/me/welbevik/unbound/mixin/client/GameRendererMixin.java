/*
 * Hooks GameRenderer to add post effects, telescope sky handling and extra drawing. After each
 * update, four classes get the shared requestedPostEffects list. During level rendering, the sky
 * flag passed to LevelRenderer.render is forced on while an observation is active. At the start of
 * render3dHud, several injectors draw sky, weather, scene and flight layers onto the main render
 * target's color and depth views, before anything render3dHud itself draws. Block outlines and the
 * held item are suppressed under the observation, camera and riding conditions checked below.
 */
package me.welbevik.unbound.mixin.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.util.List;

import me.welbevik.unbound.client.CloudVeil;
import me.welbevik.unbound.client.flight.FlightHud;
import me.welbevik.unbound.client.flight.fx.FlightFx;
import me.welbevik.unbound.client.life.ClientClimate;
import me.welbevik.unbound.client.moment.MomentCamera;
import me.welbevik.unbound.client.moment.MomentCanvas;
import me.welbevik.unbound.client.moment.MomentPost;
import me.welbevik.unbound.client.observe.Observation;
import me.welbevik.unbound.client.observe.SkyCanvas;
import me.welbevik.unbound.client.render.RayShock;
import me.welbevik.unbound.client.space.AnomalySky;
import me.welbevik.unbound.client.space.CometSky;
import me.welbevik.unbound.client.space.EmitterSky;
import me.welbevik.unbound.client.space.StationSky;
import me.welbevik.unbound.client.space.anomaly.AnomalyLens;
import me.welbevik.unbound.client.space.emitter.EmitterCamera;
import me.welbevik.unbound.client.weather.BoltFx;
import me.welbevik.unbound.client.weather.SkyGlow;
import me.welbevik.unbound.client.weather.WeatherShimmer;
import me.welbevik.unbound.space.ShipEntity;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.state.OptionsRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.PlayerRenderState;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(GameRenderer.class)
public abstract class GameRendererMixin {
	/**
	 * Final only fixes the reference, not the contents. The classes called from update get this
	 * same list that GameRenderer itself holds.
	 */
	@Shadow
	@Final
	private List<Identifier> requestedPostEffects;
	/**
	 * The target all render3dHud injectors draw into, either as the whole RenderTarget or as its
	 * color and depth texture views.
	 */
	@Shadow
	@Final
	private RenderTarget mainRenderTarget;

	/**
	 * TAIL, so these calls come after vanilla's own work in update for the frame.
	 */
	@Inject(method = "update", at = @At("TAIL"))
	private void unbound$postEffects(DeltaTracker deltaTracker, CallbackInfo info) {
		ClientClimate.requestPostEffects(requestedPostEffects);
		// Unlike the other three calls, FlightFx also gets the DeltaTracker.
		FlightFx.requestPostEffects(requestedPostEffects, deltaTracker);
		RayShock.requestPostEffects(requestedPostEffects);
		WeatherShimmer.requestPostEffects(requestedPostEffects);
	}

	/**
	 * Index 5 counts from zero over the target's parameters, so it picks the boolean right after
	 * the Vector4f. The other two booleans pass through unchanged.
	 */
	@ModifyArg(method = "renderLevel", at = @At(
			value = "INVOKE",
			target = "Lnet/minecraft/client/renderer/LevelRenderer;render(Lcom/mojang/blaze3d/resource/GraphicsResourceAllocator;ZLnet/minecraft/client/renderer/state/level/CameraRenderState;Lcom/mojang/renderpearl/api/buffers/GpuBufferSlice;Lorg/joml/Vector4f;ZZ)V"),
			index = 5)
	private boolean unbound$keepSkyForTelescope(boolean sky) {
		// The OR can only turn a false into true, and only while observing. A true from vanilla is
		// never turned off.
		return sky || Observation.active();
	}

	@Inject(method = "render3dHud", at = @At("HEAD"))
	private void unbound$magmaOverWorld(
			CameraRenderState cameraState, PlayerRenderState playerState, OptionsRenderState optionsState,
			boolean advancedTooltips, CallbackInfo info
	) {
		// Nothing is drawn here when no observation is active.
		if (Observation.active())
			SkyCanvas.drawOver(
					mainRenderTarget.getColorTextureView(), mainRenderTarget.getDepthTextureView(),
					cameraState.viewRotationMatrix, cameraState.depthFar
			);
	}

	@Inject(method = "render3dHud", at = @At("HEAD"))
	private void unbound$weatherGlowOverWorld(
			CameraRenderState cameraState, PlayerRenderState playerState, OptionsRenderState optionsState,
			boolean advancedTooltips, CallbackInfo info
	) {
		// SkyGlow gets the far depth, while BoltFx below gets the camera position instead.
		SkyGlow.drawOver(
				mainRenderTarget.getColorTextureView(), mainRenderTarget.getDepthTextureView(),
				cameraState.viewRotationMatrix, cameraState.depthFar
		);
		BoltFx.drawWorld(
				mainRenderTarget.getColorTextureView(), mainRenderTarget.getDepthTextureView(),
				cameraState.viewRotationMatrix, cameraState.pos
		);
	}

	@Inject(method = "render3dHud", at = @At("HEAD"))
	private void unbound$emitterColumnOverWorld(
			CameraRenderState cameraState, PlayerRenderState playerState, OptionsRenderState optionsState,
			boolean advancedTooltips, CallbackInfo info
	) {
		// EmitterSky is the only sky layer here that gets no depthFar, just the view rotation.
		EmitterSky.drawOver(
				mainRenderTarget.getColorTextureView(), mainRenderTarget.getDepthTextureView(),
				cameraState.viewRotationMatrix
		);
	}

	@Inject(method = "render3dHud", at = @At("HEAD"))
	private void unbound$anomalySkyOverWorld(
			CameraRenderState cameraState, PlayerRenderState playerState, OptionsRenderState optionsState,
			boolean advancedTooltips, CallbackInfo info
	) {
		AnomalySky.drawOver(
				mainRenderTarget.getColorTextureView(), mainRenderTarget.getDepthTextureView(),
				cameraState.viewRotationMatrix, cameraState.depthFar
		);
	}

	@Inject(method = "render3dHud", at = @At("HEAD"))
	private void unbound$cometSkyOverWorld(
			CameraRenderState cameraState, PlayerRenderState playerState, OptionsRenderState optionsState,
			boolean advancedTooltips, CallbackInfo info
	) {
		CometSky.drawOver(
				mainRenderTarget.getColorTextureView(), mainRenderTarget.getDepthTextureView(),
				cameraState.viewRotationMatrix, cameraState.depthFar
		);
	}

	@Inject(method = "render3dHud", at = @At("HEAD"))
	private void unbound$stationSkyOverWorld(
			CameraRenderState cameraState, PlayerRenderState playerState, OptionsRenderState optionsState,
			boolean advancedTooltips, CallbackInfo info
	) {
		StationSky.drawOver(
				mainRenderTarget.getColorTextureView(), mainRenderTarget.getDepthTextureView(),
				cameraState.viewRotationMatrix, cameraState.depthFar
		);
	}

	@Inject(method = "render3dHud", at = @At("HEAD"))
	private void unbound$anomalyLens(
			CameraRenderState cameraState, PlayerRenderState playerState, OptionsRenderState optionsState,
			boolean advancedTooltips, CallbackInfo info
	) {
		// AnomalyLens gets the whole RenderTarget rather than its separate texture views.
		AnomalyLens.draw(mainRenderTarget);
	}

	@Inject(method = "render3dHud", at = @At("HEAD"))
	private void unbound$momentsOverWorld(
			CameraRenderState cameraState, PlayerRenderState playerState, OptionsRenderState optionsState,
			boolean advancedTooltips, CallbackInfo info
	) {
		// Order matters here: MomentPost.shade runs before MomentCanvas.draw and MomentPost.draw
		// after it, so the canvas output sits between the two MomentPost passes, all on top of
		// CloudVeil.
		CloudVeil.draw(mainRenderTarget, cameraState);
		MomentPost.shade(mainRenderTarget, cameraState.pos, cameraState.cameraEntityPartialTicks);
		MomentCanvas.draw(
				mainRenderTarget.getColorTextureView(), mainRenderTarget.getDepthTextureView(),
				cameraState.viewRotationMatrix, cameraState.pos, cameraState.cameraEntityPartialTicks
		);
		MomentPost.draw(mainRenderTarget, cameraState.pos, cameraState.cameraEntityPartialTicks);
	}

	@Inject(method = "render3dHud", at = @At("HEAD"))
	private void unbound$flightOverWorld(
			CameraRenderState cameraState, PlayerRenderState playerState, OptionsRenderState optionsState,
			boolean advancedTooltips, CallbackInfo info
	) {
		// World-space flight effects go first; FlightFx.drawScreen then covers them.
		FlightFx.drawWorld(
				mainRenderTarget.getColorTextureView(), mainRenderTarget.getDepthTextureView(),
				cameraState.viewRotationMatrix, cameraState.pos
		);
		FlightFx.drawScreen(mainRenderTarget);
	}

	/**
	 * Setting a return value at HEAD cancels the vanilla body, so outlines are off for as long as
	 * an observation is active.
	 */
	@Inject(method = "shouldRenderBlockOutline", at = @At("HEAD"), cancellable = true)
	private void unbound$noOutlineWhileObserving(CallbackInfoReturnable<Boolean> info) {
		if (Observation.active())
			info.setReturnValue(false);
	}

	@Inject(method = "renderItemInHand", at = @At("HEAD"), cancellable = true)
	private void unbound$hideHand(CameraRenderState state, PlayerRenderState player, GpuTextureView outlineTexture, CallbackInfo info) {
		Observation observation = Observation.current();
		// The hand is hidden once observation presence passes 0.3 (at 0.3 or below it still
		// shows), or during flight HUD, moment or emitter camera, or while the local player rides
		// a ShipEntity. The null check keeps getVehicle from running without a player.
		if ((observation != null && observation.presence() > 0.3F) || FlightHud.active() || MomentCamera.active()
				|| EmitterCamera.active()
				|| (Minecraft.getInstance().player != null
				&& Minecraft.getInstance().player.getVehicle() instanceof ShipEntity))
			info.cancel();
	}
}

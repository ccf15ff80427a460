/*
 * Extends the in-game HUD. At the start of render-state extraction it paints a stack of custom
 * overlay layers, opening a new stratum with graphics.nextStratum after each layer that drew, so
 * the next layer sits above it. It also cancels selected vanilla pieces: the mount hint while
 * riding a rocket or ship, the crosshair, hotbar and effects under observation, flight, ship or
 * camera modes, and the boss bar during flight.
 */
package me.welbevik.unbound.mixin.client;

import me.welbevik.unbound.client.event.EventBanner;
import me.welbevik.unbound.client.flight.FlightHud;
import me.welbevik.unbound.client.flight.fx.FxOverlay;
import me.welbevik.unbound.client.gui.BossBarHud;
import me.welbevik.unbound.client.gui.QuestTracker;
import me.welbevik.unbound.client.hud.HudLayout;
import me.welbevik.unbound.client.life.ClientClimate;
import me.welbevik.unbound.client.moment.MomentCamera;
import me.welbevik.unbound.client.moment.MomentOverlay;
import me.welbevik.unbound.client.observe.Observation;
import me.welbevik.unbound.client.observe.ObservationHud;
import me.welbevik.unbound.client.space.ShipHud;
import me.welbevik.unbound.client.space.aboard.DeckHud;
import me.welbevik.unbound.client.space.anomaly.AnomalyHud;
import me.welbevik.unbound.client.space.emitter.EmitterCamera;
import me.welbevik.unbound.client.space.emitter.EmitterHud;
import me.welbevik.unbound.client.space.rescue.RescueHud;
import me.welbevik.unbound.client.spectral.OreScanHud;
import me.welbevik.unbound.client.weather.WeatherShimmer;
import me.welbevik.unbound.entity.RocketEntity;
import me.welbevik.unbound.space.ShipEntity;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.Hud;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Hud.class)
public abstract class HudMixin {
	// HEAD, so these layers paint under the vanilla HUD
	@Inject(method = "extractRenderState", at = @At("HEAD"))
	private void unbound$drawSky(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker, CallbackInfo info) {
		// Called once per extraction, before any layer draws.
		HudLayout.begin();
		// Each draw here reports whether it painted, and a stratum is opened only on true, so a
		// layer that drew nothing adds no empty stratum.
		if (ClientClimate.draw(graphics))
			graphics.nextStratum();
		if (WeatherShimmer.draw(graphics))
			graphics.nextStratum();
		if (FxOverlay.draw(graphics))
			graphics.nextStratum();
		if (MomentOverlay.draw(graphics))
			graphics.nextStratum();
		if (AnomalyHud.overlay(graphics))
			graphics.nextStratum();
		// ObservationHud.draw returns nothing, so Observation.active gates both the drawing and
		// the stratum.
		if (Observation.active()) {
			ObservationHud.draw(graphics);
			graphics.nextStratum();
		}
		if (OreScanHud.draw(graphics))
			graphics.nextStratum();
		if (EmitterHud.draw(graphics))
			graphics.nextStratum();
		// FlightHud takes precedence. While flying, neither ShipHud nor BossBarHud draws here.
		// With ShipHud active, an active boss bar is drawn first and shares one stratum with
		// ShipHud. Otherwise an active boss bar gets a stratum of its own.
		if (FlightHud.active()) {
			FlightHud.draw(graphics);
			graphics.nextStratum();
		} else if (ShipHud.active()) {
			if (BossBarHud.active())
				BossBarHud.draw(graphics);
			ShipHud.draw(graphics);
			graphics.nextStratum();
		} else if (BossBarHud.active()) {
			BossBarHud.draw(graphics);
			graphics.nextStratum();
		}
		if (DeckHud.draw(graphics))
			graphics.nextStratum();
		// The banner is skipped during flight and whenever the vanilla HUD is hidden.
		if (EventBanner.active() && !FlightHud.active() && !Minecraft.getInstance().gui.hud.isHidden()) {
			EventBanner.draw(graphics);
			graphics.nextStratum();
		}
		if (RescueHud.overlay(graphics))
			graphics.nextStratum();
		if (QuestTracker.draw(graphics))
			graphics.nextStratum();
	}

	@Inject(method = "setOverlayMessage", at = @At("HEAD"), cancellable = true)
	private void unbound$noDismountHint(Component component, boolean stackAnimation, CallbackInfo info) {
		LocalPlayer player = Minecraft.getInstance().player;
		// Only translatable messages whose key starts with "mount." are dropped, and only while
		// the vehicle is a RocketEntity or ShipEntity. Every other overlay message goes through.
		if (player != null && (player.getVehicle() instanceof RocketEntity || player.getVehicle() instanceof ShipEntity)
				&& component.getContents() instanceof TranslatableContents contents
				&& contents.getKey().startsWith("mount."))
			info.cancel();
	}

	/**
	 * One handler serves all three methods, since they share the GuiGraphicsExtractor and
	 * DeltaTracker parameters.
	 */
	@Inject(method = {"extractCrosshair", "extractHotbarAndDecorations", "extractEffects"}, at = @At("HEAD"), cancellable = true)
	private void unbound$hideHands(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker, CallbackInfo info) {
		Observation observation = Observation.current();
		// Same 0.3 presence threshold as the hand check in GameRendererMixin, but here an active
		// ShipHud counts rather than riding a ShipEntity.
		if ((observation != null && observation.presence() > 0.3F) || FlightHud.active() || ShipHud.active()
				|| MomentCamera.active() || EmitterCamera.active())
			info.cancel();
	}

	/**
	 * Only flight cancels the vanilla boss bar. Under ShipHud, BossBarHud draws it in
	 * unbound$drawSky instead.
	 */
	@Inject(method = "extractBossOverlay", at = @At("HEAD"), cancellable = true)
	private void unbound$hideBossBar(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker, CallbackInfo info) {
		if (FlightHud.active())
			info.cancel();
	}
}

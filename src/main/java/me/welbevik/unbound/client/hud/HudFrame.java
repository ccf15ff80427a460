package me.welbevik.unbound.client.hud;

import me.welbevik.unbound.client.event.EventBanner;
import me.welbevik.unbound.client.flight.FlightHud;
import me.welbevik.unbound.client.flight.fx.FxOverlay;
import me.welbevik.unbound.client.gui.BossBarHud;
import me.welbevik.unbound.client.gui.QuestTracker;
import me.welbevik.unbound.client.life.ClientClimate;
import me.welbevik.unbound.client.moment.MomentOverlay;
import me.welbevik.unbound.client.observe.Observation;
import me.welbevik.unbound.client.observe.ObservationHud;
import me.welbevik.unbound.client.rift.KnotDark;
import me.welbevik.unbound.client.rift.TideWave;
import me.welbevik.unbound.client.space.BlindFx;
import me.welbevik.unbound.client.space.ShipHud;
import me.welbevik.unbound.client.space.aboard.DeckHud;
import me.welbevik.unbound.client.space.anomaly.AnomalyHud;
import me.welbevik.unbound.client.space.emitter.EmitterHud;
import me.welbevik.unbound.client.space.rescue.RescueHud;
import me.welbevik.unbound.client.spectral.OreScanHud;
import me.welbevik.unbound.client.star.StarHud;
import me.welbevik.unbound.client.weather.WeatherShimmer;
import me.welbevik.unbound.mc.gui.Gfx;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * The HUD, end to end, as one composed frame.
 *
 * <p>Each piece that drew something is followed by a new {@link Gfx#layer} so the next one sits on top of it.
 * {@link #begin} opens the {@link HudLayout} and {@link #notices} closes it.
 */
public final class HudFrame {
	private HudFrame() {}

	/** Every optional piece the HUD carries, in drawing order. */
	public static void begin(GuiGraphicsExtractor graphics) {
		// The layout opened here stays open until notices() ends it, so both must run in the same
		// frame.
		HudLayout.begin();
		// A layer is added only when a piece reports that it drew something, so idle pieces add no
		// layers.
		if (ClientClimate.draw(graphics)) Gfx.layer(graphics);
		if (WeatherShimmer.draw(graphics)) Gfx.layer(graphics);
		if (FxOverlay.draw(graphics)) Gfx.layer(graphics);
		if (MomentOverlay.draw(graphics)) Gfx.layer(graphics);
		if (AnomalyHud.overlay(graphics)) Gfx.layer(graphics);
		// The observation HUD's draw reports nothing, so it always gets a layer while active.
		if (Observation.active()) {
			ObservationHud.draw(graphics);
			Gfx.layer(graphics);
		}
		if (OreScanHud.draw(graphics)) Gfx.layer(graphics);
		if (EmitterHud.draw(graphics)) Gfx.layer(graphics);
		// The flight HUD shuts out both the ship HUD and the boss bar. With the ship HUD active,
		// the boss bar is drawn beneath it in the same layer.
		if (FlightHud.active()) {
			FlightHud.draw(graphics);
			Gfx.layer(graphics);
		} else if (ShipHud.active()) {
			if (BossBarHud.active()) BossBarHud.draw(graphics);
			ShipHud.draw(graphics);
			Gfx.layer(graphics);
		} else if (BossBarHud.active()) {
			BossBarHud.draw(graphics);
			Gfx.layer(graphics);
		}
		if (DeckHud.draw(graphics)) Gfx.layer(graphics);
		// Not while flying, and not with the GUI hidden.
		if (EventBanner.active() && !FlightHud.active() && !Minecraft.getInstance().options.hideGui) {
			EventBanner.draw(graphics);
			Gfx.layer(graphics);
		}
		if (RescueHud.overlay(graphics)) Gfx.layer(graphics);
		if (QuestTracker.draw(graphics)) Gfx.layer(graphics);
	}

	/** The full-screen darkening effects, each layered over the last. */
	public static void dark(GuiGraphicsExtractor graphics) {
		// The order here is the stacking order: the blind effect ends up over the tide wave, which
		// sits over the knot darkness.
		if (KnotDark.draw(graphics)) Gfx.layer(graphics);
		if (TideWave.draw(graphics)) Gfx.layer(graphics);
		if (BlindFx.draw(graphics)) Gfx.layer(graphics);
	}

	/** Draws the notices and closes the {@link HudLayout} opened in {@link #begin}. */
	public static void notices(GuiGraphicsExtractor graphics) {
		NoticeHud.hud(graphics);
		// Ending after the notices keeps them inside the layout that begin() opened.
		HudLayout.end(graphics);
	}

	/**
	 * The names of the stars.
	 */
	public static void stars(GuiGraphicsExtractor graphics) {
		StarHud.draw(graphics);
	}
}

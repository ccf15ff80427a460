package me.welbevik.unbound.client.flight.fx;

import me.welbevik.unbound.client.gui.Ui;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.util.Mth;

/**
 * The screen-space flight effects: the edge vignette stack and the whiteout/flash veil,
 * drawn only when no post chain handles them.
 */
public final class FxOverlay {
	private FxOverlay() {
	}

	/** Paints every overlay effect, true if anything was drawn. */
	public static boolean draw(GuiGraphicsExtractor g) {
		// Draws nothing while the post chain is active, when the flight has faded below 1%, or
		// when FxCompat.noPost() is false.
		if (FxPost.active || FxDirector.alive < 0.01f || !FxCompat.noPost()) return false;

		int w = g.guiWidth();
		int h = g.guiHeight();
		// Widths scale with the shorter side. Example: the charge band grows from 20% to 50% of
		// it.
		int edge = Math.min(w, h);
		boolean any = false;

		// Jump charge: dark edges close in as the charge builds.
		float pull = FxDirector.charge * FxDirector.alive;
		if (pull > 0.01f) {
			Ui.edgeVignette(g, w, h, Math.round(edge * (0.20f + 0.30f * pull)), 0xFF000814, 0.7f * pull);
			any = true;
		}
		// Tunnel: the screen pinches in, in the active road's hue.
		float tun = FxDirector.tunnel * FxDirector.alive;
		if (tun > 0.01f) {
			// Exhaustive over the roads; a new road needs a hue here.
			int hue = switch (FxDirector.road) {
				case PLANETS -> 0xFF0A2A5A;
				case VENTS -> 0xFF8A2A06;
				case RIFTS -> 0xFF3A1470;
			};
			Ui.edgeVignette(g, w, h, Math.round(edge * 0.45f), hue, 0.85f * tun);
			any = true;
		}
		// Re-entry heat, coloured by the road of the last crossing.
		float reentry = FxDirector.heat * FxDirector.alive;
		if (reentry > 0.01f) {
			int tint;
			if (FxDirector.heatRoad == FlightFx.Road.RIFTS) {
				// Rifts use the crossing's own colour when one was given.
				tint = FxDirector.heatColor != 0 ? 0xFF000000 | FxDirector.heatColor : 0xFFA070FF;
			} else if (FxDirector.heatRoad == FlightFx.Road.VENTS) tint = 0xFFE0400A;
			else tint = 0xFFFF7A20;
			Ui.edgeVignette(g, w, h, Math.round(edge * (0.15f + 0.25f * reentry)), tint, 0.6f * reentry);
			any = true;
		}
		// Damage: red edges pulsing while the hull is low; glitch impacts flash them for their moment.
		float dmg = FxDirector.damage * FxDirector.alive;
		if (dmg > 0.01f || FxDirector.glitch > 0.01f) {
			// Ranges from 0.55 to 1.0; the sixth power makes brief peaks about once a second (π /
			// 3.2 ≈ 0.98 s).
			float pulse = 0.55f + 0.45f * (float) Math.pow(Math.abs(Mth.sin(FxDirector.seconds * 3.2f)), 6);
			// The glitch term is not scaled by alive.
			Ui.edgeVignette(g, w, h, Math.round(edge * 0.30f), 0xFFC01008, Math.min(1f, 0.5f * dmg * pulse + 0.4f * FxDirector.glitch));
			any = true;
		}
		// Whiteout or flash veil over the whole screen.
		float whiteout = Math.max(FxDirector.whiteout, FxDirector.flash * FxDirector.flash) * FxDirector.alive;
		if (whiteout > 0.01f) {
			g.fill(0, 0, w, h, Ui.alpha(0xFFFFFFFF, Math.min(1f, whiteout)));
			any = true;
		}
		return any;
	}
}

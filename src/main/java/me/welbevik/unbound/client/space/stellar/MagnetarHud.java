/*
 * Draws the magnetar HUD block for a ship. It measures the ship's mid-height distance to the
 * place's center and combines it with Magnetar's quake and wave timing to write a field reading, a
 * quake countdown and a charge bar. Edge vignettes and warning lines are layered on top; the
 * wave's afterimage relies on the pass time and shelter flag that MagnetarClient.tick records.
 * Callers reserve rows() pixels for the block, but the vignettes span the whole view.
 */
package me.welbevik.unbound.client.space.stellar;

import java.util.Locale;

import me.welbevik.unbound.client.gui.Ui;
import me.welbevik.unbound.client.hud.HudLayout;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.research.ResearchModules;
import me.welbevik.unbound.space.stellar.Magnetar;
import me.welbevik.unbound.space.stellar.StarPlace;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.phys.Vec3;

/**
 * The magnetar's instruments: the field gauge, the quake timer and charge bar, the precursor
 * vignette, the wave's afterimage and the core warning.
 */
public final class MagnetarHud {
	/**
	 * Prefix for every translation key built by text(), e.g. "field.far" becomes this prefix
	 * followed by field.far.
	 */
	private static final String KEY = "space.unbound.magnetar.hud.";

	private MagnetarHud() {}

	/** Vertical space this block may take. */
	public static int rows() {
		return ROWS;
	}

	/** Draws the magnetar block for a ship inside the magnetar's place, shifted down by {@code yOff}. */
	public static void draw(GuiGraphicsExtractor extractor, Ui.View view, ShipEntity ship,
			StarPlace place, int yOff) {
		// Nothing is drawn unless the ship's level is a ClientLevel.
		if (ship.level() instanceof ClientLevel level) {
			int x = 26;
			int y = 84 + yOff;
			long now = Util.getMillis();
			// Wall-clock blink that flips every 400 ms: at now = 1000 it is 2 (even, on), and at
			// now = 1200 it is 3 (odd, off).
			boolean pulse = (now / 400L) % 2L == 0L;
			Vec3 ship0 = ship.position().add(0.0, ship.getBbHeight() * 0.5, 0.0);
			// A distance in blocks rather than a point; every threshold below compares against it.
			double center = ship0.distanceTo(place.center());
			boolean shielded = ResearchModules.has(ship, "magnetic_shield");

			// 1) Magnetic field gauge: distance out of the field, shielded, or jammed.
			Component reading;
			int color;
			// The 820-block radius matches the one MagnetarClient uses for crackle; outside it,
			// the reading shows the margin, e.g. 900 shows 80.
			if (center >= 820.0) {
				reading = text("field.far", Magnetar.gaussText(center), Math.round(center - 820.0));
				color = Ui.TEXT_DIM;
			} else if (shielded) {
				reading = text("field.shield", Magnetar.gaussText(center));
				color = Ui.CYAN;
			} else {
				reading = text("field.jammed", Magnetar.gaussText(center));
				color = pulse ? Ui.RED : Ui.alpha(Ui.RED, 0.65f);
			}
			Ui.text(extractor, reading, x, y, color, 1);
			y += 14;

			// 2) Quake: distance and seconds until the wave arrives, otherwise time to the next quake.
			long time = level.getGameTime();
			long until = Magnetar.untilQuake(time);
			double front = Magnetar.front(time);
			// The front has started but has not yet reached the ship. The ETA treats the front as
			// moving 3 blocks per tick at 20 ticks per second, so a gap of 300 shows 5.0 seconds.
			if (front >= 0.0 && front < center) {
				Ui.text(extractor, text("wave", Math.round(center - front),
								String.format(Locale.ROOT, "%.1f", (center - front) / 3.0 / 20.0)),
						x, y, pulse ? Ui.RED : Ui.GOLD, 1);
			} else {
				// Rounds ticks up to whole seconds, so 21 ticks shows 2. Those seconds are split
				// into minutes and zero-padded seconds, so 130 shows 2 and 10.
				long seconds = (until + 19L) / 20L;
				int quakeColor = until <= 200L ? (pulse ? Ui.RED : Ui.alpha(Ui.RED, 0.6f))
						: until <= 600L ? Ui.GOLD : Ui.TEXT_DIM;
				Ui.text(extractor, text(until <= 200L ? "quake_soon" : "quake", seconds / 60L,
						String.format(Locale.ROOT, "%02d", seconds % 60L)), x, y, quakeColor, 1);
			}
			y += 12;
			// The charge meter: fills as the next quake nears.
			int bar = 120;
			extractor.fill(x, y, x + bar, y + 3, Ui.alpha(Ui.SLATE, 0.7f));
			// Treats 2400 ticks as a full charge cycle; with until = 600 the bar fills 0.75 × 120
			// = 90 pixels.
			int filled = Math.round(bar * (1f - until / 2400f));
			extractor.fill(x, y, x + filled, y + 3,
					until <= 200L ? Ui.RED : Ui.mix(Ui.CYAN, Ui.GOLD, (float) filled / bar));

			// 3) Precursor vignette: a pulsing frame fading inward, with a warning line beneath.
			float precursor = Magnetar.precursor(time);
			if (precursor > 0f) {
				// Breathing swings between half and full precursor strength, since the sine moves
				// the factor from 0.5 to 1.0.
				float breath = precursor * (0.75f + 0.25f * Mth.sin(now / 120.0f));
				int rings = 8;
				for (int ring = 0; ring < rings; ring++) {
					// Eight nested 6-pixel frames fade quadratically inward. The side strips are
					// trimmed by 6 pixels so they do not overlap the top and bottom strips at the
					// corners.
					float f = 1f - ring / (float) rings;
					int alpha = Ui.alpha(0xFFFF6AA8, 0.16f * breath * f * f);
					int thick = ring * 6;
					extractor.fill(thick, thick, view.width() - thick, thick + 6, alpha);
					extractor.fill(thick, view.height() - thick - 6, view.width() - thick, view.height() - thick, alpha);
					extractor.fill(thick, thick + 6, thick + 6, view.height() - thick - 6, alpha);
					extractor.fill(view.width() - thick - 6, thick + 6, view.width() - thick, view.height() - thick - 6, alpha);
				}
				HudLayout.line(extractor, HudLayout.Zone.BELOW, "magnetar quake", 3,
						view.width() / 2, view.height() / 2 + 52,
						text(center < 820.0 ? "warn_hide" : "warn"),
						pulse ? Ui.RED : Ui.alpha(Ui.RED, 0.6f));
			}

			// 4) Afterimage once the wave has passed, weaker when sheltered.
			long passed = MagnetarClient.sincePass(level);
			// The afterimage lasts 24 ticks, and its rings slide inward by up to 30 pixels as f
			// falls to zero.
			if (passed >= 0L && passed < 24L) {
				float f = 1f - passed / 24f;
				float strength = (MagnetarClient.shelteredPass() ? 0.45f : 1.0f) * f * f;
				int rings = 10;
				for (int i = 0; i < rings; i++) {
					float ringFade = 1f - i / (float) rings;
					// The two outermost rings are near-white; the rest are pink.
					int alpha = Ui.alpha(i < 2 ? 0xFFFFE4F2 : 0xFFFF6AA8, 0.28f * strength * ringFade * ringFade);
					int thick = i * 9 + Math.round((1f - f) * 30f);
					extractor.fill(thick, thick, view.width() - thick, thick + 9, alpha);
					extractor.fill(thick, view.height() - thick - 9, view.width() - thick, view.height() - thick, alpha);
					extractor.fill(thick, thick + 9, thick + 9, view.height() - thick - 9, alpha);
					extractor.fill(view.width() - thick - 9, thick + 9, view.width() - thick, view.height() - thick - 9, alpha);
				}
			}
			// The passed message outlasts the rings at 50 ticks, with its alpha fading from 1.0
			// down to 0.4.
			if (passed >= 0L && passed < 50L) {
				HudLayout.line(extractor, HudLayout.Zone.BELOW, "magnetar wave", 2,
						view.width() / 2, view.height() / 2 + 52,
						text(MagnetarClient.shelteredPass() ? "passed_shelter" : "passed"),
						Ui.alpha(MagnetarClient.shelteredPass() ? Ui.CYAN : Ui.RED, 0.4f + 0.6f * (1f - passed / 50f)));
			}

			// 5) Core or beam warning.
			if (center - 6.0 < 130.0 || Magnetar.inBeam(place.center(), ship0)) {
				// Fires within 136 blocks of the center (center − 6 < 130) or inside the beam; the
				// beam text takes precedence.
				HudLayout.line(extractor, HudLayout.Zone.BELOW, "magnetar core", 4,
						view.width() / 2, view.height() / 2 + 66,
						text(Magnetar.inBeam(place.center(), ship0) ? "beam" : "core"),
						pulse ? Ui.RED : Ui.alpha(Ui.RED, 0.6f));
			}
		}
	}

	/** Vertical space reserved for the block. */
	private static final int ROWS = 46;

	/**
	 * Wraps the suffix into a translatable component with any format arguments.
	 */
	private static Component text(String k, Object... args) {
		return Component.translatable(KEY + k, args);
	}
}

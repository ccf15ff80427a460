package me.welbevik.unbound.client.gui;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import me.welbevik.unbound.client.life.ClientClimate;
import me.welbevik.unbound.life.Air;
import me.welbevik.unbound.life.Climate;
import me.welbevik.unbound.life.Suit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * The suit's bars that stand above the hotbar.
 * <p>
 * Each bar decides by itself whether it is shown; {@link #ALL} lists
 * them in order.
 */
public final class StatusBars {
	/// room one bar asks of the hud, in pixels, gap included.
	public static final int ROW = 10;
	/// bar width, the same as the hearts' row.
	public static final int WIDTH = 81;

	/// which side of the hotbar a bar stands on.
	public enum Side { LEFT, RIGHT }

	/**
	 * A bar owns its own visibility and drawing. The hud stacks bars in list order and gives each
	 * ROW pixels when shown.
	 */
	public interface Bar {
		String id();

		Side side();

		/// whether this bar is shown for the player.
		boolean shown(Player player);

		void draw(GuiGraphicsExtractor extractor, Player player, int x, int y);
	}

	/**
	 * The oxygen left in the suit's tank, shown where there is no air and
	 * the suit has a tank. Under 15% it turns red and its frame blinks.
	 */
	public static final Bar OXYGEN = new Bar() {
		private static final int FRAME = 0xFF4A5688;
		private static final int BACK = 0xE0070914;
		private static final int FULL = 0xFF5CE0E8;
		private static final int LIGHT = 0xFFB8F4F8;
		private static final int LOW = 0xFFFF6A5C;
		private static final Component LABEL = Component.literal("O₂");

		@Override
		public String id() {
			return "oxygen_bar";
		}

		@Override
		public Side side() {
			return Side.RIGHT;
		}

		@Override
		public boolean shown(Player player) {
			var minecraft = Minecraft.getInstance();
			// Hidden with no game mode, and in modes where the player cannot be hurt.
			return minecraft.gameMode != null
				&& minecraft.gameMode.canHurtPlayer()
				&& Air.airless(player.level())
				&& Suit.hasTank(Suit.torso(player));
		}

		@Override
		public void draw(GuiGraphicsExtractor extractor, Player player, int x, int y) {
			var chestplate = Suit.torso(player);
			// Low is strictly under 15%: 45 of 300 is exactly 0.15 and is not low.
			float fill = (float) Suit.oxygen(chestplate) / Suit.tank(chestplate);
			boolean low = fill < 0.15f;
			// Five ticks on, five off.
			boolean blink = low && player.tickCount / 5 % 2 == 0;
			int right = x + WIDTH;
			int bottom = y + ROW - 2;
			// the frame blinks red while the tank runs low.
			extractor.fill(x, y, right, bottom, blink ? LOW : FRAME);
			extractor.fill(x + 1, y + 1, right - 1, bottom - 1, BACK);

			int sockets = WIDTH - 4;
			// 77 px of inner rail. At half full, 38.5 rounds to 39.
			int fillX = Math.round(sockets * fill);
			if (fillX > 0) {
				extractor.fill(x + 2, y + 2, x + 2 + fillX, bottom - 2, low ? LOW : FULL);
				extractor.fill(x + 2, y + 2, x + 2 + fillX, y + 3, low ? 0xFFFFB0A8 : LIGHT);
			}
			// tick marks at the quarters.
			for (int i = 1; i < 4; i++) {
				// Measured on the full 81 px: marks at 20, 40 and 60 px from x.
				int tickX = x + WIDTH * i / 4;
				extractor.fill(tickX, bottom - 4, tickX + 1, bottom - 1, 0xC0070914);
			}

			var font = Minecraft.getInstance().font;
			// Label right-aligned 3 px left of the bar, in the space stored 14 px left of it.
			extractor.text(font, LABEL, x - 3 - font.width(LABEL), y, low ? LOW : FULL, true);
		}
	};

	/// the charge left in the suit's cells.
	public static final Bar CHARGE = new Bar() {
		private static final int FRAME = 0xFF4A5688;
		private static final int BACK = 0xE0070914;
		private static final int FULL = 0xFFF0C868;
		private static final int LIGHT = 0xFFFFF4C8;
		private static final int LOW = 0xFFFF6A5C;
		private static final Component LABEL = Component.literal("⚡");

		@Override
		public String id() {
			return "suit_charge_bar";
		}

		@Override
		public Side side() {
			return Side.RIGHT;
		}

		@Override
		public boolean shown(Player player) {
			// shown where the suit has work to do: no air, or a climate that isn't neutral.
			var minecraft = Minecraft.getInstance();
			return minecraft.gameMode != null
				&& minecraft.gameMode.canHurtPlayer()
				&& (Air.airless(player.level()) || Climate.heat(player.level()) != 0)
				&& Suit.hasTank(Suit.torso(player));
		}

		@Override
		public void draw(GuiGraphicsExtractor extractor, Player player, int x, int y) {
			var chestplate = Suit.torso(player);
			float fill = (float) Suit.charge(chestplate) / Suit.cells(chestplate);
			boolean low = fill < 0.15f;
			boolean blink = low && player.tickCount / 5 % 2 == 0;
			int right = x + WIDTH;
			int bottom = y + ROW - 2;
			extractor.fill(x, y, right, bottom, blink ? LOW : FRAME);
			extractor.fill(x + 1, y + 1, right - 1, bottom - 1, BACK);

			int sockets = WIDTH - 4;
			int fillX = Math.round(sockets * fill);
			if (fillX > 0) {
				extractor.fill(x + 2, y + 2, x + 2 + fillX, bottom - 2, low ? LOW : FULL);
				extractor.fill(x + 2, y + 2, x + 2 + fillX, y + 3, low ? 0xFFFFB0A8 : LIGHT);
			}
			// tick marks at the quarters, as on the oxygen bar.
			for (int i = 1; i < 4; i++) {
				int tickX = x + WIDTH * i / 4;
				extractor.fill(tickX, bottom - 4, tickX + 1, bottom - 1, 0xC0070914);
			}

			var font = Minecraft.getInstance().font;
			extractor.text(font, LABEL, x - 3 - font.width(LABEL), y, low ? LOW : FULL, true);
		}
	};

	/// the climate exposure: the rail fills right in red when hot, left in
	/// blue when cold, from a calm centre.
	public static final Bar HEAT = new Bar() {
		private static final int FRAME = 0xFF4A5688;
		private static final int BACK = 0xE0070914;
		private static final int HOT = 0xFFFF8A3C;
		private static final int HOT_LIGHT = 0xFFFFC898;
		private static final int COLD = 0xFF6CB8FF;
		private static final int COLD_LIGHT = 0xFFC8E8FF;
		private static final int CALM = 0xFFB8C4E8;
		private static final Component LABEL = Component.literal("t°");

		@Override
		public String id() {
			return "heat_bar";
		}

		@Override
		public Side side() {
			return Side.LEFT;
		}

		@Override
		public boolean shown(Player player) {
			var minecraft = Minecraft.getInstance();
			return minecraft.gameMode != null
				&& minecraft.gameMode.canHurtPlayer()
				&& (Climate.heat(player.level()) != 0 || Math.abs(ClientClimate.exposure()) > 0.01f);
		}

		@Override
		public void draw(GuiGraphicsExtractor extractor, Player player, int x, int y) {
			float exposure = ClientClimate.exposure();
			boolean hot = exposure > 0;
			// Blinks from the outer 85% mark onward.
			boolean blink = Math.abs(exposure) >= 0.85f && player.tickCount / 5 % 2 == 0;
			int right = x + WIDTH;
			int bottom = y + ROW - 2;
			extractor.fill(x, y, right, bottom, blink ? (hot ? HOT : COLD) : FRAME);
			extractor.fill(x + 1, y + 1, right - 1, bottom - 1, BACK);

			// Half is 38, centre is x + 40. At exposure 0.5 the fill is 19 px.
			int half = (WIDTH - 4) / 2;
			int centre = x + 2 + half;
			int fillW = Math.round(half * Math.abs(exposure));
			if (fillW > 0) {
				int from = hot ? centre : centre - fillW;
				int to = hot ? centre + fillW : centre;
				extractor.fill(from, y + 2, to, bottom - 2, hot ? HOT : COLD);
				extractor.fill(from, y + 2, to, y + 3, hot ? HOT_LIGHT : COLD_LIGHT);
			}
			// centre tick: calm is a position the needle rests on, not an empty rail.
			extractor.fill(centre, y + 1, centre + 1, bottom - 1, CALM);
			// marks at 55% and 85% of each half.
			for (float t : new float[]{0.55f, 0.85f}) {
				// Marks at 21 px (55%) and 32 px (85%) each side of the centre.
				int tx = Math.round(half * t);
				extractor.fill(centre + tx, bottom - 4, centre + tx + 1, bottom - 1, 0xC0070914);
				extractor.fill(centre - tx, bottom - 4, centre - tx + 1, bottom - 1, 0xC0070914);
			}

			var font = Minecraft.getInstance().font;
			// The ±0.01 dead zone matches the one shown() uses.
			int labelColor = exposure > 0.01f ? HOT : exposure < -0.01f ? COLD : CALM;
			extractor.text(font, LABEL, x - 3 - font.width(LABEL), y, labelColor, true);
		}
	};

	/**
	 * List order is the stacking order.
	 */
	public static final List<Bar> ALL = List.of(OXYGEN, CHARGE, HEAT);

	private StatusBars() {
	}

	/// where each bar was last drawn: its top, its left edge and the time, in nanoseconds.
	private static final Map<String, long[]> DRAWN = new HashMap<>();

	/**
	 * How far the chat, whose bottom is at {@code bottom}, must rise to
	 * clear the bars drawn within its width in the last 100 ms.
	 */
	public static int chatLift(int bottom) {
		// No bar drawn yet: no lift, and the options are not read.
		if (DRAWN.isEmpty()) {
			return 0;
		}
		var minecraft = Minecraft.getInstance();
		double scale = minecraft.options.chatScale().get();
		// Chat width plus a 12 px margin, scaled. Only bars whose stored left edge lies left of
		// this count.
		int needed = (int) Math.ceil(ChatComponent.getWidth(minecraft.options.chatWidth().get()) + 12 * scale);
		long now = System.nanoTime();
		int below = Integer.MAX_VALUE;
		var entries = DRAWN.values().iterator();
		while (entries.hasNext()) {
			var b = entries.next();
			// a bar not drawn for over 100 ms is no longer standing.
			if (now - b[2] > 100_000_000L) {
				entries.remove();
			} else if (b[1] < needed) {
				below = Math.min(below, (int) b[0]);
			}
		}
		// Uses the highest bar top. Example: bottom 470, top 431 → 470 - 40 - 428 = 2. A negative
		// result gives 0.
		return below == Integer.MAX_VALUE ? 0 : Math.max(0, bottom - 40 - (below - 3));
	}

	/// the room one bar takes, or nothing when it is hidden.
	public static int height(Bar bar, Player player) {
		// Null player gives 0.
		return player != null && bar.shown(player) ? ROW : 0;
	}

	public static void draw(Bar bar, GuiGraphicsExtractor extractor, int raise) {
		if (Minecraft.getInstance().getCameraEntity() instanceof Player player && bar.shown(player)) {
			int centre = extractor.guiWidth() / 2;
			// Left bars start at the hotbar's left edge and right bars end at its right edge, 91
			// px either side of the centre.
			int x = bar.side() == StatusBars.Side.LEFT ? centre - 91 : centre + 91 - StatusBars.WIDTH;
			// Array order is top, left, time, as chatLift reads it. Left is 14 px before the bar
			// to cover its label.
			DRAWN.put(bar.id(), new long[] {extractor.guiHeight() - raise, x - 14, System.nanoTime()});
			// the reported box is divided by the ui scale.
			float scale = Ui.scale();
			HudTop.report(new HudTop.Box(
				"suit " + bar.id(),
				Mth.floor((x - 14) / scale),
				Mth.floor((extractor.guiHeight() - raise) / scale),
				Mth.ceil((WIDTH + 14f) / scale),
				Mth.ceil(ROW / scale)
			));
			// Raise is the distance from the bottom of the gui to the bar's top.
			bar.draw(extractor, player, x, extractor.guiHeight() - raise);
		}
	}
}

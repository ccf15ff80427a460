/*
 * Shows a station's dock state from a server payload and sends the player's service or upgrade
 * choice back. receive either swaps a fresh payload into the open screen for the same console or
 * opens a new screen. extractRenderState redraws everything each frame from the current payload
 * and from the time since opening, which drives the fade-in, slide, sweeps and pulses. While
 * drawing, it writes the clickable areas of the two buttons into serviceBox and upgradeBox, and
 * mouseClicked reads those areas, so a click hits whatever the most recent frame drew. The fuel
 * and hull bars ease toward the payload values rather than jumping to them.
 */
package me.welbevik.unbound.client.space;

import java.util.Locale;

import me.welbevik.unbound.client.gui.Starfield;
import me.welbevik.unbound.client.gui.Texts;
import me.welbevik.unbound.client.gui.Ui;
import me.welbevik.unbound.network.StationDockActionPayload;
import me.welbevik.unbound.network.StationDockPayload;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;

/**
 * The window a station opens over the ship docked at it: fuel and hull state,
 * a service button and an upgrade button with its costs.
 */
public class StationDockScreen extends Screen {

	/**
	 * Length of the opening animation. reveal rises from 0 to 1 over this time and scales every
	 * alpha, the panel slide and the frame sweep.
	 */
	private static final float OPEN_SECONDS = 0.35F;

	/**
	 * Panel size in the same view units as the mouse coordinates from Ui.begin; the panel is
	 * centred in the view.
	 */
	private static final int PANEL_WIDTH = 560;
	private static final int PANEL_HEIGHT = 312;

	/**
	 * Prefix for every translation key here, so text("fuel") looks up "station.unbound.dock.fuel".
	 */
	private static final String KEY = "station.unbound.dock.";

	/**
	 * Not final, because receive replaces it in place while the screen stays open.
	 */
	private StationDockPayload payload;

	/** The bars rolling toward the current values rather than snapping to them. */
	private float fuelShown;
	/**
	 * Both start at the payload's share in the constructor, so the bars do not roll up from zero
	 * when the screen opens.
	 */
	private float hullShown;

	private final Starfield stars = new Starfield(8126L, 1000.0F, 600.0F, 5.0F, 1);

	/**
	 * openedAt is the zero point for all animation time; lastFrame gives each frame's elapsed time
	 * for easing the bars.
	 */
	private final long openedAt;
	private long lastFrame;
	/** When the last note arrived, for the sweep across the panel. */
	private long notedAt;

	/**
	 * Each box holds x, y, width and height in view units. A width of 0 means the button is not
	 * clickable, and inside() then rejects every point.
	 */
	private final int[] serviceBox = new int[4];
	private final int[] upgradeBox = new int[4];

	public StationDockScreen(StationDockPayload payload) {
		super(Component.translatable(KEY + "title"));
		this.payload = payload;
		this.fuelShown = share(payload.fuel(), payload.tank());
		this.hullShown = share(payload.hull(), payload.hullMax());
		this.openedAt = Util.getMillis();
		this.lastFrame = this.openedAt;
	}

	/**
	 * The server has sent a fresh state: update the open screen if it shows the
	 * same console, otherwise open a new one.
	 */
	public static void receive(StationDockPayload payload) {
		Minecraft mc = Minecraft.getInstance();
		// Same console: keep this screen and its animation state, and only swap the data.
		if (mc.gui.screen() instanceof StationDockScreen open && open.payload.console().equals(payload.console())) {
			open.payload = payload;
			// A non-empty note restarts the 600 ms sweep across the panel; an empty one leaves any
			// sweep already running alone.
			if (!payload.note().getString().isEmpty()) open.notedAt = Util.getMillis();
			return;
		}
		mc.gui.setScreen(new StationDockScreen(payload));
	}

	/**
	 * Action 0 is service and 1 is upgrade, matching mouseClicked. The click pitch is 1.2 for
	 * upgrade and 1.5 for service.
	 */
	public void press(int action) {
		Services.NETWORK.sendToServer(new StationDockActionPayload(payload.console(), action));
		Ui.play(SoundEvents.UI_BUTTON_CLICK, action == 1 ? 1.2F : 1.5F, 0.3F);
	}

	/**
	 * init can run more than once for the same screen, so this flag lets the open sound play once
	 * per instance.
	 */
	private boolean sounded;

	@Override
	protected void init() {
		if (!sounded) {
			sounded = true;
			Ui.play(ModSounds.of("act.station.dock.open"), 1.6F, 0.35F);
		}
	}

	/**
	 * Fraction of max, clamped to 0..1, e.g. 3000 of 4000 gives 0.75 and 5000 of 4000 gives 1. A
	 * max of zero or less gives 0 and avoids dividing by it.
	 */
	private static float share(float value, float max) {
		return max <= 0.0F ? 0.0F : Mth.clamp(value / max, 0.0F, 1.0F);
	}

	private static Component text(String key, Object... args) {
		return Component.translatable(KEY + key, args);
	}

	/**
	 * Service is offered only while the price is positive. A free dock skips the dust check;
	 * otherwise price 20 with 15 dust gives false.
	 */
	private boolean canService() {
		return this.payload.ship() && this.payload.price() > 0
				&& (this.payload.free() || this.payload.dust() >= this.payload.price());
	}

	/**
	 * Upgrading requires that nothing needs servicing (price of 0 or less), that a next letter
	 * exists, and that the payload marks it affordable.
	 */
	private boolean canUpgrade() {
		return this.payload.ship() && this.payload.price() <= 0 && !this.payload.nextLetter().isEmpty()
				&& this.payload.affordable();
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
		long now = Util.getMillis();
		float opened = (now - this.openedAt) / 1000.0F;
		// Frame time is capped at 0.1 s so a stall does not jump the bars. The lerp factor below
		// is therefore at most 0.5.
		float frame = Math.min(0.1F, (now - this.lastFrame) / 1000.0F);
		this.lastFrame = now;
		float reveal = Ui.easeOut(Mth.clamp(opened / OPEN_SECONDS, 0.0F, 1.0F));

		// At 60 fps the factor is about 0.083, closing roughly 8% of the gap to the target each
		// frame.
		this.fuelShown = Mth.lerp(Math.min(1.0F, frame * 5.0F), this.fuelShown,
				share(this.payload.fuel(), this.payload.tank()));
		this.hullShown = Mth.lerp(Math.min(1.0F, frame * 5.0F), this.hullShown,
				share(this.payload.hull(), this.payload.hullMax()));

		// OR-ing in the alpha byte makes the accent colour opaque before Ui.alpha fades it.
		int accent = 0xFF000000 | this.payload.accent();
		float dim = 0.88F * reveal;
		graphics.fill(0, 0, this.width, this.height, Ui.alpha(Ui.SPACE, dim));

		Ui.View view = Ui.begin(graphics, mouseX, mouseY);
		this.stars.draw(graphics, 0, 0, view.width(), view.height(), 0.0F, opened * 2.0F, opened * 12.0F,
				reveal * 0.5F);
		Ui.layer(graphics);

		int left = (view.width() - PANEL_WIDTH) / 2;
		// At reveal 0 the panel sits 14 units lower and slides up to the centre as it opens.
		int top = (view.height() - PANEL_HEIGHT) / 2 + Math.round((1.0F - reveal) * 14.0F);

		graphics.fill(left, top, left + PANEL_WIDTH, top + PANEL_HEIGHT, Ui.alpha(0xFF0B0F1E, 0.94F * reveal));

		/* The frame: one rule swept across top and bottom as the panel opens. */
		float sweep = reveal;
		// The top rule grows left to right and the bottom rule grows right to left, both by
		// reveal.
		Ui.line(graphics, left, top, left + PANEL_WIDTH * sweep, top, 2.0F, Ui.alpha(accent, 0.9F * reveal));
		Ui.line(graphics, left + PANEL_WIDTH, top + PANEL_HEIGHT, left + PANEL_WIDTH - PANEL_WIDTH * sweep,
				top + PANEL_HEIGHT, 2.0F, Ui.alpha(accent, 0.5F * reveal));
		Ui.line(graphics, left, top, left, top + PANEL_HEIGHT, 1.0F, Ui.alpha(accent, 0.25F * reveal));
		Ui.line(graphics, left + PANEL_WIDTH, top, left + PANEL_WIDTH, top + PANEL_HEIGHT, 1.0F,
				Ui.alpha(accent, 0.25F * reveal));

		// One dot per corner: i % 2 picks left or right, and i < 2 picks top. The 1.6 rad phase
		// step keeps the pulses out of step, each between 0.1 and 1.
		for (int i = 0; i < 4; i++) {
			float x = left + (i % 2 == 0 ? 6 : PANEL_WIDTH - 6);
			float y = top + (i < 2 ? 6 : PANEL_HEIGHT - 6);
			float pulse = 0.55F + 0.45F * Mth.sin(opened * 3.0F + i * 1.6F);
			Ui.disc(graphics, x, y, 2.5F, Ui.alpha(accent, pulse * reveal), 1);
		}

		// notedAt 0 means no note has arrived yet, giving 1 and no band. At 300 ms the band's
		// right edge is mid-panel, with a 40-unit trail clamped to the panel and fading as it
		// goes.
		float noteSweep = this.notedAt == 0L ? 1.0F : (now - this.notedAt) / 600.0F;
		if (noteSweep < 1.0F) {
			int noteX = left + Math.round(PANEL_WIDTH * noteSweep);
			graphics.fill(Math.max(left, noteX - 40), top + 2, Math.min(left + PANEL_WIDTH, noteX),
					top + PANEL_HEIGHT - 2, Ui.alpha(accent, 0.12F * (1.0F - noteSweep)));
		}
		Ui.layer(graphics);

		Ui.text(graphics, this.payload.station(), left + 24, top + 18, Ui.alpha(accent, reveal), 2);
		Ui.textRight(graphics, getTitle(), left + PANEL_WIDTH - 24, top + 24, Ui.alpha(Ui.TEXT_FAINT, reveal), 1);

		Ui.line(graphics, left + 24, top + 48, left + 24 + (PANEL_WIDTH - 48) * reveal, top + 48, 1.0F,
				Ui.alpha(accent, 0.35F * reveal));

		// Clear both widths first, so with no ship docked the boxes from an earlier frame cannot
		// be clicked.
		this.serviceBox[2] = 0;
		this.upgradeBox[2] = 0;

		if (!this.payload.ship()) {
			/* No ship docked: a turning ring and a crosshair over the empty berth. */
			float cx = left + PANEL_WIDTH / 2.0F;
			float cy = top + PANEL_HEIGHT / 2.0F - 6.0F;
			float spin = opened * 40.0F;

			Ui.ring(graphics, cx, cy, 44.0F, 46.0F, Ui.alpha(Ui.TEXT_FAINT, reveal), 1);
			Ui.arc(graphics, cx, cy, 54.0F, spin, spin + 70.0F, 2.0F, Ui.alpha(accent, 0.7F * reveal));
			Ui.line(graphics, cx - 20.0F, cy, cx + 20.0F, cy, 1.5F, Ui.alpha(Ui.TEXT_FAINT, reveal));
			Ui.line(graphics, cx, cy - 20.0F, cx, cy + 20.0F, 1.5F, Ui.alpha(Ui.TEXT_FAINT, reveal));

			Ui.paragraphCentered(graphics, text("empty"), Math.round(cx), top + PANEL_HEIGHT - 90,
					PANEL_WIDTH - 120, Ui.alpha(Ui.TEXT_DIM, reveal), 1);
		} else {
			// Ship badge on the left; the bars and buttons fill the remaining 340 units to the
			// right.
			drawShip(graphics, left + 24, top + 64, accent, opened, reveal);
			drawWork(graphics, view, left + 196, top + 64, PANEL_WIDTH - 220, accent, opened, reveal);
		}

		// A server note takes the bottom line ahead of the free-service label.
		if (!this.payload.note().getString().isEmpty()) {
			float pulse = 0.75F + 0.25F * Mth.sin(opened * 5.0F);
			Ui.textCentered(graphics, this.payload.note(), left + PANEL_WIDTH / 2, top + PANEL_HEIGHT - 26,
					Ui.alpha(Ui.GOLD, reveal * pulse), 1);
		} else if (this.payload.free()) {
			Ui.textCentered(graphics, text("free"), left + PANEL_WIDTH / 2, top + PANEL_HEIGHT - 26,
					Ui.alpha(Ui.TEXT_FAINT, reveal), 1);
		}

		Ui.textRight(graphics, text("leave", Component.literal("Esc")), view.width() - 24, 20,
				Ui.alpha(Ui.TEXT_FAINT, reveal), 1);

		Ui.end(graphics);
	}

	/**
	 * t is the number of seconds since opening. The two outer arcs turn in opposite directions at
	 * 50 and 30 degrees per second.
	 */
	private void drawShip(GuiGraphicsExtractor graphics, int left, int top, int accent, float t, float reveal) {
		float radius = 56.0F;
		float cx = left + radius + 18.0F;
		float cy = top + radius + 26.0F;

		Ui.disc(graphics, cx, cy, radius, Ui.alpha(0xFF10172C, reveal), 2);
		Ui.ring(graphics, cx, cy, radius - 2.0F, radius + 1.0F, Ui.alpha(accent, 0.85F * reveal), 1);

		float spin = t * 50.0F;
		Ui.arc(graphics, cx, cy, radius + 10.0F, spin, spin + 110.0F, 2.0F, Ui.alpha(accent, 0.6F * reveal));
		Ui.arc(graphics, cx, cy, radius + 16.0F, -t * 30.0F, -t * 30.0F + 60.0F, 1.5F, Ui.alpha(Ui.TEXT_FAINT, reveal));

		// The class letter is drawn at scale 4, red when the ship is wrecked.
		Ui.textCentered(graphics, Component.literal(this.payload.letter()), Math.round(cx),
				Math.round(cy) - 22, Ui.alpha(this.payload.wrecked() ? Ui.RED : Ui.TEXT, reveal), 4);

		Ui.textCentered(graphics, this.payload.shipName(), Math.round(cx), top + 166,
				Ui.alpha(Ui.TEXT, reveal), 1);
		Ui.textCentered(graphics, this.payload.wrecked() ? text("wrecked") : text("class",
				this.payload.letter()),
				Math.round(cx), top + 182, Ui.alpha(this.payload.wrecked() ? Ui.RED : Ui.TEXT_DIM, reveal), 1);
	}

	private void drawWork(GuiGraphicsExtractor graphics, Ui.View view, int left, int top, int width, int accent, float t, float reveal) {
		// Stacked layout: fuel bar, hull bar 34 below it, service button at 78, and the upgrade
		// button 54 lower.
		bar(graphics, left, top, width, text("fuel"), this.fuelShown,
				text("buckets", buckets(this.payload.fuel()), buckets(this.payload.tank())),
				Ui.CYAN, t, reveal);
		// The hull colour tests the eased value, so it turns red as the bar rolls below 35%, not
		// when the data changes.
		bar(graphics, left, top + 34, width, text("hull"), this.hullShown,
				Component.literal(Math.round(this.payload.hull()) + " / " + Math.round(this.payload.hullMax())),
				this.hullShown < 0.35F ? Ui.RED : Ui.GOLD, t, reveal);

		int y = top + 78;

		/* Service: refuel and repair, paid in dust. */
		boolean canService = canService();
		// With nothing to pay for, the button shows the "sound" text and is drawn as not offered.
		Component price = this.payload.price() <= 0
				? text("sound")
				: text("service_price", this.payload.price(), this.payload.supply()).copy()
						.append("  ·  ")
						.append(text("have", this.payload.dust()));
		button(graphics, view, this.serviceBox, left, y, width, 44, text("service"), price,
				this.payload.price() > 0, canService, accent, t, reveal);
		y += 54;

		/* Upgrade to the next class letter. */
		boolean canUpgrade = canUpgrade();
		Component label = this.payload.nextLetter().isEmpty()
				? text("top")
				: text("upgrade", this.payload.nextLetter());

		// A note asking for service first appears only when an upgrade exists but service is still
		// pending.
		Component note = this.payload.nextLetter().isEmpty()
				? Component.empty()
				: this.payload.price() > 0 ? text("service_first") : Component.empty();

		// Height grows 14 per cost row with room for at least one: 3 costs give 30 + 42 + 4 = 76,
		// and none gives 48.
		int rows = this.payload.nextLetter().isEmpty() ? 0 : this.payload.costs().size();
		button(graphics, view, this.upgradeBox, left, y, width, 30 + Math.max(1, rows) * 14 + 4, label, note,
				!this.payload.nextLetter().isEmpty(), canUpgrade, accent, t, reveal);

		/* Each cost line is shown with what you carry against it. */
		y += 26;
		// The cost lines start 26 below the button top, inside the button and under its label.
		for (StationDockPayload.Cost cost : this.payload.costs()) {
			// A free dock counts every cost as met. The count shown is capped at what is needed,
			// so 7 held against 5 needed reads 5 / 5.
			boolean met = this.payload.free() || cost.have() >= cost.count();
			Ui.text(graphics, Component.literal(cost.count() + " × ").append(cost.name()), left + 14, y,
					Ui.alpha(met ? Ui.TEXT : Ui.TEXT_DIM, reveal), 1);
			Ui.textRight(graphics,
					Component.literal(Math.min(cost.have(), cost.count()) + " / " + cost.count()),
					left + width - 14, y, Ui.alpha(met ? accent : Ui.RED, reveal), 1);
			y += 14;
		}
	}

	/**
	 * Divides by 1000 before formatting to one decimal place, e.g. 2500 becomes 2.5.
	 */
	private static String buckets(float mb) {
		return Texts.decimal(mb / 1000.0F, 1);
	}

	private void bar(GuiGraphicsExtractor graphics, int left, int top, int width, Component label, float fill,
			Component value, int color, float t, float reveal) {
		Ui.text(graphics, label, left, top, Ui.alpha(Ui.TEXT_DIM, reveal), 1);
		Ui.textRight(graphics, value, left + width, top, Ui.alpha(Ui.TEXT, reveal), 1);

		int barTop = top + 14;
		// The fill is scaled by reveal too, so the bar grows as the panel opens.
		int filled = Math.round(width * fill * reveal);
		graphics.fill(left, barTop, left + width, barTop + 8, Ui.alpha(0xFF1A2138, reveal));
		graphics.fill(left, barTop, left + filled, barTop + 8, Ui.alpha(color, 0.9F * reveal));

		/* A band of light rolling along the filled part of the bar. */
		if (filled > 6) {
			// The glint moves 60 units per second and wraps at the filled length: at t = 2 with
			// 100 filled it sits 20 in.
			int glint = left + Math.round((t * 60.0F) % Math.max(1, filled));
			graphics.fill(glint, barTop, Math.min(left + filled, glint + 6), barTop + 8,
					Ui.alpha(0xFFFFFFFF, 0.35F * reveal));
		}

		// Nine dividers at each tenth of the full width, drawn over both the fill and the track.
		for (int i = 1; i < 10; i++) {
			int x = left + width * i / 10;
			graphics.fill(x, barTop, x + 1, barTop + 8, Ui.alpha(Ui.SPACE, 0.6F * reveal));
		}
	}

	/**
	 * One action, drawn like a console button: a raised fill, a lit rule along
	 * the working edge, an arc chasing under the cursor.
	 */
	private void button(GuiGraphicsExtractor graphics, Ui.View view, int[] box, int left, int top, int width,
			int height, Component label, Component note, boolean offered, boolean active, int accent, float t,
			float reveal) {
		box[0] = left;
		box[1] = top;
		// An inactive button stays visible but gets width 0, so it cannot be clicked.
		box[2] = active ? width : 0;
		box[3] = height;

		// Hover is checked on half-open ranges and only for an active button, so a greyed button
		// never lights up.
		boolean hover = active && view.mouseX() >= left && view.mouseX() < left + width
				&& view.mouseY() >= top && view.mouseY() < top + height;

		int field = active ? Ui.mix(0xFF141C36, accent, hover ? 0.28F : 0.10F) : 0xFF10141F;
		graphics.fill(left, top, left + width, top + height, Ui.alpha(field, 0.95F * reveal));

		int rule = active ? accent : Ui.SLATE;
		float pulse = active ? 0.6F + 0.4F * Mth.sin(t * 4.0F) : 0.35F;
		Ui.line(graphics, left, top, left + width, top, 1.0F, Ui.alpha(rule, pulse * reveal));
		Ui.line(graphics, left, top + height, left + width, top + height, 1.0F, Ui.alpha(rule, pulse * reveal));
		graphics.fill(left, top, left + 3, top + height, Ui.alpha(rule, (active ? 0.9F : 0.4F) * reveal));

		// Label shade: full when active, dim when offered but not yet possible, faint when not
		// offered.
		Ui.text(graphics, label, left + 14, top + 8, Ui.alpha(active ? Ui.TEXT : (offered ? Ui.TEXT_DIM : Ui.TEXT_FAINT), reveal), 1);
		if (!note.getString().isEmpty()) {
			Ui.textRight(graphics, note, left + width - 14, top + 8,
					Ui.alpha(active ? Ui.GOLD : (offered ? Ui.RED : Ui.TEXT_FAINT), reveal), 1);
		}

		if (hover) {
			float sweep = t * 200.0F;
			Ui.arc(graphics, left + width - 8.0F, top + height - 8.0F, 4.0F, sweep, sweep + 200.0F, 1.5F,
					Ui.alpha(accent, reveal));
		}
	}

	/**
	 * Half-open bounds like the hover test; a zero width rejects the point before any coordinate
	 * check.
	 */
	private static boolean inside(int[] box, int mouseX, int mouseY) {
		return box[2] > 0 && mouseX >= box[0] && mouseX < box[0] + box[2]
				&& mouseY >= box[1] && mouseY < box[1] + box[3];
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		// Maps the event into the same view space the boxes were drawn in. Service is checked
		// first, although the two boxes do not overlap in the drawn layout.
		Ui.View view = Ui.view(event.x(), event.y());
		if (inside(this.serviceBox, view.mouseX(), view.mouseY())) {
			press(0);
			return true;
		}
		if (inside(this.upgradeBox, view.mouseX(), view.mouseY())) {
			press(1);
			return true;
		}
		return super.mouseClicked(event, doubleClick);
	}

	@Override
	public boolean isPauseScreen() {
		// The game keeps running behind the dock window.
		return false;
	}

	/** A one-line summary of the shown state. */
	public String describe() {
		// Locale.ROOT keeps the number format fixed whatever the player's locale. Fuel and hull
		// print without decimals.
		return String.format(Locale.ROOT,
				"ship=%s class=%s fuel=%.0f/%.0f hull=%.0f/%.0f price=%d dust=%d next=%s costs=%d service=%s upgrade=%s note='%s'",
				this.payload.ship(), this.payload.letter(), this.payload.fuel(), this.payload.tank(),
				this.payload.hull(), this.payload.hullMax(), this.payload.price(), this.payload.dust(),
				this.payload.nextLetter(), this.payload.costs().size(), canService(), canUpgrade(),
				this.payload.note().getString());
	}

}

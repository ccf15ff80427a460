package me.welbevik.unbound.client.gui;

import java.util.List;

import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.inventory.Slot;

import org.jspecify.annotations.Nullable;

/**
 * The menus' single voice of refusal.
 * <p>
 * One refusal at a time: the newest replaces the last. The refused slot
 * shakes and flashes red, and the reason is shown beside it for a few
 * seconds.
 */
public final class SlotRefusal {
	private static final long SHOWN = 3_200;
	private static final long SHAKE = 380;
	private static final int WIDTH = 180;

	private static Font font() {
		return Minecraft.getInstance().font;
	}

	private @Nullable Component why;
	private @Nullable Slot slot;
	private long at;

	/// say <em>why</em>, at <em>which</em> slot: the shake is meaningless
	/// without the address.
	public void say(Component why, @Nullable Slot slot) {
		this.why = why;
		this.slot = slot;
		this.at = Util.getMillis();
		Ui.play(ModSounds.layer(SoundEvents.NOTE_BLOCK_BASS), 0.55f, 0.5f);
		Ui.play(SoundEvents.UI_BUTTON_CLICK.value(), 0.6f, 0.12f);
	}

	/// drop the line.
	public void clear() {
		this.why = null;
		this.slot = null;
	}

	public @Nullable Component current() {
		// Expires by clock alone: after 3.2 s this returns null though why is still held. clear()
		// drops it at once.
		return why != null && Util.getMillis() - at < SHOWN ? why : null;
	}

	/// horizontal offset for the slot being refused, never another.
	public float shake(@Nullable Slot slot) {
		long t = Util.getMillis() - at;
		// Compares by identity, so only the very Slot passed to say shakes. A null argument
		// matches a refusal said without a slot.
		if (slot != this.slot || t >= SHAKE) {
			return 0;
		}
		float k = t / (float) SHAKE;
		// Worked: 34 radians over the 380 ms is about 5.4 swings, up to 4.5 px, damped by (1-k)².
		// At 190 ms (k = 0.5) the envelope is 1.125 px.
		return Mth.sin(k * 34) * 4.5f * (1 - k) * (1 - k);
	}

	/// how red the refused slot still is.
	public float flash(@Nullable Slot slot) {
		long t = Util.getMillis() - at;
		// Fades linearly over 700 ms, so it outlasts the shake. At 350 ms it is 0.5.
		return slot == this.slot && t < 700 ? 1 - t / 700f : 0;
	}

	/**
	 * Draws the line above the slot it refused, or below it when there is
	 * no room above, clamped horizontally between {@code left} and
	 * {@code right}.
	 */
	public void draw(
		GuiGraphicsExtractor extractor, float slotX, float slotTop, float slotBottom, int left, int right, int top, float alpha
	) {
		Component line = current();
		if (line == null) {
			return;
		}
		long t = Util.getMillis() - at;
		float in = Ui.easeOut(Math.min(1, t / 160f));
		// Fades over the last 500 ms of the 3.2 s: at 2,950 ms, out = 0.5. The fade-in takes the
		// first 160 ms.
		float out = Math.min(1, (SHOWN - t) / 500f);
		float a = out * in * alpha;

		List<FormattedCharSequence> lines = font().split(line, WIDTH);
		if (lines.size() > 3) {
			lines = lines.subList(0, 3);
		}
		int width = 0;
		for (FormattedCharSequence l : lines) {
			// Text is drawn at scale 2, so widths are doubled. Three lines split at 180 give a box
			// up to 384 by 72.
			width = Math.max(width, font().width(l) * 2);
		}
		width += 24;
		int height = lines.size() * 20 + 12;

		int x = Mth.clamp(Math.round(slotX - width / 2f), left + 6, right - 6 - width);
		// The box slides 6 px toward the slot while fading in. Below the slot the sign flips, so
		// it still moves toward it.
		int rise = Math.round((1 - in) * 6);
		int y = Math.round(slotTop) - 12 - height + rise;
		if (y < top + 6) {
			// no room above: go below rather than off the screen.
			y = Math.round(slotBottom) + 12 - rise;
		}
		HudTop.report(new HudTop.Box("slot refusal", x, y, width, height));

		int red = Ui.alpha(Ui.RED, a);
		Ui.sprite(extractor, "console/glow", x - 18, y - 18, width + 36, height + 36, Ui.alpha(Ui.RED, a * 0.35f));
		ConsoleArt.button(extractor, x, y, width, height, Ui.alpha(0xFF1A070A, a * 0.95f), red);

		// the gate reaches toward whatever it is guarding.
		int cx = Mth.clamp(Math.round(slotX), x + 10, x + width - 10);
		// True when the box ends up above the slot: the pointer then hangs from its bottom edge,
		// otherwise it rises from its top.
		boolean below = y < slotTop;
		extractor.fill(cx - 2, below ? y + height : y - 6, cx + 2, below ? y + height + 6 : y, red);

		for (int i = 0; i < lines.size(); i++) {
			extractor.pose().pushMatrix();
			extractor.pose().translate(x + 12, y + 7 + i * 20);
			extractor.pose().scale(2, 2);
			extractor.text(font(), lines.get(i), 0, 0, Ui.alpha(Ui.mix(Ui.RED, 0xFFFFFFFF, 0.3f), a), true);
			extractor.pose().popMatrix();
		}
	}
}

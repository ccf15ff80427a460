package me.welbevik.unbound.client.observe;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.welbevik.unbound.client.ClientProgress;
import me.welbevik.unbound.client.gui.HudTop;
import me.welbevik.unbound.client.gui.MapLabels;
import me.welbevik.unbound.client.gui.SkyNotes;
import me.welbevik.unbound.client.gui.Texts;
import me.welbevik.unbound.client.gui.Ui;
import me.welbevik.unbound.client.hud.HudLayout;
import me.welbevik.unbound.client.spectral.ClientSpectra;
import me.welbevik.unbound.progress.Guide;
import me.welbevik.unbound.progress.GuideNode;
import me.welbevik.unbound.sky.Constellation;
import me.welbevik.unbound.sky.Rift;
import me.welbevik.unbound.sky.SkyBody;
import me.welbevik.unbound.sky.SkyMap;
import me.welbevik.unbound.sky.SkySight;
import me.welbevik.unbound.sky.TelescopeTier;
import me.welbevik.unbound.sky.Vent;
import me.welbevik.unbound.spectral.Spectra;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * The observation overlay: labels, the reticle, the sketched arrows, the side panels, the prompt and the
 * toasts.
 */
public final class ObservationHud {

	/**
	 * Paints one frame, if an observation is running.
	 */
	public static void draw(GuiGraphicsExtractor graphics) {
		// Nothing is painted, and no per-frame state below is touched, while no observation runs.
		var observation = Observation.current();
		if (observation == null)
			return;
		var window = Minecraft.getInstance().getWindow();
		// The canvas is centred on the middle of the GUI-scaled window.
		var canvas = Ui.begin(graphics, window.getGuiScaledWidth() / 2.0, window.getGuiScaledHeight() / 2.0);
		new ObservationHud(graphics, observation, canvas).draw();
		Ui.end(graphics);
	}

	private final GuiGraphicsExtractor graphics;
	private final Observation observation;
	private final SkyView view;
	private final Ui.View canvas;
	/**
	 * One timestamp per frame, so every fade, flash and slide in this frame reads the same time.
	 */
	private final long now = Util.getMillis();
	/**
	 * Scratch outputs for view.project and view.toward. They are reused by every label, arrow and
	 * tooltip, so each value is read right after the call that wrote it.
	 */
	private final float[] from = new float[2];
	private final float[] to = new float[2];
	private final Font font = Minecraft.getInstance().font;
	/**
	 * Seats taken by drawn names and pointers. They are filled while labels are drawn, so the
	 * arrow captions drawn later step around them.
	 */
	private final MapLabels arrows = new MapLabels();

	private ObservationHud(GuiGraphicsExtractor graphics, Observation observation, Ui.View canvas) {
		this.graphics = graphics;
		this.observation = observation;
		this.canvas = canvas;
		this.view = new SkyView(canvas);
	}

	private void draw() {
		// without a live sky canvas the sky is painted here, with the same view the labels use
		if (!SkyCanvas.alive()) {
			new SkyPainter(new HudBrush(graphics), view, observation, true).paint();
		}
		Ui.layer(graphics);
		drawLabels();
		Ui.layer(graphics);
		float presence = observation.presence();
		RiftHunt rifts = observation.hunt();
		VentHunt vents = observation.sounding();
		// the reticle lights up when it rests on something: a star, a seam, a crack, a rift, a crust,
		// a bubble or a vent
		var link = observation.open() ? observation.starAtAim() : null;
		boolean lit = link != null || rifts != null
				&& (rifts.seamAtAim() != null || rifts.crackAtAim() || rifts.riftAtAim() != null)
				|| vents != null && (vents.crustAtAim() != null || vents.bubbleAtAim() || vents.openAtAim() != null);
		// The reticle is drawn after the labels and before the tooltips and arrows.
		drawReticle(presence, lit);
		if (observation.open()) {
			if (rifts != null) {
				// The arrows are drawn before drawPanels, so they step below last frame's panel
				// bottoms.
				drawCallArrow(rifts);
				drawPointedRift(rifts);
			} else if (vents != null) {
				drawTollArrow(vents);
				drawPointedVent(vents);
			} else {
				drawGoalArrows();
				AnomalySights.hud(this, graphics, canvas, view, observation);
				// an anomaly under the reticle takes the place of the usual tooltip
				if (AnomalySights.atAim(observation) == null)
					drawPointed(link);
			}
		}
		// When presence is 0 the panels are skipped, and leftBottom and rightBottom keep their
		// last values.
		if (presence > 0.0F)
			drawPanels(Ui.easeOut(presence));
		// placeBottom must run before the prompt and the toasts, because it sets bottomLift,
		// bottomSide, promptLine and toastLine for them.
		placeBottom();
		// The prompt is drawn before the toasts so promptTop is known when the toast stack checks
		// for overlap.
		drawPrompt();
		drawToasts();
		// This frame's extent is saved for the next frame's chat test. bottomNow starts at 0 on
		// each new instance, so a frame with no prompt or toasts saves 0 and turns the lift off.
		bottomWas = bottomNow;
		halfWas = halfNow;
		bottomAt = now;
	}

	// the bottom row's extent from the previous frame, used to tell whether it meets the chat
	private static int bottomWas;
	private static int halfWas;
	private static long bottomAt;
	/**
	 * The lift is kept across frames so it can ease back down.
	 */
	private static float chatLift;
	private static long chatLiftAt;
	/** The bottom row never rises above this distance under the reticle. */
	private static final int UNDER_RETICLE = 34;

	/**
	 * Where the bottom row may stand this frame, from where it stood last frame: at its floor unless the
	 * floor meets the chat, then lifted just above the chat, with only the lift sliding. When the lift
	 * would be too large, the row moves to the strip beside the chat if that is wide enough, and its
	 * lines shorten to fit that strip.
	 */
	private int bottomNow;
	private int halfNow;
	private int bottomLift;
	private int bottomSide;

	/**
	 * The lift and the move to the strip both come from last frame's extent, which is the only one
	 * known before drawing.
	 */
	private void placeBottom() {
		int cx = view.width() / 2;
		float raw = 0.0F;
		// An extent older than 250 ms is stale, for example after the overlay was hidden, and is
		// ignored.
		if (bottomWas > 0 && now - bottomAt < 250L) {
			int chatTop = HudLayout.chatTop(canvas, cx - halfWas, cx + halfWas);
			// MAX_VALUE means the chat does not cover this column.
			if (chatTop != Integer.MAX_VALUE && bottomWas > chatTop) {
				// the most the row may rise: from its floor up to just under the reticle
				int lift = Math.round(view.height() * 0.7F) - (view.height() / 2 + UNDER_RETICLE);
				int sideL = HudLayout.chatRight(canvas) + 6;
				int sideW = view.width() - 12 - sideL;
				// The overlap fits within the allowed lift, so the row rises by exactly the
				// overlap.
				if (bottomWas - chatTop <= lift) {
					raw = bottomWas - chatTop;
				} else if (sideW >= 150) {
					// the row relocates to the strip: halves centre on the strip, lines fit its inner width
					bottomSide = (sideL + sideW / 2) - cx;
					// Example: chatRight 200 and width 480 give sideL 206, sideW 262 and
					// bottomSide 206 + 131 − 240 = 97. toastLine becomes min(300, 234) and
					// promptLine becomes 230.
					toastLine = Math.min(toastLine, sideW - 28);
					promptLine = sideW - 32;
				} else {
					// The strip is too narrow, so the row rises as far as it may and no farther. A
					// negative lift is clamped to 0.
					raw = Math.max(0, lift);
				}
			}
		}
		float target = raw;
		// The lift rises at once and eases down. 70 ms after the last frame, half the gap is
		// closed.
		chatLift = target >= chatLift ? target
				: chatLift + (target - chatLift) * Math.min(1.0F, (now - chatLiftAt) / 140.0F);
		chatLiftAt = now;
		// the strip stands clear of the chat's column: unlifted
		bottomLift = bottomSide != 0 ? 0 : Math.round(chatLift);
	}

	// line widths for the toasts and the prompt, and the prompt's top for the toasts to step around
	private int toastLine = 300;
	/**
	 * MAX_VALUE means the prompt's line is unlimited unless the strip narrows it.
	 */
	private int promptLine = Integer.MAX_VALUE;
	/**
	 * MAX_VALUE means no prompt was drawn this frame, so the toasts do not step around it.
	 */
	private int promptTop = Integer.MAX_VALUE;

	/**
	 * The ask / call / toll prompt with its cost, and a rebuke when the currency is short.
	 */
	private void drawPrompt() {
		float alpha = Ui.easeOut(observation.promptShown());
		var dig = observation.hunt();
		var vent = observation.sounding();
		// during a hunt the prompt only shows when there is something to call or toll
		var target = dig == null && vent == null ? observation.hintTarget() : null;
		boolean asked = target != null || dig != null && dig.callTarget() != null
				|| vent != null && vent.tollTarget() != null;
		// promptShown eases out, so the prompt keeps fading after it is dismissed. It still needs
		// a live target.
		if (alpha <= 0.0F || !asked)
			return;
		String what = dig != null ? "call" : vent != null ? "toll" : "ask";
		// a call or a toll always costs 3
		int cost = dig != null ? 3 : vent != null ? 3 : observation.hintCost(
				target);
		int have = observation.currency();
		boolean free = observation.free();
		// A free observation is never short, whatever the currency.
		boolean short_ = !free && have < cost;
		var head = Texts.sky(what, Texts.HINT);
		var body = free ? Texts.sky("ask.free") : Texts.sky("ask.cost", cost, have);
		var rebuke = short_ ? Texts.sky(what + ".poor") : null;
		// the head is drawn large only if it fits the line
		int headScale = Ui.width(head, 2) <= promptLine ? 2 : 1;
		// The 20 px covers the 16 px currency icon and its gap. That room is reserved only when a
		// cost is shown.
		int bodyLine = Ui.width(body, 1) + (free ? 0 : 20);
		int width = Math.max(Ui.width(head, headScale), bodyLine);
		if (rebuke != null)
			width = Math.max(width, Ui.width(rebuke, 1));
		// The width is capped at promptLine, and 32 px of padding is added back on each line.
		int full = width + 32; // what it wants
		// … and what fits the line it stands in; the rebuke wraps instead
		width = Math.min(width, promptLine) + 32;
		// 50 px holds the head and body. A rebuke adds 12 px per wrapped line plus 2, so two lines
		// make 76.
		int low = 50 + (rebuke == null ? 0 : font.split(rebuke, width - 32).size() * 12 + 2);
		// The prompt is kept at least 6 px inside both edges, even when bottomSide shifts it
		// toward the strip.
		int x = Math.max(6, Math.min(view.width() - 6 - width, Math.round(view.centerX()) + bottomSide - width / 2));
		// It slides up 10 px while fading in and is raised by the chat lift.
		int y = Math.round(view.height() * 0.8F) + Math.round((1.0F - alpha) * 10.0F) - bottomLift;
		// recorded unlifted, at its resting place
		bottomNow = Math.max(bottomNow, Math.round(view.height() * 0.8F) + low);
		// The half-width uses the wanted width, not the narrowed one, so moving to the strip does
		// not change the next frame's chat test.
		halfNow = Math.max(halfNow, full / 2);
		promptTop = y;
		Ui.layer(graphics);
		Ui.sprite(graphics, "journal/tooltip", x, y, width, low, Ui.alpha(-1, alpha));
		HudTop.report(new HudTop.Box("observe prompt", x, y, width, low));
		Ui.textCentered(graphics, head, x + width / 2, y + (headScale == 2 ? 9 : 13), Ui.alpha(Ui.GOLD, alpha), headScale);
		int bx = x + (width - bodyLine) / 2;
		if (!free) {
			if (alpha > 0.5F)
				Ui.item(graphics, new ItemStack(observation.currencyItem()), bx, y + 27, 16);
			bx += 20;
		}
		Ui.text(graphics, body, bx, y + 31, Ui.alpha(short_ ? Ui.RED : Ui.TEXT, alpha), 1);
		if (rebuke != null)
			Ui.paragraphCentered(graphics, rebuke, x + width / 2, y + 31 + 12 + 2, width - 32, Ui.alpha(Ui.TEXT_DIM, alpha), 1);
	}

	/**
	 * Names over what has been found: constellations, opened rifts or vents, and known bodies.
	 */
	private void drawLabels() {
		for (var constellation : SkyMap.CONSTELLATIONS) {
			// a freshly completed constellation gets its celebration instead of the plain label
			Long celebrated = observation.celebrated.get(constellation.id());
			if (celebrated != null) {
				drawCelebration(constellation, celebrated);
				continue;
			}
			if (observation.stage(constellation) != Observation.Stage.DONE)
				continue;
			var anchor = constellation.below();
			float shown = observation.labelVisibility(constellation.id(), anchor);
			if (shown <= 0.0F)
				continue;
			// The 80 px margin lets a label show while its anchor is just past the edge.
			if (!view.project(anchor, from) || !view.onScreen(from[0], from[1], 80.0F))
				continue;
			int colour = Ui.mix(constellation.stars().getFirst().tint().color(), -1, 0.30F);
			label(Texts.name(constellation), Math.round(from[0]), Math.round(from[1]), Ui.alpha(colour, 0.75F * shown), 1);
		}
		// opened rifts: a flash right after opening, then the plain name; the one under the reticle
		// is left to its tooltip
		RiftHunt rifts = observation.hunt();
		if (rifts != null) {
			// The rift under the reticle gets a tooltip instead of a label.
			Rift called = observation.open() ? rifts.riftAtAim() : null;
			for (var rift : SkyMap.RIFTS) {
				if (!rifts.opened(rift) || rift == called)
					continue;
				var since = rifts.openedAt.get(rift.id());
				// With no recorded opening time, the rift counts as long open and gets the plain
				// label.
				float age = since == null ? 10.0F : (now - since) / 1000.0F;
				var anchor = rift.below();
				float shown = observation.labelVisibility(rift.id(), anchor);
				if (shown <= 0.0F)
					continue;
				if (!view.project(anchor, from) || !view.onScreen(from[0], from[1], 80.0F))
					continue;
				// The 4.3 s flash window matches the 4300 ms tooltip delay in drawPointedRift. The
				// flash fades in from 0.8 to 1.3 s and holds until the plain label replaces it. At
				// 1.05 s, life is 0.5 and the text sits 3 px low.
				if (age < 4.3F) {
					// the same on-open flash the constellations get: the name, then what it answers to
					float life = Mth.clamp((age - 0.8F) / 0.5F, 0.0F, 1.0F) * shown;
					int ey = Math.round(from[1]) + Math.round((1.0F - life) * 6.0F);
					label(Texts.name(rift), Math.round(from[0]), ey, Ui.alpha(Ui.GOLD, life), 2);
					label(Texts.sky("rift.opened"), Math.round(from[0]), ey + 22, Ui.alpha(Ui.TEXT, life), 1);
				} else {
					label(Texts.name(rift), Math.round(from[0]), Math.round(from[1]),
							Ui.alpha(Ui.mix(rift.tint(), -1, 0.30F), 0.85F * shown), 1);
				}
			}
			// A rift hunt shows no vent or body labels.
			return;
		}
		// vents are labelled the same way as rifts; without a sounding, the known bodies are
		VentHunt vents = observation.sounding();
		if (vents == null) {
			// The body under the reticle keeps its label during a celebration, because drawPointed
			// shows no tooltip then.
			var body = observation.open() && observation.celebrated.isEmpty() ? observation.bodyAtAim() : null;
			for (var sky : observation.bodies) {
				if (observation.stage(sky) != Observation.Stage.DONE || sky == body)
					continue;
				var anchor = sky.directionAt(observation.skyTime);
				float shown = observation.labelVisibility(sky.id(), anchor);
				// The disk's drawn size doubles as the on-screen margin, so large bodies stay
				// labelled while partly off-screen.
				float span = SkyPainter.size(sky, view);
				if (shown <= 0.0F || !view.project(anchor, from) || !view.onScreen(from[0], from[1], span))
					continue;
				// under their disks; the black hole's label sits closer in
				boolean hole = sky.kind() == SkyBody.Kind.BLACK_HOLE;
				label(Texts.name(sky), Math.round(from[0]),
						Math.round(from[1] + Math.max(span * (hole ? 0.3F : 0.5F), 8.0F)) + 6,
						Ui.alpha(Ui.TEXT, 0.85F * shown), 1);
			}
			return;
		}
		Vent called = observation.open() ? vents.openAtAim() : null;
		for (var vent : SkyMap.VENTS) {
			if (!vents.opened(vent) || vent == called)
				continue;
			var since = vents.openedAt.get(vent.id());
			float age = since == null ? 10.0F : (now - since) / 1000.0F;
			var anchor = vent.below();
			float shown = observation.labelVisibility(vent.id(), anchor);
			if (shown <= 0.0F)
				continue;
			if (!view.project(anchor, from) || !view.onScreen(from[0], from[1], 80.0F))
				continue;
			if (age < 4.3F) {
				float life = Mth.clamp((age - 0.8F) / 0.5F, 0.0F, 1.0F) * shown;
				int ey = Math.round(from[1]) + Math.round((1.0F - life) * 6.0F);
				label(Texts.name(vent), Math.round(from[0]), ey, Ui.alpha(Ui.GOLD, life), 2);
				label(Texts.sky("vent.opened"), Math.round(from[0]), ey + 22, Ui.alpha(Ui.TEXT, life), 1);
			} else {
				label(Texts.name(vent), Math.round(from[0]), Math.round(from[1]),
						Ui.alpha(Ui.mix(vent.tint(), -1, 0.30F), 0.85F * shown), 1);
			}
		}
	}

	private void drawCelebration(Constellation constellation, long since) {
		float age = (now - since) / 1000.0F;
		// Fades in from 0.5 to 1.0 s and out from 2.6 to 3.2 s. Below 0.05 nothing is drawn.
		float fade = Mth.clamp((age - 0.5F) / 0.5F, 0.0F, 1.0F) * Mth.clamp((3.2F - age) / 0.6F, 0.0F, 1.0F);
		// This writes into to, not from, so it is independent of the label loop's projection.
		if (fade <= 0.05F || !view.project(constellation.below(), to))
			return;
		// two lines, rising into place as they fade in
		int ey = Math.round(to[1]) + Math.round((1.0F - fade) * 6.0F);
		label(Texts.name(constellation), Math.round(to[0]), ey, Ui.alpha(Ui.GOLD, fade), 2);
		label(Texts.sky("complete"), Math.round(to[0]), ey + 22, Ui.alpha(Ui.TEXT, fade), 1);
	}

	// every drawn name takes a seat, so the arrow captions step around it
	private void label(Component line, int cx, int y, int color, int scale) {
		int w = Ui.width(line, scale);
		Ui.text(graphics, line, cx - w / 2, y, color, scale);
		// The seat is 9 px tall per scale step, matching one line of text.
		arrows.take(cx - w / 2.0F, y, w, 9.0F * scale);
	}

	/**
	 * The eyepiece, one sprite per sky, brighter when it rests on something.
	 */
	private void drawReticle(float presence, boolean lit) {
		if (presence <= 0.0F)
			return;
		float cx = view.centerX();
		float cy = view.centerY();
		String sprite = switch (observation.tier.sky()) {
			case STARS -> "observatory/reticle";
			case VOID -> "observatory/reticle_void";
			case MAGMA -> "observatory/reticle_magma";
		};
		// Unlit, the reticle is tinted 0xFFB8C8E0 at 70% of presence. Lit, it is untinted at full
		// presence.
		Ui.centered(graphics, sprite, cx, cy, 33, Ui.alpha(lit ? -1 : 0xFFB8C8E0, (lit ? 1.0F : 0.7F) * presence));
	}

	// the tooltip for what the reticle rests on: a body, a star or a sight
	private void drawPointed(Observation.@Nullable StarRef link) {
		// nothing while a constellation is being celebrated
		if (!observation.celebrated.isEmpty())
			return;
		var point = observation.bodyAtAim();
		if (point != null) {
			if (observation.stage(point) == Observation.Stage.DONE) {
				// a known body shows its facts, one line each
				var lines = new ArrayList<Component>();
				for (var part : Texts.facts(point).getString().split("\\n"))
					lines.add(Component.literal(part));
				// bodies with a spectrum get a hint line when a spectrograph is at hand
				if (Spectra.source(point.id()) != null && ClientSpectra.hasSpectrograph()) {
					lines.add(Component.translatable("message.unbound.spectral.hint.sky", Texts.USE)
							.withStyle(ChatFormatting.AQUA));
				}
				Ui.tooltip(graphics, canvas, Texts.name(point), Ui.GOLD, lines, 230);
			} else if (observation.focus <= 0.0F) {
				// an unknown body is named by its kind, with how to study it or that it is too far
				String kind = switch (point.kind()) {
					case MOON -> "moon";
					case PLANET -> "wanderer";
					case BLACK_HOLE -> "distortion";
				};
				// only the moon is named outright
				Component name = point.kind() == SkyBody.Kind.MOON ? Texts.name(point) : Texts.sky(kind);
				Component hint = observation.closeEnough(point)
						? Texts.sky(kind + ".hint", Texts.ATTACK)
						: Texts.sky("closer");
				Ui.tooltip(graphics, canvas, name, Ui.CYAN, List.of(hint), 200);
			}
			return;
		}
		if (link != null && view.project(link.star().direction(), from)) {
			var star = link.star();
			var label = Texts.name(link.constellation(), star);
			int width = Ui.width(label, 1) + 12;
			int x = Math.round(from[0]) - width / 2;
			int y = Math.round(from[1]) + 18;
			Ui.layer(graphics);
			graphics.fill(x, y - Ui.headroom(label, 1, 3), x + width, y + 14, 0xD0060818);
			graphics.fill(x, y + 13, x + width, y + 14, Ui.alpha(star.tint().color(), 0.7F));
			Ui.text(graphics, label, x + 6, y + 3, Ui.mix(star.tint().color(), -1, 0.4F), 1);
			return;
		}
		var sight = observation.sightAtAim();
		if (sight != null) {
			// void sights read differently once the epilogue light is had
			String id = sight.kind() == SkySight.Kind.VOID && ClientProgress.get().has("epilogue/light")
					? sight.id() + ".lit" : sight.id();
			Ui.tooltip(graphics, canvas, Texts.sky("sight." + id + ".name"),
					Ui.mix(sight.tint(), -1, 0.3F),
					StarSights.lines(sight, Texts.sky("sight." + id + ".text")), 220);
		}
	}

	/** The tooltip during a rift hunt: an opened rift, a crack, or a seam being torn. */
	private void drawPointedRift(RiftHunt hunt) {
		var rift = hunt.riftAtAim();
		if (rift != null) {
			// no tooltip while the opening flash is still showing
			var since = hunt.openedAt.get(rift.id());
			// While the rift's 4.3 s opening flash shows, its label stands in for the tooltip.
			if (since != null && now - since < 4300.0F)
				return;
			var lines = new ArrayList<Component>();
			for (var part : Texts.facts(rift).getString().split("\\n"))
				lines.add(Component.literal(part));
			Ui.tooltip(graphics, canvas, Texts.name(rift), Ui.GOLD, lines, 230);
			return;
		}
		if (hunt.crackAtAim()) {
			Ui.tooltip(graphics, canvas, Texts.sky("crack"), Ui.CYAN,
					List.of(Texts.sky("crack.hint", Texts.ATTACK)), 200);
			return;
		}
		var dig = hunt.seamAtAim();
		if (dig != null) {
			int torn = SkyNotes.torn(dig);
			// while dragging the hint says so; otherwise it teaches the first tear or asks for more
			boolean dragging = hunt.dragging();
			var hint = dragging ? Texts.sky("seam.drag")
					: torn == 0 ? Texts.sky("seam.hint", Texts.ATTACK)
					: Texts.sky("seam.more", Texts.ATTACK);
			Ui.tooltip(graphics, canvas, Texts.sky("seam"), Ui.mix(dig.tint(), -1, 0.3F),
					List.of(hint, Texts.sky("seam.torn", torn, dig.segments())), 220);
		}
	}

	// the tooltip during a sounding: an opened vent, a bubble, or a crust with its strike count
	private void drawPointedVent(VentHunt hunt) {
		var vent = hunt.openAtAim();
		if (vent != null) {
			// no tooltip while the opening flash is still showing
			var since = hunt.openedAt.get(vent.id());
			// The same 4.3 s flash window applies to vents as to rifts.
			if (since != null && now - since < 4300.0F)
				return;
			var lines = new ArrayList<Component>();
			for (var part : Texts.facts(vent).getString().split("\\n"))
				lines.add(Component.literal(part));
			Ui.tooltip(graphics, canvas, Texts.name(vent), Ui.GOLD, lines, 230);
			return;
		}
		if (hunt.bubbleAtAim()) {
			Ui.tooltip(graphics, canvas, Texts.sky("bubble"), Ui.GOLD,
					List.of(Texts.sky("bubble.hint", Texts.ATTACK)), 200);
			return;
		}
		var crust = hunt.crustAtAim();
		if (crust != null) {
			var hint = Texts.sky("crust.hint", Texts.ATTACK);
			var progress = Texts.sky("crust.struck", SkyNotes.struck(crust), crust.strikes());
			Ui.tooltip(graphics, canvas, Texts.sky("crust"), Ui.mix(crust.tint(), -1, 0.3F),
					List.of(hint, progress), 220);
		}
	}

	// an arrow toward the tolled vent while it is off-screen
	private void drawTollArrow(VentHunt hunt) {
		var vented = hunt.tolled;
		if (vented == null)
			return;
		var direction = vented.direction();
		// view.onScreen is called with a margin of -60 here, where the labels use 80.
		if (view.project(direction, from) && view.onScreen(from[0], from[1], -60.0F))
			return;
		drawArrow(direction, vented.tint(), Texts.sky("toll.there"));
	}

	// an arrow toward the called rift while it is off-screen
	private void drawCallArrow(RiftHunt hunt) {
		var called = hunt.called;
		if (called == null)
			return;
		var direction = called.direction();
		if (view.project(direction, from) && view.onScreen(from[0], from[1], -60.0F))
			return;
		drawArrow(direction, called.tint(), Texts.sky("call.there"));
	}

	/**
	 * A pointer toward the place at the screen's rim, tint + name, pulsing slowly.
	 */
	void drawArrow(Vector3f direction, int tint, Component name) {
		view.toward(direction, to);
		// The pointer stands on a rim inset 90 px from the sides and 60 px from the top and
		// bottom. With width 480 and to[0] = 1, ex is 240 + 150 = 390.
		float ex = view.width() / 2.0F + to[0] * (view.width() / 2.0F - 90.0F);
		float ey = view.height() / 2.0F + to[1] * (view.height() / 2.0F - 60.0F);
		// within a side panel's column the arrow slides down below that panel
		float clearBelow = ex < 250 ? leftBottom : ex > view.width() - 250 ? rightBottom : -1.0F;
		if (clearBelow > 0 && ey < clearBelow + 2 + 14)
			ey = Math.min(clearBelow + 2 + 14, view.height() - 30.0F);
		// the name sits behind the pointer and steps up or down until it lands clear of other labels
		int nameWidth = Ui.width(name, 1);
		int cx = Math.round(ex - to[0] * (14.0F + nameWidth / 2.0F)) - nameWidth / 2;
		int cy = Math.round(ey - to[1] * 18.0F) - 4;
		// The seats are tried in order: in place, then 12, 24 and 36 px down and 12 and 24 px up.
		// If none is free, the name is skipped but the pointer is still drawn.
		int[] seat = arrows.fit(nameWidth, 9, cx, cy, cx, cy + 12, cx, cy - 12, cx, cy + 24, cx, cy - 24, cx,
				cy + 36);
		if (seat != null) {
			// The pointer moves with its name, so the two stay together.
			ey += seat[1] - cy;
			Ui.text(graphics, name, seat[0], seat[1], Ui.alpha(Ui.mix(tint, -1, 0.4F), 0.9F), 1);
		}
		// The alpha pulses between 0.4 and 1.0.
		float pulse = 0.7F + 0.3F * Mth.sin(observation.skyTime * 3.0F);
		// the perpendicular to the pointing direction, for the two barbs
		float px = -to[1];
		float py = to[0];
		// The tip is 9 px ahead of the centre. Each barb ends 7 px to the side and 2 px back.
		float tipX = ex + to[0] * 9.0F;
		float tipY = ey + to[1] * 9.0F;
		Ui.line(graphics, tipX, tipY, ex + px * 7.0F - to[0] * 2.0F, ey + py * 7.0F - to[1] * 2.0F,
				2.0F, Ui.alpha(tint, pulse));
		Ui.line(graphics, tipX, tipY, ex - px * 7.0F - to[0] * 2.0F, ey - py * 7.0F - to[1] * 2.0F,
				2.0F, Ui.alpha(tint, pulse));
		// the pointer takes its own seat too
		arrows.take(ex - 9.0F, ey - 9.0F, 18, 18);
	}

	// arrows toward the open constellations that are off-screen
	private void drawGoalArrows() {
		for (var constellation : SkyMap.CONSTELLATIONS) {
			// Only constellations at the OPEN stage get an arrow.
			if (observation.stage(constellation) != Observation.Stage.OPEN)
				continue;
			var center = constellation.center();
			if (view.project(center, from) && view.onScreen(from[0], from[1], -60.0F))
				continue;
			drawArrow(center, constellation.stars().getFirst().tint().color(), Texts.name(constellation));
		}
	}

	private static final float PANELS_WIDTH = 250.0F;
	private static final float PANELS_BOTTOM = 320.0F;
	/** Last frame's bottoms of the side panels, for the arrows to step below. */
	private static float leftBottom = PANELS_BOTTOM;
	private static float rightBottom = PANELS_BOTTOM;

	private static final int DUST_LINE = 26;

	private void drawPanels(float alpha) {
		// The panel is 210 px wide, or a quarter of the view when that is narrower.
		int w = Math.min(210, view.width() / 4);
		int slide = Math.round((1.0F - alpha) * 40.0F);
		int left = 12 - slide;
		int right = view.width() - w - 12 + slide;
		int top = 12;
		var tier = observation.tier;
		var hints = new ArrayList<Component>();
		String[] base = switch (tier.sky()) {
			case STARS -> HINTS;
			case VOID -> VOID_HINTS;
			case MAGMA -> MAGMA_HINTS;
		};
		for (String hint : base) {
			hints.add(Texts.sky("hint." + hint, Texts.ATTACK, Texts.SNEAK, Texts.USE, Texts.HINT));
		}
		if (tier.sky() == TelescopeTier.Sky.MAGMA && MagmaAnomalyPainter.heard(observation))
			hints.add(Texts.sky("hint.anomaly", Texts.ATTACK));
		if (tier.sky() == TelescopeTier.Sky.VOID && WeaveSigns.unlocked())
			hints.add(Texts.sky("hint.flip", Texts.ATTACK, Texts.SNEAK, Texts.USE, Texts.HINT));
		if (tier.sky() == TelescopeTier.Sky.MAGMA && DeepSigns.unlocked())
			hints.add(Texts.sky("hint.deep", Texts.ATTACK));
		int h = 110;
		int[] lines = new int[hints.size()];
		for (int i = 0; i < lines.length; i++) {
			lines[i] = font.split(hints.get(i), w - 28).size() * 12 + 4;
			h += lines[i];
		}
		// the last of the tier's own hints is never trimmed
		int keycap = base.length - 1;
		int full = h;
		int room = chatRoom(left, w, top);
		// trim hints from the bottom up until the panel clears the chat
		int kept = h;
		// This measures how much must go. If the chat is very high, every hint but the kept one
		// goes.
		for (int i = lines.length - 1; i >= 0 && kept > room; i--)
			kept -= i == keycap ? 0 : lines[i];
		// the cut grows at once and shrinks back smoothly
		float cut = full - kept;
		// The cut grows at once and shrinks back over about 140 ms, like the chat lift.
		hintsCut = cut >= hintsCut ? cut : hintsCut + (cut - hintsCut) * Math.min(1.0F, (now - hintsCutAt) / 140.0F);
		hintsCutAt = now;
		h = full;
		boolean[] gone = new boolean[lines.length];
		// Only whole hints are removed, so the removed height can be more than the cut. With lines
		// of 28 and 16 and a cut of 20, both lines go.
		for (int i = lines.length - 1; i >= 0 && h > full - Math.round(hintsCut); i--) {
			if (i != keycap) {
				gone[i] = true;
				h -= lines[i];
			}
		}
		panel(left, top, w, h, alpha);
		// This is read by the next frame's arrows.
		leftBottom = top + h;
		int x = left + 14;
		int y = top + 12;
		Ui.text(graphics, Texts.name(tier), x, y, Ui.alpha(Ui.GOLD, alpha), 2);
		y += 24;
		Ui.text(graphics, Texts.sky("zoom", String.format(Locale.ROOT, "%.1f", observation.zoom)),
				x, y, Ui.alpha(Ui.TEXT, alpha), 1);
		y += 13;
		int bar = w - 28;
		graphics.fill(x, y, x + bar, y + 4, Ui.alpha(0xFF1E2650, alpha));
		// The bar fills in proportion to (zoom − 1) / (maxZoom − 1).
		graphics.fill(x, y, x + Math.round(bar * (observation.zoom - 1.0F) / (tier.maxZoom() - 1.0F)), y + 4, Ui.alpha(Ui.CYAN, alpha));
		// marks on the zoom bar where the lesser tiers top out
		for (var other : TelescopeTier.values()) {
			if (!tier.reaches(other) || other == tier)
				continue;
			int mark = x + Math.round(bar * (other.maxZoom() - 1.0F) / (tier.maxZoom() - 1.0F));
			graphics.fill(mark, y - 2, mark + 1, y + 6, Ui.alpha(Ui.GOLD, alpha));
		}
		y += 14;
		graphics.fill(x, y, x + w - 28, y + 1, Ui.alpha(0xFF333C66, alpha));
		y += 10;
		for (int i = 0; i < lines.length; i++) {
			if (gone[i])
				continue; // trimmed to clear the chat
			y += Ui.paragraph(graphics, hints.get(i), x, y, w - 28, Ui.alpha(Ui.TEXT_DIM, alpha), 1) + 4;
		}
		y += 4;
		graphics.fill(x, y, x + w - 28, y + 1, Ui.alpha(0xFF333C66, alpha));
		y += 8;
		if (alpha > 0.5F)
			Ui.item(graphics, new ItemStack(observation.currencyItem()), x - 2, y - 3, 16);
		Ui.text(graphics, Texts.sky(switch (tier.sky()) {
			case STARS -> "dust";
			case VOID -> "shards";
			case MAGMA -> "embers";
		}, observation.currency()), x + 18, y + 1, Ui.alpha(Ui.GOLD, alpha), 1);

		// goals: the available guide nodes of this sky that this tier can reach
		var goals = new ArrayList<GuideNode>();
		boolean more = false;
		for (var node : Guide.NODES) {
			boolean phaseContent = switch (tier.sky()) {
				case STARS -> node.id().startsWith("constellation/") || node.id().startsWith("body/");
				case VOID -> node.id().startsWith("rift/");
				case MAGMA -> node.id().startsWith("vent/");
			};
			// more is set when this sky still has anything unknown, even if none of it is
			// reachable yet.
			if (!phaseContent || observation.known.has(node.id()) || !inSky(node))
				continue;
			more = true;
			if (node.state(observation.known) == GuideNode.State.AVAILABLE && tier.reaches(tierOf(node)))
				goals.add(node);
		}
		String endKey = switch (tier.sky()) {
			case STARS -> "goals.done";
			case VOID -> "goals.rifts";
			case MAGMA -> "goals.vents";
		};
		String firstKey = switch (tier.sky()) {
			case STARS -> "goals.none";
			case VOID -> "goals.rifts.first";
			case MAGMA -> "goals.vents.first";
		};

		// the panel's height is computed from everything that will stand in it
		int listH = 46;
		for (var node : goals)
			listH += goalHeight(node, w - 28);
		if (goals.isEmpty())
			listH += Ui.paragraphHeight(Texts.sky(more ? firstKey : endKey), w - 28, 1) + 8;
		// the magma sky adds the anomaly block under the goals
		int anomalyH = tier.sky() == TelescopeTier.Sky.MAGMA ? MagmaAnomalyPainter.goalsHeight(observation, w - 28) : 0;
		int fullHeight = listH + anomalyH;

		// the right panel steps below the toasts, and drops goals (keeping at least one, with a "+N"
		// line) until it clears the chat
		int ry = top + underToasts(right + w, top);
		int shown = goals.size();
		int more1 = 18;
		int rroom = chatRoom(right, w, ry);
		// Goals are dropped from the end while the panel, plus an 18 px "+N" line once anything is
		// cut, overruns the chat. At least one goal always stays.
		while (shown > 1 && fullHeight + (shown < goals.size() ? more1 : 0) > rroom) {
			shown--;
			fullHeight -= goalHeight(goals.get(shown), w - 28);
		}
		if (shown < goals.size())
			fullHeight += more1;
		panel(right, ry, w, fullHeight, alpha);
		rightBottom = ry + fullHeight;
		int rx = right + 14;
		int ty = ry + 12;
		Ui.text(graphics, Texts.sky("goals"), rx, ty, Ui.alpha(Ui.GOLD, alpha), 2);
		ty += 28;
		if (goals.isEmpty()) {
			Ui.paragraph(graphics, Texts.sky(more ? firstKey : endKey), rx, ty, w - 28,
					Ui.alpha(Ui.TEXT_DIM, alpha), 1);
		}
		for (var node : goals.subList(0, shown)) {
			Ui.sprite(graphics, "journal/icon/" + node.icon(), rx, ty, 24, 24, Ui.alpha(-1, alpha));
			Ui.text(graphics, Texts.title(node.id()), rx + 30, ty, Ui.alpha(Ui.TEXT, alpha), 1);
			// 14 is the length of "constellation/".
			var c = node.id().startsWith("constellation/") ? SkyMap.constellation(node.id().substring(14)) : null;
			if (c != null) {
				// links drawn out of the constellation's total, with a bar
				int got = SkyNotes.links(c).cardinality(), all = c.links().size();
				Ui.text(graphics, Texts.sky("links", got, all), rx + 30, ty + 12, Ui.alpha(Ui.CYAN, alpha), 1);
				graphics.fill(rx + 30, ty + 24, rx + w - 28, ty + 26, Ui.alpha(0xFF1E2650, alpha));
				graphics.fill(rx + 30, ty + 24, rx + 30 + Math.round((w - 58) * got / (float) all), ty + 26, Ui.alpha(Ui.CYAN, alpha));
			} else if (crusted(node) != null) {
				// strikes on a found crust, with a bar
				var vent = crusted(node);
				int struck = SkyNotes.struck(vent);
				Ui.text(graphics, Texts.sky("crust.struck", struck, vent.strikes()), rx + 30, ty + 12,
						Ui.alpha(Ui.GOLD, alpha), 1);
				graphics.fill(rx + 30, ty + 24, rx + w - 28, ty + 26, Ui.alpha(0xFF1E2650, alpha));
				graphics.fill(rx + 30, ty + 24, rx + 30 + Math.round((w - 58) * struck / (float) vent.strikes()), ty + 26, Ui.alpha(Ui.GOLD, alpha));
			} else {
				// 5 is the length of "body/", "rift/" and "vent/" alike.
				Ui.paragraph(graphics, Texts.sky("clue." + node.id().substring(5)), rx + 30, ty + 12, w - 58,
						Ui.alpha(Ui.TEXT_DIM, alpha), 1);
			}
			ty += goalHeight(node, w - 28);
		}
		if (shown < goals.size())
			Ui.text(graphics, Component.literal("+" + (goals.size() - shown)), rx, ty, Ui.alpha(Ui.TEXT_DIM, alpha), 1);
		if (anomalyH > 0)
			MagmaAnomalyPainter.goals(graphics, observation, rx, ry + fullHeight - anomalyH - 6, w - 28, alpha);
	}

	private static @Nullable Vent crusted(GuideNode node) {
		var vent = node.id().startsWith("vent/") ? SkyMap.vent(node.id().substring(5)) : null;
		return vent != null && SkyNotes.found(vent) ? vent : null;
	}

	// constellations and found crusts take a fixed row with a bar; other goals wrap their clue
	private int goalHeight(GuideNode node, int line) {
		if (node.id().startsWith("constellation/") || crusted(node) != null)
			return 38;
		// The clue wraps 30 px narrower to leave room for the 24 px icon and its gap. Two lines
		// give 18 + 24 = 42, one line gives the 34 px minimum.
		return Math.max(34, 18 + font.split(Texts.sky("clue." + node.id().substring(5)), line - 30).size() * 12);
	}

	/**
	 * Body goals only count when that body is in this observation's sky.
	 */
	private boolean inSky(GuideNode node) {
		return !node.id().startsWith("body/")
				|| observation.bodies.stream().anyMatch(b -> b.progressId().equals(node.id()));
	}

	private static TelescopeTier tierOf(GuideNode node) {
		// GRAVISCOPE is the fallback tier when a constellation or body id is unknown.
		if (node.id().startsWith("rift/"))
			return TelescopeTier.RIFTSCOPE;
		if (node.id().startsWith("vent/"))
			return TelescopeTier.MAGMASCOPE;
		if (node.id().startsWith("constellation/")) {
			var c = SkyMap.constellation(node.id().substring(14));
			return c == null ? TelescopeTier.GRAVISCOPE : c.tier();
		}
		// Any id not matched above is looked up as a body after its 5-character prefix.
		var body = SkyMap.body(node.id().substring(5));
		return body == null ? TelescopeTier.GRAVISCOPE : body.tier();
	}

	// how far the right panel currently steps down for the toasts
	private static float toastShift;
	private static long toastShiftAt;

	/**
	 * How far an element below the toast stack on this side must step down. The amount slides toward
	 * the measured value instead of snapping.
	 */
	private int underToasts(int right, int top) {
		int bottom = HudTop.toastsBottom(canvas, right);
		// 4 px of gap is kept below the toasts. With no toasts, the shift eases back to 0.
		float want = bottom > 0 ? Math.max(0, bottom + 4 - top) : 0.0F;
		long t = Util.getMillis();
		// This eases both ways, unlike the lift and the cut, and it uses its own clock reading,
		// not now.
		toastShift += (want - toastShift) * Math.min(1.0F, (t - toastShiftAt) / 140.0F);
		toastShiftAt = t;
		return Math.round(toastShift);
	}

	// how much of the left panel's hints is currently cut
	private static float hintsCut;
	private static long hintsCutAt;

	/**
	 * The room between {@code top} and the chat's top over this column, or {@code Integer.MAX_VALUE}
	 * when the chat does not reach the column.
	 */
	private int chatRoom(int left, int width, int top) {
		int by = HudLayout.chatTop(canvas, left, left + width);
		return by == Integer.MAX_VALUE ? Integer.MAX_VALUE : by - top;
	}

	/** A side panel's dark frame, reported to the HUD layout. */
	private void panel(int x, int y, int w, int h, float alpha) {
		HudTop.report(new HudTop.Box(x < view.width() / 2 ? "observe panel left" : "observe panel right", x, y, w, h));
		// The dark fill sits 3 px inside the inset sprite's frame, at 94% of the panel's alpha.
		graphics.fill(x + 3, y + 3, x + w - 3, y + h - 3, Ui.alpha(0xFF0A0D20, alpha * 0.94F));
		Ui.sprite(graphics, "journal/inset", x, y, w, h, Ui.alpha(-1, alpha));
	}

	private static final String[] HINTS = {"look", "zoom", "link", "drop", "focus", "meteor", "ask", "leave"};
	private static final String[] VOID_HINTS = {"look", "zoom", "tear", "crack", "call", "leave"};
	private static final String[] MAGMA_HINTS = {"look", "zoom", "ping", "strike", "bubble", "toll", "leave"};

	private void drawToasts() {
		// The toasts' base is the same 0.7-height floor that placeBottom lifts from.
		int y = Math.round(view.height() * 0.7F) - bottomLift;
		int cx = view.width() / 2 + bottomSide;
		// when the toast stack would run into the prompt, it steps up, but never above the reticle's margin
		if (promptTop != Integer.MAX_VALUE) {
			int stack = 0;
			for (var t : observation.toasts) {
				// Toasts that have not started yet take no room.
				if (now < t.start())
					continue;
				int w = Math.min(Ui.width(t.text(), 1), toastLine) + 28;
				// These heights must match the drawing loop below: wrapped lines at 12 px, plus 14
				// px padding and a 4 px gap.
				stack += font.split(t.text(), w - 28).size() * 12 + 14 + 4;
			}
			// The trailing 4 px gap is dropped and a 6 px clearance is added.
			int taken = y + stack - 4 + 6; // the last block's own bottom
			if (stack > 0 && taken > promptTop) {
				int up = taken - promptTop;
				// The stack rises only by the overlap, and never above 34 px under the centre.
				y = Math.min(y, Math.max(view.height() / 2 + UNDER_RETICLE, y - up));
			}
		}
		for (var t : observation.toasts) {
			float life = (now - t.start()) / 1000.0F;
			if (life < 0.0F)
				continue;
			// A toast fades in over 0.25 s and out over its last 0.5 s.
			float alpha = Mth.clamp(life / 0.25F, 0.0F, 1.0F) * Mth.clamp((t.seconds() - life) / 0.5F, 0.0F, 1.0F);
			int w = Math.min(Ui.width(t.text(), 1), toastLine) + 28;
			int h = font.split(t.text(), w - 28).size() * 12 + 14;
			// This is recorded unlifted, as in drawPrompt. A lifted value would shrink the next
			// frame's overlap and make the lift swing.
			bottomNow = Math.max(bottomNow, y + bottomLift + h);
			// the half-width at the full line width of 300
			halfNow = Math.max(halfNow, (Math.min(Ui.width(t.text(), 1), 300) + 28) / 2);
			Ui.layer(graphics);
			Ui.sprite(graphics, "journal/tooltip", cx - w / 2, y, w, h, Ui.alpha(-1, alpha));
			HudTop.report(new HudTop.Box("observe table", cx - w / 2, y, w, h));
			Ui.paragraphCentered(graphics, t.text(), cx, y + 8, w - 28, Ui.alpha(t.color(), alpha), 1);
			y += h + 4;
		}
	}
}

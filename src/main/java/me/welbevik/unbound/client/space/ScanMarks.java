package me.welbevik.unbound.client.space;

import java.util.ArrayList;
import java.util.List;

import me.welbevik.unbound.client.ModKeys;
import me.welbevik.unbound.client.gui.KeyHint;
import me.welbevik.unbound.client.gui.Ui;
import me.welbevik.unbound.client.observe.SkyView;
import me.welbevik.unbound.network.ScanPayload;
import me.welbevik.unbound.network.ScanRequestPayload;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.ShipJump;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.scan.ScanMark;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * The sensor ping: a scan request sends a pulse out from the ship, the server answers with the marks
 * in range, and each mark pings as the spreading pulse reaches it. The marks fade after a while.
 */
public final class ScanMarks {
	private static final String KEY = "space.unbound.";
	/** A scan paints the screen for this long. */
	private static final long LIFE = 60_000;
	/**
	 * The last tenth of LIFE fades linearly: at age 57000 ms the alpha is (60000 - 57000) / 6000 =
	 * 0.5.
	 */
	private static final long FADE = LIFE / 10;
	/** The pulse needs this long to reach the mark of maximum reach. */
	private static final long WAVE = 1800L;
	/** Recharge time between scans. */
	private static final long COOLDOWN = 8000L;
	private static final int FIELD = -6299416;
	private static final int CACHE = -997272;
	private static final int ORE = -4661136;
	private static final int STATION = -1512193;
	private static List<ScanMark> marks = List.of();
	/** The pulse distance at which each mark is reached — fixed per scan. */
	private static double[] reached = new double[0];
	/** Which marks have already pinged. */
	private static boolean[] pinged = new boolean[0];
	private static double range = 1;
	private static long receivedAt = -1;
	/**
	 * Starts far in the past so cooldown() reads ready and pulse() idle before the first scan,
	 * while now minus this still cannot overflow.
	 */
	private static long pressedAt = -Long.MAX_VALUE / 2;
	private static long lastPing;
	/** The dimension this scan was taken in — a scan does not follow you across dimensions. */
	private static @Nullable ResourceKey<Level> where;
	private static boolean requested;

	private ScanMarks() {}

	/** Buffered until the next ship tick. */
	public static void request() {
		requested = true;
	}

	/** The scan's cooldown, 0..1, 0 = ready. */
	public static float cooldown() {
		long since = Util.getMillis() - pressedAt;
		// For example, 2000 ms after a press this gives 1 - 2000 / 8000 = 0.75.
		return since >= COOLDOWN ? 0 : 1 - since / (float) COOLDOWN;
	}

	/** The pulse's progress, 0..1 while it spreads, -1 when idle. */
	public static float pulse() {
		long since = Util.getMillis() - pressedAt;
		return since < 0 || since >= WAVE ? -1 : since / (float) WAVE;
	}

	public static int count() {
		// The count includes marks the pulse hasn't reached yet.
		return alive() ? marks.size() : 0;
	}

	/** The reached, living marks worth a jump — everything but ore. */
	public static List<ScanMark> jumpable() {
		if (!alive()) return List.of();
		List<ScanMark> out = new ArrayList<>();
		for (int i = 0; i < marks.size(); i++)
			if (pinged[i] && marks.get(i).kind() != ScanMark.Kind.ORE) out.add(marks.get(i));
		return out;
	}

	/** Every mark the pulse has reached and that hasn't faded; ore included. */
	public static List<ScanMark> found() {
		if (!alive()) return List.of();
		List<ScanMark> out = new ArrayList<>();
		for (int i = 0; i < marks.size(); i++)
			if (pinged[i]) out.add(marks.get(i));
		return out;
	}

	private static boolean alive() {
		return receivedAt >= 0 && Util.getMillis() - receivedAt < LIFE;
	}

	/** Takes a fresh scan from the server; each mark's reach is measured from the player's current position. */
	public static void receive(ScanPayload data) {
		Minecraft client = Minecraft.getInstance();
		marks = data.marks();
		// Kept at 1 or more because range divides the shimmer timing in draw.
		range = Math.max(1, data.range());
		receivedAt = Util.getMillis();
		// These arrays are indexed like marks and must be replaced together with it.
		reached = new double[marks.size()];
		pinged = new boolean[marks.size()];
		// Reach is measured from the player, or from the origin when there is no player. Drawing
		// measures from SpaceEye instead.
		Vec3 eye = client.player == null ? Vec3.ZERO : client.player.position();
		for (int i = 0; i < marks.size(); i++)
			reached[i] = Math.sqrt(marks.get(i).distanceSqr(eye.x, eye.y, eye.z));
		where = client.level == null ? null : client.level.dimension();
	}

	static void tick(ShipEntity ship) {
		boolean fire = requested;
		// A request is dropped, not kept, when the scan can't fire this tick because the ship is
		// out of space or the scan is cooling down.
		requested = false;
		while (ModKeys.SHIP_SCAN.consumeClick()) fire = true;
		// A scan belongs to its dimension.
		if (where != null && !ship.level().dimension().equals(where)) {
			marks = List.of();
			receivedAt = -1;
			where = null;
		}
		// Cooldown counts from the press, so an unanswered request still uses it up.
		if (fire && ship.inSpace() && cooldown() <= 0) {
			pressedAt = Util.getMillis();
			Services.NETWORK.sendToServer(new ScanRequestPayload());
			Ui.play(ModSounds.of("act.scan.pulse"), 1.6F, 0.6F);
		}
	}

	public static void draw(GuiGraphicsExtractor g, Ui.View v, SkyView s, ShipEntity ship) {
		long now = Util.getMillis();
		wave(g, v, s, ship, now);
		if (!alive()) return;
		long age = now - receivedAt;
		float alive = age > LIFE - FADE ? (LIFE - age) / (float) FADE : 1;
		// The sweep runs from when the answer arrived, not from the key press. With range 400 and
		// age 900 ms it is 400 * 900 / 1800 = 200, so marks with reach up to 200 are drawn.
		double sweep = range * Math.min(1, age / (double) WAVE);
		Vec3 eye = SpaceEye.position();
		float[] screen = new float[2];
		List<int[]> placed = ShipHud.taken();
		int low = v.height() - 72;
		int labels = 0;
		int offscreen = 0;
		// The jump target, or else the aimed body, as long as it is a scan mark.
		SpaceMap.Body probe = ship.jumpTarget() != null
				? ship.jumpTarget() : ShipTargets.aimed();
		if (probe != null && !SpaceMap.isMark(probe)) probe = null;

		// Kind by kind, so caches and stations claim label space first and ore last.
		for (ScanMark.Kind kind : new ScanMark.Kind[]{
				ScanMark.Kind.CACHE, ScanMark.Kind.STATION, ScanMark.Kind.OTHER, ScanMark.Kind.FIELD, ScanMark.Kind.ORE}) {
			for (int i = 0; i < marks.size(); i++) {
				ScanMark mark = marks.get(i);
				if (mark.kind() != kind || reached[i] > sweep) continue;
				// pinged is only ever set here, while drawing, so jumpable() and found() see only
				// marks the visible sweep has reached.
				if (!pinged[i]) {
					pinged[i] = true;
					// Pings closer than 110 ms apart stay silent and ore never pings, but the mark
					// still counts as pinged.
					if (now - lastPing > 110 && mark.kind() != ScanMark.Kind.ORE) {
						lastPing = now;
						Ui.play(ModSounds.of("act.scan.mark"), mark.kind() == ScanMark.Kind.CACHE ? 1.5F : 1.1F, 0.5F);
					}
				}
				// The shimmer: a ring widening out of the mark just after the pulse passes it.
				float shimmer = Mth.clamp((float) ((sweep - reached[i]) / range * WAVE) / 500F, 0, 1);

				Vec3 at = new Vec3(mark.x() - eye.x, mark.y() - eye.y, mark.z() - eye.z);
				double dist = at.length();
				// A mark within one block has no usable direction, so it is skipped, though it
				// still pings.
				if (dist < 1) continue;
				Vector3f dir = new Vector3f((float) (at.x / dist), (float) (at.y / dist), (float) (at.z / dist));
				int c = switch (mark.kind()) {
					case CACHE -> CACHE;
					case FIELD -> FIELD;
					case ORE -> ORE;
					default -> STATION;
				};
				int tc = Ui.alpha(c, alive);

				if (!s.project(dir, screen) || !s.onScreen(screen[0], screen[1], -8)) {
					// Off screen: stations, and up to four caches, get a rim marker pointing their way.
					if (mark.kind() == ScanMark.Kind.STATION || mark.kind() == ScanMark.Kind.CACHE && offscreen++ < 4) {
						float[] to = new float[2];
						s.toward(dir, to);
						// The rim sits at 36% of the shorter screen side, for example 0.36 * 1080
						// = 388.8 px.
						float rim = Math.min(v.width(), v.height()) * 0.36F;
						float bx = s.centerX() + to[0] * rim;
						float by = s.centerY() + to[1] * rim;
						hexagon(g, bx, by, 4, tc);
						Ui.line(g, bx + to[0] * 7, by + to[1] * 7, bx + to[0] * 13, by + to[1] * 13, 1.5F, tc);
					}
					continue;
				}
				float sx = screen[0];
				float sy = screen[1];
				// Within 2 blocks, that is a squared distance of 4, counts as the same body.
				boolean aimed = probe != null && probe.center().distanceToSqr(mark.x(), mark.y(), mark.z()) <= 4;
				if (!SkyLabels.show(SkyLabels.Kind.SCAN, new Vec3(mark.x(), mark.y(), mark.z()), sx, sy, aimed))
					continue;

				float size = mark(g, s, mark, sx, sy, dist, tc, now);
				if (probe != null && probe.center().distanceToSqr(mark.x(), mark.y(), mark.z()) <= 4)
					aimed(g, ship, probe, sx, sy, size);
				if (shimmer < 1)
					Ui.ring(g, sx, sy, 6 + shimmer * 26, 7.5F + shimmer * 26,
							Ui.alpha(c, (1 - shimmer) * 0.9F * alive), 3);
				// Ore is only labelled near the centre of view.
				boolean named = mark.kind() != ScanMark.Kind.ORE
						|| Math.abs(sx - s.centerX()) < 140 && Math.abs(sy - s.centerY()) < 110;
				// At most 14 labels are drawn per frame.
				if (named && labels < 14) {
					Component name = mark.name().isEmpty() ? Component.empty() : Component.translatable(mark.name());
					Component detail = Component.translatable("space.unbound.scan.detail",
							mark.detail().isEmpty() ? Component.empty() : Component.translatable(mark.detail()),
							ShipHud.distance(dist));
					int width = Math.max(Ui.width(name, 1), Ui.width(detail, 1)) + 6;
					int right = Math.round(sx + size + 6);
					int left = Math.round(sx - size - 6) - width;
					// East, west, then above and below; no label if none of them fits.
					int[] pos = null;
					// The second value shifts the label by 12 px rows, so 2 places it 24 px below
					// and -2 places it 24 px above.
					for (int[] option : new int[][]{{right, 0}, {left, 0}, {right, 2}, {left, 2}, {right, -2}, {left, -2}}) {
						int x = option[0];
						// Clamped so the two-line, 24 px label ends above the bottom band of 72
						// px.
						int y = Math.min(Math.round(sy - 12) + option[1] * 12, low - 24);
						int[] test = new int[]{x, y, x + width, y + 24};
						if (x < 8 || x + width > v.width() - 8 || y < 8
								|| Ui.overlaps(placed, test)) continue;
						pos = test;
						break;
					}
					if (pos != null) {
						int x = pos[0];
						int y = pos[1];
						// Claiming the box keeps later labels in this frame from overlapping it.
						placed.add(pos);
						labels++;
						Ui.line(g, sx + (x > sx ? size + 1 : -size - 1), sy, x > sx ? x - 2 : x + width + 2,
								y + 4, 1, Ui.alpha(c, 0.5F * alive));
						Ui.text(g, name, x, y, tc, 1);
						Ui.text(g, detail, x, y + 12, Ui.alpha(Ui.TEXT_DIM, alive), 1);
					}
				}
			}
		}

		// How many marks, and the seconds until they fade.
		Component cap = Component.translatable("space.unbound.scan.found", marks.size(), Math.max(0, (LIFE - age) / 1000));
		SpacePanels.Slot slot = SpacePanels.place(v, SpacePanels.Side.LEFT, "scan", 0, 12, 12, Ui.width(cap, 1));
		if (slot != null)
			Ui.text(g, cap, slot.x(), slot.y(), Ui.alpha(FIELD, 0.8F * alive * slot.alpha()), 1);
	}

	/** A ring around the mark the ship aims at; an arc fills while the jump to it charges, otherwise the
	 *  jump key hint shows when a jump there is worth it. */
	private static void aimed(GuiGraphicsExtractor g, ShipEntity ship, SpaceMap.Body mark, float sx, float sy, float size) {
		float r = size + 5;
		Ui.ring(g, sx, sy, r, r + 1.5F, Ui.alpha(CACHE, 0.9F), 3);
		if (ShipJumpClient.charging() == mark && ShipJumpClient.charge() > 0) {
			Ui.arc(g, sx, sy, r + 5, 0, (float) (Math.PI * 2) * ShipJumpClient.charge(), 2, CACHE);
		} else if (ship.jumpTarget() == null) {
			if (ShipHud.piloting(ship) && ShipJump.worth(ship.position(), mark))
				KeyHint.drawCentered(g, Component.translatable("ship.unbound.hud.jump_hint",
						ModKeys.name(ModKeys.SHIP_JUMP)), Math.round(sx), Math.round(sy - r) - 14, CACHE);
		}
	}

	/** One scan mark, drawn in the mark's colour. Returns its half-width in pixels. */
	private static float mark(GuiGraphicsExtractor g, SkyView s, ScanMark m, float sx, float sy,
			double dist, int c, long now) {
		switch (m.kind()) {
			case FIELD -> {
				// Corner brackets sized by the field's angular size on the sky.
				float r = (float) Mth.clamp(Math.toDegrees(Math.atan2(m.size(), dist)) * s.pixelsPerDegree(), 9, 70);
				float arm = Math.max(4, r * 0.35F);
				for (int sxd = -1; sxd <= 1; sxd += 2) {
					for (int syd = -1; syd <= 1; syd += 2) {
						float cx = sx + sxd * r;
						float cy = sy + syd * r;
						Ui.line(g, cx, cy, cx - sxd * arm, cy, 1, c);
						Ui.line(g, cx, cy, cx, cy - syd * arm, 1, c);
					}
				}
				Ui.disc(g, sx, sy, 1.5F, c, 1);
				return r;
			}
			case CACHE -> {
				// Heavy caches beat irregularly and their core shifts toward orange.
				boolean heavy = m.size() >= 5;
				// Wrapping at ten minutes keeps t small enough that the float sine stays smooth.
				float t = (now % 600_000) / 1000F;
				float beat = heavy
						? 0.5F + 0.5F * Mth.sin(t * 2.4F + Mth.sin(t * 0.77F) * 1.6F)
						: 0.5F + 0.5F * Mth.sin(now / 220F);
				hexagon(g, sx, sy, 7, c);
				hexagon(g, sx, sy, 9.5F + beat * 1.5F, Ui.alpha(c, 0.35F));
				Ui.disc(g, sx, sy, 2 + beat, heavy
						? Ui.mix(c, 0xFFFF7A30, 0.25F + beat * 0.55F) : c, 1);
				return 10;
			}
			case ORE -> {
				Ui.diamond(g, sx, sy, 3.5F, 1.2F, c);
				return 4;
			}
			default -> {
				Ui.ring(g, sx, sy, 5, 6.5F, c, 2);
				Ui.disc(g, sx, sy, 2, c, 1);
				return 7;
			}
		}
	}

	/** The pulse itself — a ring and two trailing ghosts leaving the ship, spreading and dimming. */
	private static void wave(GuiGraphicsExtractor g, Ui.View v, SkyView s, ShipEntity ship, long now) {
		long since = now - pressedAt;
		if (since >= 0 && since < 1400) {
			float[] screen = new float[2];
			Vec3 eye = Minecraft.getInstance().gameRenderer.mainCamera().position();
			Vec3 at = ship.position().add(0, ship.getBbHeight() * 0.5, 0).subtract(eye);
			float ox = s.centerX();
			float oy = s.centerY();
			// When the ship sits at the camera or doesn't project onto the screen, the pulse
			// starts at the view centre.
			if (at.lengthSqr() > 1.0E-4
					&& s.project(new Vector3f((float) at.x, (float) at.y, (float) at.z).normalize(), screen)) {
				ox = screen[0];
				oy = screen[1];
			}
			float max = (float) Math.hypot(v.width(), v.height());
			for (int i = 0; i < 3; i++) {
				// The ghosts trail the pulse by 160ms each.
				float t = (since - i * 160L) / 1100F;
				if (t <= 0 || t >= 1) continue;
				// The radius eases out: at t = 0.5 it is 8 + 0.75 * the screen diagonal.
				float r = 8 + (1 - (1 - t) * (1- t)) * max;
				Ui.ring(g, ox, oy, r, r + (i == 0 ? 2.5F : 1.5F), Ui.alpha(FIELD, (1 - t) * (i == 0 ? 0.75F : 0.4F)), 4);
			}
		}
		// The pulse's charge in the ship's hint cluster, while piloting.
		if (!ShipHud.piloting(ship)) return;
		float cd = cooldown();
		ShipHints.add(30,
				cd > 0 ? Component.empty() :
				Component.translatable("space.unbound.scan.ready", ModKeys.name(ModKeys.SHIP_SCAN)),
				Ui.alpha(Ui.TEXT_DIM, 0.9F), (gg, x, y) -> {
					if (cd > 0)
						Ui.arc(gg, x, y, 7, 0, (float) (Math.PI * 2) * (1 - cd), 1.5F, Ui.alpha(FIELD, 0.85F));
					else
						Ui.ring(gg, x, y, 6, 7.5F, Ui.alpha(FIELD, 0.8F), 2);
					Ui.disc(gg, x, y, 2, Ui.alpha(FIELD, cd > 0 ? 0.4F : 0.9F), 1);
				});
	}

	private static void hexagon(GuiGraphicsExtractor g, float cx, float cy, float r, int c) {
		for (int side = 0; side < 6; side++) {
			double a = Math.PI / 3 * side + Math.PI / 6;
			double b = Math.PI / 3 * (side + 1) + Math.PI / 6;
			Ui.line(g, cx + (float) Math.cos(a) * r, cy + (float) Math.sin(a) * r,
					cx + (float) Math.cos(b) * r, cy + (float) Math.sin(b) * r, 1.5F, c);
		}
	}
}

package me.welbevik.unbound.client.gui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.progress.Guide;
import me.welbevik.unbound.progress.GuideNode;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;

import org.jspecify.annotations.Nullable;

public class JournalScreen extends Screen {
	private int hovered = -1;

	private final Set<Integer> labelled = new HashSet<>();

	private int current = -1;
	private long currentAt;

	private long[] litAt = new long[0];

	private long sweepAt = -1L;
	private float sweepX, sweepY;

	private @Nullable Box searchField;
	private @Nullable Box searchNote;

	private final Map<Integer, int[]> labelSpots = new HashMap<>();
	private final Map<Integer, Label> labelBoxes = new HashMap<>();

	private record Label(List<String> lines, int w, int h, int[][] spots, int reserved) {}

	private void drawFound(
			GuiGraphicsExtractor graphics,
			Box target,
			JournalSearch.Result result,
			GuideNode.State[] states, float[] x, float[] y, float[] alpha,
			int selected, float tension, float rimRadius, float t, float fade
	) {
		long now = Util.getMillis();
		boolean rich = Quality.glow();

		Ui.layer(graphics);

		graphics.fill(target.x, target.y, target.right(), target.bottom(), Ui.alpha(-16316140, 0.72F * fade));

		// The sweep grows at 1300 px per second until it passes the diagonal plus 60. A 400x300
		// view gives 560 px, about 0.43 s, fading linearly.
		if (rich && sweepAt >= 0L) {
			float radius = Mth.length(target.w, target.h) + 60.0F;
			float expand = (now - sweepAt) / 1000.0F * 1300.0F;
			if (expand < radius) {
				float wash = (1.0F - expand / radius) * fade;
				ring(graphics, sweepX, sweepY, expand, 1.0F, Ui.alpha(-3896, 0.45F * wash));
				ring(graphics, sweepX, sweepY, Math.max(0.0F, expand - 5.0F), 3.0F, Ui.alpha(-3896, 0.12F * wash));
			}
		}

		List<Integer> inclose = new ArrayList<>();
		List<Integer> outside = new ArrayList<>();
		for (int index : result.nodes()) {
			if (index >= x.length || states[index] == GuideNode.State.HIDDEN || alpha[index] <= 0)
				continue;
			// Not yet revealed: its light-up time is still ahead
			if (index < litAt.length && litAt[index] >= 0 && now < litAt[index])
				continue;
			// A negative pad means a node must sit 6 px inside the edges to get full drawing.
			// Others get an edge marker.
			if (onScreen(target, x[index], y[index], -6))
				inclose.add(index);
			else
				outside.add(index);
		}
		Ui.layer(graphics);
		for (int index : inclose) {
			// Nodes with no light-up time count as lit 9 seconds ago, well past the 0.55 s
			// arrival.
			float age = index < litAt.length && litAt[index] >= 0
					? (now - litAt[index]) / 1000.0F : 9.0F;
			float arrival = 1.0F - Ui.easeOut(age / 0.55F);
			float breath = 0.5F + 0.5F * Mth.sin(t * 2.4F + index * 0.7F);
			boolean focus = index == current;
			// A focused node at rest with full tension gets 66 * 0.7, about 46 px. Full arrival
			// doubles and a bit more (factor 2.1).
			int box = Math.round((focus ? 66 : 50) * (1 + 1.1F * arrival) * Mth.lerp(tension, 1.0F, 0.7F));
			float strength = (focus ? 0.6F : 0.38F) + 0.18F * breath + 0.5F * arrival;
			Ui.centered(graphics, "journal/halo_small", x[index], y[index], box,
					Ui.alpha(-3896, Math.min(1, strength) * fade * alpha[index]));
		}
		Ui.layer(graphics);
		for (int index : inclose) {
			float a = alpha[index] * fade;
			// Tension cross-fades the two icons. At 0 only the medal is drawn, at 1 only the star,
			// and at 0.5 both at half alpha.
			if (tension < 1.0F)
				drawMedal(graphics, Guide.NODES.get(index), states[index], x[index], y[index],
						index == hovered, index == selected, t, a * (1 - tension));
			if (tension > 0.0F)
				drawStar(graphics, states[index], x[index], y[index],
						index == hovered, index == selected, t, a * tension);
		}

		Ui.layer(graphics);
		for (int index : inclose) {
			int[] spot = labelSpots.get(index);
			Label box = labelBoxes.get(index);
			float a = alpha[index] * fade;
			int color = index == current ? -3896
					: states[index] == GuideNode.State.DONE ? -997272 : -1774849;
			// A laid-out label wins. Without one, only the current node gets a name plate above
			// its rim.
			if (spot != null && box != null) {
				for (int line = 0; line < box.lines().size(); line++) {
					MutableComponent found = Component.literal(box.lines().get(line));
					int width = Ui.width(found, 1);
					int textX = spot[0] + (box.w() - width) / 2;
					int textY = spot[1] + line * 11;
					graphics.fill(textX - 2, textY - 1 - Ui.headroom(found, 1, 1), textX + width + 1, textY + 9, Ui.alpha(-16316140, 0.8F * a));
					Ui.text(graphics, found, textX, textY, Ui.alpha(color, a), 1);
				}
			} else if (index == current) {
				MutableComponent name = Texts.title(Guide.NODES.get(index).id());
				int w = Ui.width(name, 1) + 10;
				int x1 = Math.round(x[index] - w / 2.0F);
				int y1 = Math.round(y[index] - rimRadius - 20);
				int lift = Ui.headroom(name, 1, 3);
				DialogArt.plate(graphics, x1, y1 - lift, w, 14 + lift, Ui.alpha(-536212196, a), Ui.alpha(Ui.mix(-13748648, -3896, 0.5F), a));
				Ui.text(graphics, name, x1 + 5, y1 + 3, Ui.alpha(-3896, a), 1);
			}
		}

		if (current >= 0 && inclose.contains(current)) {
			float cx = x[current], cy = y[current];
			// The brackets start 22 px further out and close in over 320 ms after the current node
			// changes.
			float away = 1.0F - Ui.easeOut((now - currentAt) / 320.0F);
			float radius = rimRadius + 5 + 1.5F * Mth.sin(t * 3.2F) + 22 * away;
			int tick = Ui.alpha(-3896, fade * (1 - 0.5F * away));
			// Corner brackets around the current node
			for (int xs = -1; xs <= 1; xs += 2)
				for (int ys = -1; ys <= 1; ys += 2) {
					float x2 = cx + xs * radius, y2 = cy + ys * radius;
					Ui.line(graphics, x2, y2, x2 - xs * 5, y2, 1.0F, tick);
					Ui.line(graphics, x2, y2, x2, y2 - ys * 5, 1.0F, tick);
				}
			if (rich) {
				// The pulse ring repeats every 1.6 s, growing 26 px while fading out.
				float cycle = ((now - currentAt) % 1600) / 1600F;
				ring(graphics, cx, cy, rimRadius + 4 + cycle * 26, 1.0F, Ui.alpha(-3896, 0.5F * (1 - cycle) * fade));
			}
		}

		if (rich && tension < 0.5F) {
			for (int index : inclose) {
				float twinkle = Mth.sin(t * 2.6F + index * 1.7F);
				if (twinkle <= 0.3F)
					continue;
				// This maps the sine range 0.3..1 to 0..1, and squaring sharpens the flash.
				float centre = (twinkle - 0.3F) / 0.7F;
				Ui.centered(
						graphics,
						"observatory/star_medium",
						x[index] + rimRadius - 3,
						y[index] - rimRadius + 3,
						9,
						Ui.alpha(-3896, centre * centre * fade * alpha[index])
				);
			}
		}

		// Off-screen matches are pinned to the edge of the view, in their direction from the centre
		float midX = target.x + target.w / 2.0F;
		float midY = target.y + target.h / 2.0F;
		int drawn = 0;
		for (int index : outside) {
			// The cap counts every marker considered, including those later skipped under the
			// search box.
			if (++drawn > 40)
				break;
			float dx = x[index] - midX;
			float dy = y[index] - midY;
			float inset = 9;
			// Scale the direction so it meets the nearer inset edge. For a 200x100 target at the
			// origin and a node at (400, 50), dx is 300 and dy is 0, so reach is 91/300 and the
			// marker lands at (191, 50). A zero component never limits reach.
			float reach = Math.min(
					dx == 0 ? Float.MAX_VALUE : ((dx > 0 ? target.right() - inset : target.x + inset) - midX) / dx,
					dy == 0 ? Float.MAX_VALUE : ((dy > 0 ? target.bottom() - inset : target.y + inset) - midY) / dy
			);
			float rx = midX + dx * reach;
			float ry = midY + dy * reach;
			// && binds tighter than ||, so either box alone suppresses the marker.
			if (searchField != null && searchField.contains(rx, ry) || searchNote != null && searchNote.contains(rx, ry))
				continue;
			boolean focus = index == current;
			float twinkle = 0.75F + 0.25F * Mth.sin(t * 4.0F);
			Ui.centered(
					graphics,
					"journal/halo_small",
					rx, ry,
					focus ? 28 : 18,
					Ui.alpha(-3896, (focus ? 0.5F : 0.3F) * fade)
			);
			Ui.centered(
					graphics,
					focus ? "observatory/star_large" : "observatory/star_medium",
					rx, ry,
					focus ? 15 : 9,
					Ui.alpha(-3896, (focus ? twinkle : 0.7F) * fade)
			);
		}
	}

	private static void ring(GuiGraphicsExtractor graphics, float cx, float cy, float radius, float px, int color) {
		if (radius < 1)
			return;
		// About one segment per 14 px of circumference, kept within 12 to 96. Radius 100 gives 45.
		// Angles start at the top and run clockwise on screen.
		int steps = Mth.clamp(Mth.ceil(radius * 6.2831855F / 14), 12, 96);
		for (int i = 0; i < steps; i++) {
			float a = 6.2831855F * i / steps;
			float b = 6.2831855F * (i + 1) / steps;
			Ui.line(
					graphics,
					cx + Mth.sin(a) * radius,
					cy - Mth.cos(a) * radius,
					cx + Mth.sin(b) * radius,
					cy - Mth.cos(b) * radius,
					px, color
			);
		}
	}

	private void drawStar(
			GuiGraphicsExtractor graphics,
			GuideNode.State state,
			float cx, float cy,
			boolean hovered,
			boolean quiet, float t, float a
	) {
		int col = linkColor(state);
		if (state == GuideNode.State.AVAILABLE) {
			float cycle = 0.55F + 0.45F * Mth.sin(t * 3.0F);
			Ui.centered(graphics, "journal/halo_small", cx, cy, 32, Ui.alpha(-10690328, (0.3F + 0.4F * cycle) * a));
		} else if (hovered || quiet)
			Ui.centered(graphics, "journal/halo_small", cx, cy, 32, Ui.alpha(col, 0.5F * a));

		if (quiet) {
			for (int i = 0; i < 4; i++) {
				float phase = t * 0.8F + i * 1.5707964F;
				Ui.arc(
						graphics,
						cx,
						cy,
						10 + 8 * selectionPop(),
						phase,
						phase + 0.6F,
						1.0F,
						Ui.alpha(col, a * (1 - 0.6F * selectionPop()))
				);
			}
		}

		switch (state) {
			case DONE -> Ui.centered(graphics, "observatory/star_medium", cx, cy, 9, Ui.alpha(-997272, a));
			case AVAILABLE ->
					Ui.centered(graphics, "observatory/star_large", cx, cy, 15, Ui.alpha(-10690328, a));
			default ->
					Ui.centered(graphics, "observatory/star_medium", cx, cy, 9, Ui.alpha(hovered ? -1774849 : -10064236, 0.85F * a));
		}
	}

	private void drawChapterNames(
			GuiGraphicsExtractor graphics,
			Box clip, PathLayout path,
			GuideNode.State[] state, float[] x, float[] y, float a
	) {
		Ui.layer(graphics);
		List<int[]> occupied = new ArrayList<>();
		for (int mark : labelled) {
			int[] spot = labelSpots.get(mark);
			Label label = labelBoxes.get(mark);
			if (spot == null || label == null)
				continue;
			// Each entry is x, y, w, h and owner. The label box is padded 2 px sideways and 1 px
			// vertically, and the node gets an 18x18 square.
			occupied.add(new int[]{spot[0] - 2, spot[1] - 1, label.w() + 4, label.h() + 2, mark});
			occupied.add(new int[]{Math.round(x[mark]) - 9, Math.round(y[mark]) - 9, 18, 18, mark});
		}
		for (Guide.Chapter chapter : Guide.Chapter.values()) {
			float meanX = 0, meanY = 0;
			int count = 0;
			for (int i = 0; i < path.size(); i++) {
				if (state[i] == GuideNode.State.HIDDEN || Guide.NODES.get(i).chapter() != chapter)
					continue;
				meanX += x[i];
				meanY += y[i];
				count++;
			}
			if (count == 0)
				continue;

			MutableComponent name = Texts.guide("chapter." + chapter.id());
			int w = Ui.width(name, 1) + 16;
			int left = Math.round(meanX / count) - w / 2;
			int base = Math.round(meanY / count) - 9;

			// Try alternating vertical offsets until the tab no longer overlaps a label
			int chosen = base;
			// This tests the current position and only then moves to the next offset, in the order
			// 0, +20, -20 and so on. If every tested position is blocked, the tab ends at base +
			// 80.
			for (int lift : new int[]{20, -20, 40, -40, 60, -60, 80})
				if (!blocked(left, chosen, w, 18, occupied, -2))
					break;
				else chosen = base + lift;
			// The tab is recorded even when culled, so later chapters still avoid it. Its owner is
			// -1 because it belongs to no node.
			occupied.add(new int[]{left, chosen, w, 18, -1});

			if (!onScreen(clip, left + w / 2.0F, chosen, w))
				continue;
			Ui.sprite(graphics, "journal/tab", left, chosen, w, 18, Ui.alpha(0xFFFFFFFF, 0.85F * a));
			Ui.text(graphics, name, left + 8, chosen + 5, Ui.alpha(-997272, a), 1);
		}
	}

	private static boolean onScreen(Box target, float x, float y, float pad) {
		return x > target.x - pad && x < target.right() + pad && y > target.y - pad && y < target.bottom() + pad;
	}

	private record Box(int x, int y, int w, int h) {
		boolean contains(double mx, double my) {
			// Half-open: the right and bottom edges fall outside.
			return mx >= x && my >= y && mx < x + w && my < y + h;
		}

		int right() {
			return x + w;
		}

		int bottom() {
			return y + h;
		}
	}

	private static @Nullable PathLayout holeLayout;
	private static float @Nullable [] holeShift;

	// Finds the least cluttered offset and size around a node, cached for the last layout
	public static float[] holeSide(PathLayout path, int index) {
		// The cache is keyed on the layout instance alone, not on the index. Any index asked for
		// on the same layout gets the first result, and the returned array is the cached one
		// itself.
		if (path == holeLayout && holeShift != null)
			return holeShift;
		float fx = path.x(index), fy = path.y(index);

		int anchor = path.index("graviscope");
		// Slot 0 points away from the graviscope node. Without it, slot 0 points straight down.
		double reach = anchor >= 0 ? Math.atan2(fy - path.y(anchor), fx - path.x(anchor)) : Math.PI / 2;

		List<float[]> blockers = new ArrayList<>();
		for (int i = 0; i < path.size(); i++) {
			float ax = path.x(i), ay = path.y(i);
			if (Math.abs(ax - fx) > 220 || Math.abs(ay - fy) > 160)
				continue;

			// Nodes are 28x28 blockers at weight 0.5. Labels weigh 3, so per unit of area a label
			// overlap costs six times a node overlap.
			if (i != index)
				blockers.add(new float[]{ax - 14, ay - 14, ax + 14, ay + 14, 0.5F});

			float width = path.entry(i).labelW(), high = path.entry(i).labelH();
			float clearance = 16;

			// Side codes place the label below (0), right (1), left (2) or above (3). Any other
			// value adds no label blocker.
			switch (path.side(i)) {
				case 0 -> blockers.add(new float[]{ax - width / 2, ay + clearance, ax + width / 2, ay + clearance + high, 3.0F});
				case 1 ->
						blockers.add(new float[]{ax + clearance + 1, ay - high / 2, ax + clearance + 1 + width, ay + high / 2, 3.0F});
				case 2 ->
						blockers.add(new float[]{ax - clearance - 1 - width, ay - high / 2, ax - clearance - 1, ay + high / 2, 3.0F});
				case 3 ->
						blockers.add(new float[]{ax - width / 2, ay - clearance - high, ax + width / 2, ay - clearance, 3.0F});
				default -> {
				}
			}
		}

		List<float[]> links = new ArrayList<>();
		for (PathLayout.Link link : path.links()) {
			float ax = path.x(link.from()), ay = path.y(link.from());
			float bx = path.x(link.to()), by = path.y(link.to());
			// Only near links count. The nearer endpoint must lie within 260 px horizontally and,
			// possibly the other endpoint, within 200 px vertically.
			if (!link.near() || Math.min(Math.abs(ax - fx), Math.abs(bx - fx)) >= 260 || Math.min(Math.abs(ay - fy), Math.abs(by - fy)) >= 200)
				continue;
			links.add(new float[]{ax, ay, bx, by, Mth.length(bx - ax, by - ay)});
		}

		float bestCost = Float.MAX_VALUE;
		float[] best = {(float) Math.cos(reach) * 44, (float) Math.sin(reach) * 44, 96};
		for (int radius : new int[]{96, 80, 64, 56, 48}) {
			// The box is about 92x52 at radius 96 and shrinks in proportion.
			float halfW = 0.47916666F * radius;
			float halfH = 0.27083334F * radius;
			// There are 36 slots, 10 degrees apart, starting at reach. Spin is the angular
			// distance back to reach in degrees, so slot 30 gives 60.
			for (int slot = 0; slot < 36; slot++) {
				double angle = reach + Math.toRadians(slot * 10.0);
				float spin = Math.min(slot, 36 - slot) * 10.0F;
				for (int depth = 0; depth < 3; depth++) {
					// Depths place the centre at 0.46, 0.58 or 0.70 of the radius. At radius 96
					// that is about 44, 56 and 67 px.
					float reachOut = radius * (0.46F + 0.12F * depth);
					float offX = (float) Math.cos(angle) * reachOut;
					float offY = (float) Math.sin(angle) * reachOut;
					float left = fx + offX - halfW, top = fy + offY - halfH;
					float right = fx + offX + halfW, bottom = fy + offY + halfH;

					// Shrinking costs 12 per unit of radius below 96 (radius 48 adds 576). Turning
					// costs 0.5 per degree from reach, and each depth step costs 15.
					float cost = (96 - radius) * 12.0F + spin * 0.5F + depth * 15.0F;
					for (float[] blocker : blockers) {
						float overlapX = Math.min(right, blocker[2]) - Math.max(left, blocker[0]);
						float overlapY = Math.min(bottom, blocker[3]) - Math.max(top, blocker[1]);
						if (overlapX > 0 && overlapY > 0)
							cost += overlapX * overlapY * blocker[4];
					}

					// Sample each nearby link and charge for the share of it inside the box
					for (float[] link : links) {
						int inside = 0;
						for (int step = 0; step <= 24; step++) {
							float ex = Mth.lerp(step / 24.0F, link[0], link[2]);
							float ey = Mth.lerp(step / 24.0F, link[1], link[3]);
							if (ex > left && ex < right && ey > top && ey < bottom)
								inside++;
						}
						// A link is charged by the share of its 25 samples inside the box, times
						// its length, times 4. For example, 10 of 25 samples on a 100 px link adds
						// 160.
						cost += inside / 25.0F * link[4] * 4;
					}

					// Strict less-than keeps the first candidate on a tie. That favours larger
					// radius, then lower slot, then shallower depth.
					if (cost < bestCost) {
						bestCost = cost;
						best = new float[]{offX, offY, radius};
					}
				}
			}
		}
		holeLayout = path;
		holeShift = best;
		return best;
	}

	private static boolean crosses(Box target, float ax, float ay, float bx, float by) {
		// This only tests bounding boxes with inclusive edges, so a diagonal passing beside a
		// corner still counts.
		return Math.max(ax, bx) >= target.x && Math.min(ax, bx) <= target.right()
				&& Math.max(ay, by) >= target.y && Math.min(ay, by) <= target.bottom();
	}

	private void drawLink(
			GuiGraphicsExtractor graphics,
			float ax, float ay,
			float bx, float by,
			GuideNode.State state, float offset, float a, float inset
	) {
		float length = Mth.length(bx - ax, by - ay);
		float start = inset + 1;
		// Links no longer than both insets draw nothing, which also keeps length from being zero
		// in the division.
		if (length <= start * 2)
			return;
		float ux = (bx - ax) / length, uy = (by - ay) / length;
		float x0 = ax + ux * start, y0 = ay + uy * start;
		float x1 = bx - ux * start, y1 = by - uy * start;
		switch (state) {
			case DONE -> {
				Ui.line(graphics, x0, y0, x1, y1, 3.0F, Ui.alpha(-997272, 0.22F * a));
				Ui.line(graphics, x0, y0, x1, y1, 1.0F, Ui.alpha(-997272, a));
			}
			case AVAILABLE -> {
				Ui.line(graphics, x0, y0, x1, y1, 1.0F, Ui.alpha(-10690328, 0.3F * a));
				Ui.dashes(graphics, x0, y0, x1, y1, 1.0F, Ui.alpha(-10690328, a), 5, 4, offset * 16);
			}
			default ->
					Ui.dashes(graphics, x0, y0, x1, y1, 1.0F, Ui.alpha(-10064236, 0.75F * a), 2, 4, 0);
		}
	}

	private static int linkColor(GuideNode.State state) {
		return switch (state) {
			case DONE -> -997272;
			case AVAILABLE -> -10690328;
			default -> -10064236;
		};
	}

	private void drawRemote(
			GuiGraphicsExtractor graphics,
			float ax, float ay, float bx, float by,
			GuideNode.State state, float offset, float a, float inset
	) {
		float length = Mth.length(bx - ax, by - ay);
		float start = inset + 1;
		if (length <= start * 2)
			return;
		float ux = (bx - ax) / length, uy = (by - ay) / length;
		Ui.dashes(
				graphics,
				ax + ux * start, ay + uy * start,
				bx - ux * start, by - uy * start,
				1.0F, Ui.alpha(linkColor(state), 0.9F * a), 4, 4, offset * 16
		);
	}

	private void drawStub(
			GuiGraphicsExtractor graphics,
			float ax, float ay, float bx, float by,
			GuideNode.State state, float a, float inset
	) {
		float length = Mth.length(bx - ax, by - ay);
		// Stubs appear only on links at least 52 px long. They are a 10 px dash leaving b towards
		// a.
		if (length < 52.0F)
			return;
		float ux = (ax - bx) / length, uy = (ay - by) / length;
		float from = inset + 2;
		Ui.dashes(
				graphics,
				bx + ux * from, by + uy * from,
				bx + ux * (from + 10), by + uy * (from + 10),
				1.0F, Ui.alpha(linkColor(state), 0.6F * a), 2, 2, 0
		);
	}
}

package me.welbevik.unbound.client.gui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.client.ClientProgress;
import me.welbevik.unbound.progress.Guide;
import me.welbevik.unbound.progress.GuideNode;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

public class JournalScreen extends Screen {

	private record Box(int x, int y, int w, int h) {
		boolean contains(double mouseX, double mouseY) {
			return mouseX >= x && mouseY >= y && mouseX < x + w && mouseY < y + h;
		}

		int right() {
			return x + w;
		}

		int bottom() {
			return y + h;
		}
	}

	private static boolean panned;
	private static @Nullable PathLayout layout;
	private static @Nullable String layoutLanguage;
	private static final Set<String> BARE_REPORTED = new HashSet<>();
	private float zoom = ZOOMS[lastZoom];
	private boolean pressed;
	private int hovered = -1;
	//nodes whose name made it onto the map this frame
	private final Set<Integer> labelled = new HashSet<>();
	//map buttons, kept clear of labels
	private @Nullable Box mapButton;
	private @Nullable Box searchField;
	private @Nullable Box searchNote;
	//where each node's name is actually drawn, rebuilt every frame
	private final Map<Integer, int[]> labelSpots = new HashMap<>();
	//each drawn name's box (with its lines), kept with the spots above
	private final Map<Integer, Label> labelBoxes = new HashMap<>();

	//a dashed link between two medals, stopping short of each
	private void drawTrail(GuiGraphicsExtractor g, float ax, float ay, float bx, float by, float alpha, float r) {
		float dx = bx - ax;
		float dy = by - ay;
		float len = Mth.length(dx, dy);
		float gap = r + 3;
		// Medals this close would leave nothing between the gaps, or reverse the dash. This also
		// avoids dividing by a zero length.
		if (len <= gap * 2) {
			return;
		}
		float ux = dx / len;
		float uy = dy / len;
		ax += ux * gap;
		ay += uy * gap;
		bx -= ux * gap;
		by -= uy * gap;
		Ui.dashes(g, ax, ay, bx, by, 1.0F, Ui.alpha(0xFF666E94, 0.4F * alpha), 1.0F, 6.0F, 0.0F);
	}

	private void drawMedal(GuiGraphicsExtractor g, GuideNode node, GuideNode.State s, float px, float py, boolean hover, boolean current, float time, float fade) {
		if (s == GuideNode.State.AVAILABLE) {
			// 0.55 + 0.45·sin spans 0.1..1, so the halo pulses between 0.39 and 0.75 of fade.
			Ui.centered(g, "journal/halo_small", px, py, 48, Ui.alpha(0xFF5CE0E8, (0.35F + 0.4F * (0.55F + 0.45F * Mth.sin(time * 3.0F))) * fade));
		} else if (hover || current) {
			Ui.centered(g, "journal/halo_small", px, py, 48, Ui.alpha(s == GuideNode.State.DONE ? 0xFFF0C868 : 0xFF666E94, 0.55F * fade));
		}
		if (current) {
			int ring = Ui.alpha(linkColor(s), fade);
			for (int k = 0; k < 4; k++) {
				// Four arcs 90° apart, each 0.6 rad long, turning at 0.8 rad per unit of time.
				float at = time * 0.8F + k * (Mth.PI / 2);
				Ui.arc(g, px, py, 17.0F + 8.0F * selectionPop(), at, at + 0.6F, 1.0F, Ui.alpha(ring, 1.0F - 0.6F * selectionPop()));
			}
		}

		String tile = switch (s) {
			case DONE -> "medal_done";
			case AVAILABLE -> "medal_available";
			default -> "medal_locked";
		};
		Ui.centered(g, "journal/" + tile, px, py, 26, Ui.alpha(hover ? 0xFFFFFFFF : 0xFFE4E4EE, fade));
		if (s == GuideNode.State.LOCKED) {
			Ui.centered(g, "journal/icon_small/unknown", px, py, 16, Ui.alpha(0xFFFFFFFF, fade));
			Ui.centered(g, "journal/lock_small", px + 9, py + 9, 10, Ui.alpha(0xFFFFFFFF, fade));
		} else if (node.icon().isEmpty() && node.item() != null) {
			// Items pop in once fade passes half instead of fading with the rest.
			if (fade > 0.5F) {
				Ui.item(g, new ItemStack(node.item().get()), Math.round(px) - 8, Math.round(py) - 8, 16);
			}
		} else {
			Ui.centered(g, "journal/icon_small/" + node.icon(), px, py, 16, Ui.alpha(s == GuideNode.State.DONE ? 0xFFFFFFFF : 0xFFC8D4F0, fade));
		}
	}

	private void drawLabels(GuiGraphicsExtractor g, Box canvas, PathLayout diagram, GuideNode.State[] states, float[] sx, float[] sy, float[] alpha, int focus, boolean overview, float dizzy) {
		labelled.clear();
		int n = diagram.size();
		// Half-size of each medal's keep-out square.
		int off = Math.round(dizzy) + 1;
		//the frame: every node that is not hidden, plus room around them
		int[] frame = frame(canvas, states, sx, sy);
		//everything a name must not overlap: the medals, the buttons,
		//and the names themselves once placed
		List<int[]> nogo = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			if (alpha[i] > 0.0F) {
				// nogo entries are {x, y, w, h, tag}. The tag is the medal's index for medals, -2
				// for buttons and -1 for placed names.
				nogo.add(new int[] { Math.round(sx[i]) - off, Math.round(sy[i]) - off, off * 2, off * 2, i });
			}
		}
		for (Box bx : new Box[] { mapButton, searchField, searchNote }) {
			if (bx != null) {
				nogo.add(new int[] { bx.x - 3, bx.y - 3, bx.w + 6, bx.h + 6, -2 });
			}
		}
		labelSpots.clear();
		labelBoxes.clear();
		//the links a name should not be drawn across
		List<float[]> wires = new ArrayList<>();
		for (PathLayout.Link link : diagram.links()) {
			if (link.near() && alpha[link.from()] > 0.0F && alpha[link.to()] > 0.0F) {
				wires.add(new float[] { sx[link.from()], sy[link.from()], sx[link.to()], sy[link.to()] });
			}
		}
		//the focused node goes first, then each state group with the most
		//cramped nodes (fewest free spots) placed first
		Map<Integer, Label> boxes = new HashMap<>();
		List<Integer> order = new ArrayList<>();
		// The focus only leads when visible and not locked.
		if (focus >= 0 && alpha[focus] > 0.0F && states[focus] != GuideNode.State.LOCKED) {
			order.add(focus);
		}
		// In the overview only AVAILABLE names are placed. LOCKED nodes never get a name.
		for (GuideNode.State state : overview ? new GuideNode.State[] { GuideNode.State.AVAILABLE } : new GuideNode.State[] { GuideNode.State.AVAILABLE, GuideNode.State.DONE }) {
			List<Integer> group = new ArrayList<>();
			for (int i = 0; i < n; i++) {
				if (i != focus && states[i] == state && alpha[i] > 0.0F) {
					group.add(i);
					boxes.put(i, label(i, sx, sy, off));
				}
			}
			Map<Integer, Integer> room = new HashMap<>();
			for (int i : group) {
				int fit = 0;
				Label nm = boxes.get(i);
				for (int[] c : nm.spots()) {
					// Counts the spots a name could take before any name is placed, ignoring
					// wires.
					if (!blocked(c[0] - 2, c[1] - 1, nm.w() + 4, nm.h() + 2, nogo, i) && !outside(c[0], c[1], nm.w(), nm.h(), frame) && !(c[2] == 1 && foreign(c[0], c[1], nm.w(), nm.h(), i, sx, sy, alpha))) {
						fit++;
					}
				}
				room.put(i, fit);
			}
			// Ascending, so names with the fewest free spots choose first. The count ignores wires
			// and reserved spots.
			group.sort(Comparator.comparingInt(i -> room.get(i)));
			order.addAll(group);
		}
		Map<Integer, int[]> placed = new LinkedHashMap<>();
		Map<Integer, int[]> occupied = new HashMap<>();
		for (int i : order) {
			// The focus node was left out of the groups, so its label is built here.
			Label nm = boxes.computeIfAbsent(i, k -> label(k, sx, sy, off));
			int[] spot = spot(nm, i, nogo, frame, wires, sx, sy, alpha);
			if (spot != null) {
				place(i, spot, nm, nogo, placed, occupied);
			}
		}
		//a name with no free spot may push up to two placed names elsewhere
		for (int i : order) {
			if (!placed.containsKey(i)) {
				giveWay(i, boxes, nogo, placed, occupied, frame, wires, sx, sy, alpha);
			}
		}
		//log the names that found no room on the full-size map
		if (!overview && off == 14 && zoom >= 1.0F && placed.size() < order.size()) {
			StringBuilder lost = new StringBuilder();
			for (int i : order) {
				if (!placed.containsKey(i)) {
					lost.append(lost.isEmpty() ? "" : ",").append(Guide.NODES.get(i).id());
				}
			}
			//once per name-set per language, so panning can't flood the log
			if (BARE_REPORTED.add(layoutLanguage + ":" + lost)) {
				ModCommon.LOGGER.warn("Journal labels ({}): no room for {}", layoutLanguage, lost);
			}
		}
		for (Map.Entry<Integer, int[]> drawn : placed.entrySet()) {
			int i = drawn.getKey();
			int[] spot = drawn.getValue();
			Label nm = boxes.get(i);
			List<String> lines = nm.lines();
			int nw = nm.w();
			int nh = nm.h();
			// Recorded before the canvas check, so a placed name lying off canvas still counts as
			// labelled and suppresses its tooltip.
			labelled.add(i);
			labelSpots.put(i, spot);
			labelBoxes.put(i, nm);
			if (spot[0] > canvas.right() || spot[0] + nw < canvas.x() || spot[1] > canvas.bottom() || spot[1] + nh < canvas.y()) {
				continue;
			}
			int color = Ui.alpha(states[i] == GuideNode.State.DONE ? 0xFFF0C868 : 0xFFE4EAFF, alpha[i]);
			boolean veiled = cut(spot[0], spot[1], nw, nh, wires);
			//each line centred in the label box
			for (int k = 0; k < lines.size(); k++) {
				String line = lines.get(k);
				int lw = Ui.width(Component.literal(line), 1);
				int lx = spot[0] + (nw - lw) / 2;
				int ly = spot[1] + k * 11;
				// A label crossing a link gets a dark backing.
				if (veiled) {
					//a label crossing a link gets a dark backing
					int asc = Ui.headroom(Component.literal(line), 1, 1);
					g.fill(lx - 2, ly - 1 - asc, lx + lw + 1, ly + 9, Ui.alpha(0xFF070914, 0.85F * alpha[i]));
				}
				Ui.text(g, Component.literal(line), lx, ly, color, 1);
			}
		}
	}

	private static int[] spot(Label nm, int i, List<int[]> taken, int[] frame, List<float[]> wires, float[] sx, float[] sy, float[] alpha) {
		if (nm.reserved() >= 0) {
			int[] at = nm.spots()[nm.reserved()];
			// A reserved spot skips the foreign and wire checks and wins whenever it is in the
			// frame and free.
			if (!outside(at[0], at[1], nm.w(), nm.h(), frame) && !taken(at[0] - 2, at[1] - 1, nm.w() + 4, nm.h() + 2, taken, i)) {
				return at;
			}
		}
		// The first free spot that crosses no wire wins. Failing that, the first free one that
		// crosses a wire is used. With no free spot the result is null.
		int[] veiled = null;
		for (int[] c : nm.spots()) {
			if (blocked(c[0] - 2, c[1] - 1, nm.w() + 4, nm.h() + 2, taken, i) || outside(c[0], c[1], nm.w(), nm.h(), frame) || c[2] == 1 && foreign(c[0], c[1], nm.w(), nm.h(), i, sx, sy, alpha)) {
				continue;
			}
			if (!cut(c[0], c[1], nm.w(), nm.h(), wires)) {
				return c;
			}
			if (veiled == null) {
				veiled = c;
			}
		}
		return veiled;
	}

	private static int[] place(int i, int[] spot, Label nm, List<int[]> nogo, Map<Integer, int[]> at, Map<Integer, int[]> owners) {
		int[] own = { spot[0] - 4, spot[1] - 4, nm.w() + 8, nm.h() + 8, -1 };
		nogo.add(own);
		at.put(i, spot);
		owners.put(i, own);
		return own;
	}

	private static void giveWay(int i, Map<Integer, Label> boxes, List<int[]> nogo, Map<Integer, int[]> placed, Map<Integer, int[]> owned, int[] frame, List<float[]> wires, float[] sx, float[] sy, float[] alpha) {
		Label nm = boxes.get(i);
		for (int[] spot : nm.spots()) {
			if (outside(spot[0], spot[1], nm.w(), nm.h(), frame) || spot[2] == 1 && foreign(spot[0], spot[1], nm.w(), nm.h(), i, sx, sy, alpha)) {
				continue;
			}
			List<Integer> neighbours = new ArrayList<>();
			boolean impossible = false;
			for (int[] taken : nogo) {
				// The node's own medal entry never counts against its own name.
				if (taken[4] == i) {
					continue;
				}
				if (spot[0] - 2 < taken[0] + taken[2] && taken[0] < spot[0] + nm.w() + 2 && spot[1] - 1 < taken[1] + taken[3] && taken[1] < spot[1] + nm.h() + 1) {
					int who = -1;
					for (Map.Entry<Integer, int[]> e : owned.entrySet()) {
						// Identity match: owned holds the very arrays that were added to nogo. Any
						// overlapping entry no placed name owns (a medal or a button) makes this
						// spot impossible.
						if (e.getValue() == taken) {
							who = e.getKey();
						}
					}
					if (who < 0) {
						impossible = true;
						break;
					}
					neighbours.add(who);
				}
			}
			if (impossible || neighbours.isEmpty() || neighbours.size() > 2) {
				continue;
			}
			List<int[]> moved = new ArrayList<>();
			for (int who : neighbours) {
				moved.add(owned.get(who));
				// List.remove on an int[] matches by identity, since arrays don't override equals,
				// so only this owner's box is removed.
				nogo.remove(owned.get(who));
			}
			int[] take = { spot[0] - 4, spot[1] - 4, nm.w() + 8, nm.h() + 8, -1 };
			nogo.add(take);
			List<int[]> newSpots = new ArrayList<>();
			List<int[]> newBoxes = new ArrayList<>();
			for (int who : neighbours) {
				Label nb = boxes.get(who);
				int[] to = spot(nb, who, nogo, frame, wires, sx, sy, alpha);
				// One neighbour without a new spot abandons this candidate. The undo below
				// restores nogo, and placed/owned were never touched.
				if (to == null) {
					break;
				}
				int[] b = { to[0] - 4, to[1] - 4, nb.w() + 8, nb.h() + 8, -1 };
				nogo.add(b);
				newSpots.add(to);
				newBoxes.add(b);
			}
			// Commit only when every pushed name found a new spot.
			if (newSpots.size() == neighbours.size()) {
				placed.put(i, spot);
				owned.put(i, take);
				for (int j = 0; j < neighbours.size(); j++) {
					placed.put(neighbours.get(j), newSpots.get(j));
					owned.put(neighbours.get(j), newBoxes.get(j));
				}
				return;
			}
			nogo.remove(take);
			for (int[] b : newBoxes) {
				nogo.remove(b);
			}
			// The restored boxes go at the end of nogo; the overlap checks don't depend on list
			// order.
			nogo.addAll(moved);
		}
	}

	private record Label(List<String> lines, int w, int h, int[][] spots, int reserved) {
	}

	private static Label label(int i, float[] sx, float[] sy, int off) {
		List<String> lines = split(Texts.title(Guide.NODES.get(i).id()).getString(), 84);
		int nw = 0;
		for (String line : lines) {
			nw = Math.max(nw, Ui.width(Component.literal(line), 1));
		}
		// Lines sit 11 apart, and the last one drops the 2 spare pixels. Two lines give 20.
		int nh = lines.size() * 11 - 2;
		//candidate spots around the medal; the third value marks spots that
		//are only used when no other medal is closer
		int px = Math.round(sx[i]);
		int py = Math.round(sy[i]);
		int gap = off + 2;
		//distance of the diagonal spots
		int rim = Math.round(off * 0.75F) + 1;
		// For example, an 80-wide name leans 20 to either side.
		int tuck = nw / 4;
		int[][] spots = new int[][] {
				//below, right and left of the medal
				{ px - nw / 2, py + gap, 0 }, { px + gap + 1, py - nh / 2, 0 }, { px - gap - 1 - nw, py - nh / 2, 0 },
				//above, then the sides shifted up and down
				{ px - nw / 2, py - gap - nh, 0 }, { px + gap + 1, py + 2 - nh, 0 }, { px + gap + 1, py - 2, 0 }, { px - gap - 1 - nw, py + 2 - nh, 0 }, { px - gap - 1 - nw, py - 2, 0 }, { px + gap + 1, py + 3, 0 }, { px - gap - 1 - nw, py + 3, 0 }, { px + gap + 1, py - 3 - nh, 0 }, { px - gap - 1 - nw, py - 3 - nh, 0 },
				//below and above, leaning to one side
				{ px - nw / 2 + 6, py + gap, 1 }, { px - nw / 2 - 6, py + gap, 1 }, { px - nw / 2 + 6, py - gap - nh, 1 }, { px - nw / 2 - 6, py - gap - nh, 1 }, { px - nw / 2 + tuck, py + gap, 1 }, { px - nw / 2 - tuck, py + gap, 1 }, { px - nw / 2 + tuck, py - gap - nh, 1 }, { px - nw / 2 - tuck, py - gap - nh, 1 },
				//the diagonals
				{ px + rim, py + rim, 1 }, { px - rim - nw, py + rim, 1 }, { px + rim, py - rim - nh, 1 }, { px - rim - nw, py - rim - nh, 1 } };
		// -1 means there is no reserved spot.
		int reserved = off == 14 ? layout().side(i) : -1;
		return new Label(lines, nw, nh, spots, reserved);
	}

	private static int[] frame(Box canvas, GuideNode.State[] states, float[] sx, float[] sy) {
		float x0 = Float.MAX_VALUE;
		float x1 = -Float.MAX_VALUE;
		float y0 = Float.MAX_VALUE;
		float y1 = -Float.MAX_VALUE;
		for (int i = 0; i < states.length; i++) {
			if (states[i] == GuideNode.State.HIDDEN) {
				continue;
			}
			x0 = Math.min(x0, sx[i]);
			x1 = Math.max(x1, sx[i]);
			y0 = Math.min(y0, sy[i]);
			y1 = Math.max(y1, sy[i]);
		}
		// No node is visible, so the canvas itself is the frame. Frames are {left, top, right,
		// bottom}, not x/y/w/h.
		if (x0 > x1) {
			return new int[] { canvas.x, canvas.y, canvas.right(), canvas.bottom() };
		}
		//the centre of the visible nodes
		float cx = (x0 + x1) / 2.0F;
		float cy = (y0 + y1) / 2.0F;
		// The frame is at least the canvas size, centred on the visible nodes, and reaches at
		// least edgeX/56 past the outermost ones.
		return new int[] { Math.round(Math.min(x0 - edgeX(), cx - canvas.w / 2.0F)), Math.round(Math.min(y0 - 56.0F, cy - canvas.h / 2.0F)), Math.round(Math.max(x1 + edgeX(), cx + canvas.w / 2.0F)), Math.round(Math.max(y1 + 56.0F, cy + canvas.h / 2.0F)) };
	}

	private static boolean outside(int x, int y, int w, int h, int[] frame) {
		// A name must stay 4 px inside the frame on every side.
		return x < frame[0] + 4 || y < frame[1] + 4 || x + w > frame[2] - 4 || y + h > frame[3] - 4;
	}

	//true when another visible medal is nearer to the label's centre than
	//1.15 times the distance to its own medal
	private static boolean foreign(int x, int y, int w, int h, int i, float[] sx, float[] sy, float[] alpha) {
		float mx = x + w / 2.0F;
		float my = y + h / 2.0F;
		// 1.3225 is 1.15 squared; both sides are squared lengths, so comparing them matches the
		// 1.15 distance rule without a square root.
		float r2 = Mth.lengthSquared(mx - sx[i], my - sy[i]) * 1.3225F;
		for (int j = 0; j < sx.length; j++) {
			if (j != i && alpha[j] > 0.0F && Mth.lengthSquared(mx - sx[j], my - sy[j]) < r2) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Unlike blocked, this ignores buttons (tag -2). A reserved spot only has to avoid medals and
	 * names.
	 */
	private static boolean taken(int x, int y, int w, int h, List<int[]> taken, int i) {
		for (int[] o : taken) {
			if (o[4] != i && o[4] != -2 && x < o[0] + o[2] && o[0] < x + w && y < o[1] + o[3] && o[1] < y + h) {
				return true;
			}
		}
		return false;
	}

	private static boolean blocked(int x, int y, int w, int h, List<int[]> taken, int i) {
		for (int[] o : taken) {
			if (o[4] != i && x < o[0] + o[2] && o[0] < x + w && y < o[1] + o[3] && o[1] < y + h) {
				return true;
			}
		}
		return false;
	}

	private static boolean cut(int x, int y, int w, int h, List<float[]> wires) {
		for (float[] s : wires) {
			if (segmentHits(s[0], s[1], s[2], s[3], x, y, x + w, y + h)) {
				return true;
			}
		}
		return false;
	}

	//does the segment touch the box: slabs, so a path that just grazes a corner counts
	private static boolean segmentHits(float ax, float ay, float bx, float by, float l, float t, float r, float b) {
		float dx = bx - ax;
		float dy = by - ay;
		float enter = 0.0F;
		float leave = 1.0F;
		float[] p = { -dx, dx, -dy, dy };
		float[] q = { ax - l, r - ax, ay - t, b - ay };
		for (int i = 0; i < 4; i++) {
			if (p[i] == 0.0F) {
				if (q[i] < 0.0F) {
					return false;
				}
			} else {
				float v = q[i] / p[i];
				if (p[i] < 0.0F) {
					enter = Math.max(enter, v);
				} else {
					leave = Math.min(leave, v);
				}
				if (enter > leave) {
					return false;
				}
			}
		}
		return true;
	}

	//a name too wide for one line is split at the space nearest its middle
	private static List<String> split(String name, int width) {
		// A name without a space stays on one line even when too wide. Only one split is made, so
		// either half may still exceed the width.
		if (Ui.width(Component.literal(name), 1) <= width || !name.contains(" ")) {
			return List.of(name);
		}
		int seam = -1;
		for (int c = name.indexOf(' '); c >= 0; c = name.indexOf(' ', c + 1)) {
			// The space nearest the middle by character index wins; ties keep the earlier one.
			// Take "Iron Golem Heart" (length 16, middle 8): spaces at 4 and 10 are 4 and 2 away,
			// giving "Iron Golem" / "Heart".
			if (seam < 0 || Math.abs(c - name.length() / 2) < Math.abs(seam - name.length() / 2)) {
				seam = c;
			}
		}
		return List.of(name.substring(0, seam), name.substring(seam + 1));
	}

	private void drawNodeTooltip(GuiGraphicsExtractor g, Ui.View v, Box canvas, int edge) {
		//while a name is on the map it is the tooltip; none is shown during a drag
		if (hovered >= 0 && !pressed && canvas.contains(v.mouseX(), v.mouseY())) {
			GuideNode node = Guide.NODES.get(hovered);
			GuideNode.State s = node.state(ClientProgress.get());
			// Locked nodes always get a tooltip with the unknown title.
			if (s != GuideNode.State.LOCKED && labelled.contains(hovered)) {
				return;
			}
			Ui.tooltip(g, v, s == GuideNode.State.LOCKED ? Texts.unknown() : Texts.title(node.id()), s == GuideNode.State.DONE ? 0xFFF0C868 : s == GuideNode.State.AVAILABLE ? 0xFF5CE0E8 : 0xFF666E94, List.of(Texts.guide("state." + s.name().toLowerCase(Locale.ROOT))), 200, edge);
		}
	}

	private void drawHint(GuiGraphicsExtractor g, Box canvas, float open) {
		//fades in shortly after opening and out again later, until the map is panned
		float reveal = (open - 0.6F) / 0.5F;
		// Full strength until open reaches 7, then fading to nothing at 9. Before 0.6, reveal is
		// negative.
		float alpha = Mth.clamp((9 - open) / 2.0F, 0.0F, 1.0F) * Ui.easeOut(reveal);
		if (panned || alpha <= 0.02F) {
			return;
		}
		MutableComponent hint = Texts.guide("map.hint");
		int w = Ui.width(hint, 1) + 16;
		int x = canvas.x + 10;
		int y = canvas.bottom() - 28;
		Ui.sprite(g, "journal/tab", x, y, w, 18, Ui.alpha(0xFFFFFFFF, alpha));
		Ui.text(g, hint, x + 8, y + 5, Ui.alpha(0xFF8C96C0, alpha), 1);
	}

}

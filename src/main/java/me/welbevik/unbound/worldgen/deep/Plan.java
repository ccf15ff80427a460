/*
 * Holds the result of planning a structure: for each floor, the rooms placed on a cell grid and
 * the doors and windows on cell edges, plus query helpers. Floor.at finds the room covering a
 * cell, Floor.door finds a door from either of its two cells, and ascii combines both to draw the
 * floor as text. Result groups all floors together with the entry cell coordinates.
 */
package me.welbevik.unbound.worldgen.deep;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class Plan {

	private Plan() {
	}

	public record Room(
			int floor, int index, Layout.Kind kind,
			int x, int z, int w, int d,
			int rotation, boolean mirror, String template, boolean arrival
	) {
		/**
		 * Covers a half-open rectangle. A room with x=2 and w=2 covers cells 2 and 3 but not cell
		 * 4.
		 */
		public boolean covers(int cellX, int cellZ) {
			return cellX >= x && cellX < x + w && cellZ >= z && cellZ < z + d;
		}

		/**
		 * Arrival rooms are drawn as "^^" instead of using their kind's label.
		 */
		public String label() {
			return arrival ? "^^" : kind.label();
		}
	}

	/**
	 * Each door is stored once, on one side of one cell. door() also matches it when looked up
	 * from the neighbouring cell.
	 */
	public record Door(int floor, int x, int z, Layout.Side side, Type type, String template, int from, int to) {
	}

	public enum Type {
		OPEN, LOCK, GUARD
	}

	public record Floor(
			int index, String id, int width, int depth,
			List<Room> rooms, List<Door> doors,
			int entry, int stairs, int guard, int gate, int arena, int vault, int landmark, int loops, int attempts,
			List<Door> windows
	) {
		/**
		 * Scans the rooms in order and returns the first match, or -1 when no room covers the
		 * cell. ascii uses the returned value as a position in rooms, so each room's index must
		 * equal its position in the list.
		 */
		public int at(int x, int z) {
			for (Room r : rooms) {
				if (r.covers(x, z)) {
					return r.index();
				}
			}
			return -1;
		}

		/**
		 * count and kinds both leave out the arrival room.
		 */
		public int count() {
			return (int) rooms.stream().filter(r -> !r.arrival()).count();
		}

		public int kinds() {
			return (int) rooms.stream().filter(r -> !r.arrival()).map(r -> r.kind().id()).distinct().count();
		}

		/**
		 * Each grid row produces a wall line and a content line, and one closing wall line is
		 * added at the end. A depth of 2 therefore gives 5 lines. Each cell takes 4 characters, so
		 * a width of 3 gives 13 characters per line.
		 */
		public List<String> ascii() {
			List<String> out = new ArrayList<>();
			for (int z = 0; z <= depth; z++) {
				StringBuilder wall = new StringBuilder();
				StringBuilder mid = new StringBuilder();
				for (int x = 0; x <= width; x++) {
					// Cells outside the grid count as -1, so the last column and row still draw
					// the outer border.
					int here = x < width && z < depth ? at(x, z) : -1;
					int north = x < width && z > 0 ? at(x, z - 1) : -1;
					int west = x > 0 && z < depth ? at(x - 1, z) : -1;

					wall.append('+');
					if (x < width) {
						Door n = door(x, z, Layout.Side.NORTH);
						if (n != null) {
							wall.append(n.type() == Type.LOCK ? "-L-" : n.type() == Type.GUARD ? "-G-" : "- -");
						}
						else if (here < 0 || here != north) {
							// A wall is drawn wherever the room changes between two cells. It is
							// left blank only when both cells are empty.
							wall.append(here < 0 && north < 0 ? "   " : "---");
						}
						else {
							wall.append("   ");
						}
					}

					if (z < depth) {
						Door w = door(x, z, Layout.Side.WEST);
						if (w != null) {
							char seal = w.type() == Type.LOCK ? 'L' : w.type() == Type.GUARD ? 'G' : ' ';
							mid.append(seal);
						}
						else if ((here < 0 || here != west) && (here >= 0 || west >= 0)) {
							mid.append('|');
						}
						else {
							mid.append(' ');
						}
						if (x < width) {
							if (here < 0) {
								mid.append("###");
							}
							else {
								Room r = rooms.get(here);
								// The label appears only in a room's top-left cell, cut to 3
								// characters and padded to 3.
								String letter = r.x() == x && r.z() == z ? r.label() : "";
								mid.append(String.format("%-3s", letter.length() > 3 ? letter.substring(0, 3) : letter));
							}
						}
					}
				}
				out.add(wall.toString());
				if (z < depth) {
					out.add(mid.toString());
				}
			}
			return out;
		}

		/**
		 * Matches the door's own side or the opposite side from the neighbouring cell. For
		 * example, a door at (2,1) EAST is also found as (3,1) WEST. Returns null when no door
		 * matches.
		 */
		public Door door(int x, int z, Layout.Side side) {
			for (Door d : doors) {
				if (d.x() == x && d.z() == z && d.side() == side) {
					return d;
				}
				if (d.x() + d.side().dx == x && d.z() + d.side().dz == z && d.side().opposite() == side) {
					return d;
				}
			}
			return null;
		}

		/**
		 * Counts rooms by kind id, leaving out the arrival room. The TreeMap keeps the keys
		 * sorted.
		 */
		public Map<String, Integer> census() {
			Map<String, Integer> out = new TreeMap<>();
			for (Room r : rooms) {
				if (!r.arrival()) {
					out.merge(r.kind().id(), 1, Integer::sum);
				}
			}
			return out;
		}
	}

	public record Result(int entryX, int entryZ, List<Floor> floors) {
	}
}

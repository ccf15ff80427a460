/*
 * Holds the data-driven settings for a layered structure of cell-based floors, decoded from data
 * with DFU codecs. Layout.CODEC builds a Layout out of the nested records: an Entrance, a list of
 * Floors, and an optional Tower. Each Floor has its room Kinds and a Doors record, and each Kind
 * has its own Slots and Role. Each nested codec checks numeric ranges and fills in defaults for
 * missing optional keys, so an out-of-range value makes decoding fail with an error instead of
 * producing a Layout. The small helper methods derive values from the decoded fields and change no
 * state.
 */
package me.welbevik.unbound.worldgen.deep;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * Immutable once decoded. The boolean helpers below all depend on whether tower is present and,
 * for docked, on how many entries anchor has.
 */
public record Layout(int cell, int width, int depth, int spacing, int cover, int roomHeight, int bottom,
        Entrance entrance, List<Floor> floors, boolean submerged, Optional<Tower> tower, int shelf, String plug,
        List<Integer> anchor) {

	/**
	 * Width of a doorway in blocks. doorOffset uses it to centre the doorway within a cell.
	 */
	public static final int DOOR = 3;

	/**
	 * Default that the codec stores in shelf when the key is missing. A decoded shelf equal to
	 * this value therefore looks the same as one that was left out.
	 */
	public static final int NO_SHELF = -4096;
	/**
	 * The keys cell, width, depth, spacing, entrance and floors are required; every other key
	 * falls back to the default shown. The fields in group must stay in record-component order,
	 * because Layout::new takes its arguments by position. Neither shelf nor anchor is
	 * range-checked, anchor may have any length, and floors may be an empty list.
	 */
	public static final Codec<Layout> CODEC = RecordCodecBuilder.create(i -> i
			.group(
					Codec.intRange(7, 64).fieldOf("cell").forGetter(Layout::cell),
					Codec.intRange(2, 12).fieldOf("width").forGetter(Layout::width),
					Codec.intRange(2, 12).fieldOf("depth").forGetter(Layout::depth),
					Codec.intRange(6, 48).fieldOf("spacing").forGetter(Layout::spacing),
					Codec.intRange(0, 64).optionalFieldOf("cover", 6).forGetter(Layout::cover),
					Codec.intRange(4, 48).optionalFieldOf("room_height", 10).forGetter(Layout::roomHeight),
					Codec.intRange(0, 64).optionalFieldOf("bottom", 6).forGetter(Layout::bottom),
					Entrance.CODEC.fieldOf("entrance").forGetter(Layout::entrance),
					Floor.CODEC.listOf().fieldOf("floors").forGetter(Layout::floors),
					Codec.BOOL.optionalFieldOf("submerged", false).forGetter(Layout::submerged),
					Tower.CODEC.optionalFieldOf("tower").forGetter(Layout::tower),
					Codec.INT.optionalFieldOf("shelf", NO_SHELF).forGetter(Layout::shelf),
					Codec.STRING.optionalFieldOf("plug", "").forGetter(Layout::plug),
					Codec.INT.listOf().optionalFieldOf("anchor", List.of()).forGetter(Layout::anchor)
			)
			.apply(i, Layout::new));

	/**
	 * True only when a tower exists and its sinks flag is false.
	 */
	public boolean rises() {
		return tower.isPresent() && !tower.get().sinks();
	}

	/**
	 * True when a tower exists but anchor holds fewer than three values, which is exactly the case
	 * where anchorPoint returns null.
	 */
	public boolean docked() {
		return tower.isPresent() && anchor.size() < 3;
	}

	/**
	 * Returns a new {x, y, z} array built from the first three anchor values and ignores any extra
	 * ones. For example, anchor [10, 64, -5, 7] gives {10, 64, -5]. Any anchor with fewer than
	 * three values gives null.
	 */
	public int @Nullable [] anchorPoint() {
		return anchor.size() < 3 ? null : new int[]{anchor.get(0), anchor.get(1), anchor.get(2)};
	}

	/**
	 * Same test as tower.isPresent(), so any layout where rises or docked is true is also exposed.
	 */
	public boolean exposed() {
		return tower.isPresent();
	}

	/**
	 * Tower settings. The string fields are kept exactly as written in the data and are not
	 * resolved here.
	 */
	public record Tower(int altitude, int roof, String hull, String cracked, String trim, String pillar, String spike,
						String rod, String crust, String body, String streak, int isleDepth, int isleMargin,
						boolean sinks, String shape, String accent) {

		/**
		 * altitude is required and must be in -64..320. The nine strings from hull through streak
		 * are required, while shape and accent default to the empty string.
		 */
		public static final Codec<Tower> CODEC = RecordCodecBuilder.create(i -> i.group(
				Codec.intRange(-64, 320).fieldOf("altitude").forGetter(Tower::altitude),
				Codec.intRange(0, 64).optionalFieldOf("roof", 12).forGetter(Tower::roof),
				Codec.STRING.fieldOf("hull").forGetter(Tower::hull),
				Codec.STRING.fieldOf("cracked").forGetter(Tower::cracked),
				Codec.STRING.fieldOf("trim").forGetter(Tower::trim),
				Codec.STRING.fieldOf("pillar").forGetter(Tower::pillar),
				Codec.STRING.fieldOf("spike").forGetter(Tower::spike),
				Codec.STRING.fieldOf("rod").forGetter(Tower::rod),
				Codec.STRING.fieldOf("crust").forGetter(Tower::crust),
				Codec.STRING.fieldOf("body").forGetter(Tower::body),
				Codec.STRING.fieldOf("streak").forGetter(Tower::streak),
				Codec.intRange(0, 96).optionalFieldOf("isle_depth", 28).forGetter(Tower::isleDepth),
				Codec.intRange(0, 32).optionalFieldOf("isle_margin", 9).forGetter(Tower::isleMargin),
				Codec.BOOL.optionalFieldOf("sinks", false).forGetter(Tower::sinks),
				Codec.STRING.optionalFieldOf("shape", "").forGetter(Tower::shape),
				Codec.STRING.optionalFieldOf("accent", "").forGetter(Tower::accent)
		).apply(i, Tower::new));
	}

	/**
	 * Centres the 3-wide doorway along a cell edge using integer division. A cell of 7 gives 2,
	 * leaving 2 blocks on each side. A cell of 8 also gives 2, leaving 2 blocks before the doorway
	 * and 3 after. Because the codec requires cell to be at least 7, the result is never below 2.
	 */
	public int doorOffset() {
		return (cell - DOOR) / 2;
	}

	public record Entrance(String shrine, int ground, int foot, String segment, int segmentHeight, int turns, int relief, int perch) {

		/**
		 * ground, foot and segment_height are required, with foot and segment_height at least 1.
		 * turns, relief and perch fall back to 0, 6 and 12.
		 */
		public static final Codec<Entrance> CODEC = RecordCodecBuilder.create(i -> i.group(
				Codec.STRING.fieldOf("shrine").forGetter(Entrance::shrine),
				Codec.intRange(0, 64).fieldOf("ground").forGetter(Entrance::ground),
				Codec.intRange(1, 64).fieldOf("foot").forGetter(Entrance::foot),
				Codec.STRING.fieldOf("segment").forGetter(Entrance::segment),
				Codec.intRange(1, 16).fieldOf("segment_height").forGetter(Entrance::segmentHeight),
				Codec.intRange(0, 64).optionalFieldOf("turns", 0).forGetter(Entrance::turns),
				Codec.intRange(0, 32).optionalFieldOf("relief", 6).forGetter(Entrance::relief),
				Codec.intRange(0, 24).optionalFieldOf("perch", 12).forGetter(Entrance::perch)
		).apply(i, Entrance::new));
	}

	public record Floor(String id, List<Integer> rooms, float holes, List<Float> loops, List<Kind> kinds, Doors doors, List<Integer> inset) {

		/**
		 * rooms must hold exactly two integers, but the codec does not require the first to be at
		 * most the second. loops must hold exactly two floats in 0..1. inset is either absent,
		 * which decodes as an empty list, or exactly four integers.
		 */
		public static final Codec<Floor> CODEC = RecordCodecBuilder.create(i -> i.group(
				Codec.STRING.fieldOf("id").forGetter(Floor::id),
				Codec.INT.listOf(2, 2).fieldOf("rooms").forGetter(Floor::rooms),
				Codec.floatRange(0f, 0.6f).optionalFieldOf("holes", 0.1f).forGetter(Floor::holes),
				Codec.floatRange(0f, 1f).listOf(2, 2).optionalFieldOf("loops", List.of(0.15f, 0.25f)).forGetter(Floor::loops),
				Kind.CODEC.listOf().fieldOf("kinds").forGetter(Floor::kinds),
				Doors.CODEC.fieldOf("doors").forGetter(Floor::doors),
				Codec.INT.listOf(4, 4).optionalFieldOf("inset", List.of()).forGetter(Floor::inset)
		).apply(i, Floor::new));

		/**
		 * Returns {startX, startZ, endX, endZ}. The first two inset values are taken as offsets
		 * from the start, and the last two are subtracted from width and depth. For example, width
		 * 6, depth 5 and inset [1, 0, 2, 1] give {1, 0, 4, 4}.
		 */
		public int[] rect(int width, int depth) {
			if (inset.isEmpty()) {
				return new int[]{0, 0, width, depth};
			}
			return new int[]{ inset.get(0), inset.get(1), width - inset.get(2), depth - inset.get(3) };
		}

		/**
		 * Reading index 0 here, and index 1 in maxRooms, is safe because the codec enforces
		 * exactly two entries.
		 */
		public int minRooms() {
			return rooms.get(0);
		}

		public int maxRooms() {
			return rooms.get(1);
		}
	}

	/**
	 * styles may be empty as far as the codec is concerned. lock and guard are required, and the
	 * other three strings default to the empty string.
	 */
	public record Doors(List<Style> styles, String lock, String guard, String secret, String window, String terrace) {

		public static final Codec<Doors> CODEC = RecordCodecBuilder.create(i -> i.group(
				Style.CODEC.listOf().fieldOf("styles").forGetter(Doors::styles),
				Codec.STRING.fieldOf("lock").forGetter(Doors::lock),
				Codec.STRING.fieldOf("guard").forGetter(Doors::guard),
				Codec.STRING.optionalFieldOf("secret", "").forGetter(Doors::secret),
				Codec.STRING.optionalFieldOf("window", "").forGetter(Doors::window),
				Codec.STRING.optionalFieldOf("terrace", "").forGetter(Doors::terrace)
		).apply(i, Doors::new));
	}

	public record Style(String template, int weight) {

		/**
		 * weight must be in 1..1000 and defaults to 1.
		 */
		public static final Codec<Style> CODEC = RecordCodecBuilder.create(i -> i.group(
				Codec.STRING.fieldOf("template").forGetter(Style::template),
				Codec.intRange(1, 1000).optionalFieldOf("weight", 1).forGetter(Style::weight)
		).apply(i, Style::new));
	}

	public record Kind(String id, Role role, String code, int w, int d, int height, int base, int weight,
					   List<Integer> count, boolean mirror, List<String> templates, List<Slot> blocked, Map<String, Slot> anchors) {

		/**
		 * w and d are limited to 1..4, which matches the 0..3 range of Slot x and z. count
		 * defaults to [0, 99], mirror defaults to true, and templates must hold 1 to 16 entries.
		 * role is decoded case-insensitively through Role.CODEC and defaults to ROOM.
		 */
		public static final Codec<Kind> CODEC = RecordCodecBuilder.create(i -> i.group(
				Codec.STRING.fieldOf("id").forGetter(Kind::id),
				Role.CODEC.optionalFieldOf("role", Role.ROOM).forGetter(Kind::role),
				Codec.STRING.optionalFieldOf("code", "").forGetter(Kind::code),
				Codec.intRange(1, 4).fieldOf("w").forGetter(Kind::w),
				Codec.intRange(1, 4).fieldOf("d").forGetter(Kind::d),
				Codec.intRange(3, 96).fieldOf("height").forGetter(Kind::height),
				Codec.intRange(0, 64).optionalFieldOf("base", 0).forGetter(Kind::base),
				Codec.intRange(0, 1000).optionalFieldOf("weight", 1).forGetter(Kind::weight),
				Codec.INT.listOf(2, 2).optionalFieldOf("count", List.of(0, 99)).forGetter(Kind::count),
				Codec.BOOL.optionalFieldOf("mirror", true).forGetter(Kind::mirror),
				Codec.STRING.listOf(1, 16).fieldOf("templates").forGetter(Kind::templates),
				Slot.CODEC.listOf().optionalFieldOf("blocked", List.of()).forGetter(Kind::blocked),
				Codec.unboundedMap(Codec.STRING, Slot.CODEC).optionalFieldOf("anchors", Map.of()).forGetter(Kind::anchors)
		).apply(i, Kind::new));

		/**
		 * min and max read the two entries of count, which the codec guarantees to exist.
		 */
		public int min() {
			return count.get(0);
		}

		public int max() {
			return count.get(1);
		}

		/**
		 * Since && binds tighter than ||, this matches the footprint in either orientation. A kind
		 * with w=1 and d=3 fits (3, 1) and (1, 3), but not (3, 3).
		 */
		public boolean fits(int wMax, int dMax) {
			return w == wMax && d == dMax || w == dMax && d == wMax;
		}

		/**
		 * Uses code when it is set, and otherwise the first two characters of id. An id of
		 * "stairs" gives "st", a one-character id gives itself, and an empty id gives an empty
		 * string.
		 */
		public String label() {
			return code.isEmpty() ? id.substring(0, Math.min(2, id.length())) : code;
		}
	}

	public record Slot(int x, int z, Side side, int level) {

		/**
		 * x and z must be in 0..3, and level must be 0 or 1, defaulting to 0.
		 */
		public static final Codec<Slot> CODEC = RecordCodecBuilder.create(i -> i.group(
				Codec.intRange(0, 3).fieldOf("x").forGetter(Slot::x),
				Codec.intRange(0, 3).fieldOf("z").forGetter(Slot::z),
				Side.CODEC.fieldOf("side").forGetter(Slot::side),
				Codec.intRange(0, 1).optionalFieldOf("level", 0).forGetter(Slot::level)
		).apply(i, Slot::new));
	}

	public enum Role {
		ROOM, ENTRY, STAIRS, GUARD, GATE, LANDMARK, LORE, KEY, PUZZLE, TREASURE, ARENA, VAULT;

		/**
		 * Decodes case-insensitively by upper-casing with Locale.ROOT and always encodes in lower
		 * case. An unknown name returns a DataResult error instead of letting valueOf's exception
		 * escape.
		 */
		public static final Codec<Role> CODEC = Codec.STRING.comapFlatMap(s -> {
			try {
				return DataResult.success(Role.valueOf(s.toUpperCase(Locale.ROOT)));
			}
			catch (IllegalArgumentException e) {
				return DataResult.error(() -> "Unknown room role " + s);
			}
		}, r -> r.name().toLowerCase(Locale.ROOT));

		/**
		 * Any role other than ROOM counts as special.
		 */
		public boolean special() {
			return this != ROOM;
		}
	}

	public enum Side {
		/**
		 * The constants are declared in clockwise order. opposite and clockwise rely on this
		 * ordinal order, so reordering them would break both methods. North is the negative z
		 * direction.
		 */
		NORTH(0, -1), EAST(1, 0), SOUTH(0, 1), WEST(-1, 0);

		/**
		 * Parses the same way as Role.CODEC: case-insensitive on decode, lower case on encode, and
		 * an error result for an unknown name.
		 */
		public static final Codec<Side> CODEC = Codec.STRING.comapFlatMap(s -> {
			try {
				return DataResult.success(Side.valueOf(s.toUpperCase(Locale.ROOT)));
			}
			catch (IllegalArgumentException e) {
				return DataResult.error(() -> "Unknown side " + s);
			}
		}, s -> s.name().toLowerCase(Locale.ROOT));

		public final int dx;
		public final int dz;

		Side(int dx, int dz) {
			this.dx = dx;
			this.dz = dz;
		}

		/**
		 * Moves two steps around the ring of four sides. For example, EAST (ordinal 1) gives
		 * ordinal 3, which is WEST.
		 */
		public Side opposite() {
			return values()[(ordinal() + 2) % 4];
		}

		/**
		 * Moves one step around the ring and wraps at the end. For example, WEST (ordinal 3) gives
		 * ordinal 0, which is NORTH.
		 */
		public Side clockwise() {
			return values()[(ordinal() + 1) % 4];
		}
	}
}

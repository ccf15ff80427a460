/*
 * Reads `station_orders.json` from the classpath once, in the static initializer, into public
 * constants and two maps that are never reloaded. A missing or unreadable file throws
 * IllegalStateException and so fails class initialisation; the settle, tablet, boss and struck
 * thresholds and the ice and core items fall back to defaults instead. The `kinds` object fills
 * [#KINDS] through [Kind#of], and each entry of `spaces` becomes a [Space] of ores, stations and
 * hunts. [#space] and [#level] answer lookups against this loaded data.
 */
package me.welbevik.unbound.space.station.order;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.welbevik.unbound.space.station.Station;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/// The station order catalogue, read from `station_orders.json`: trust steps, per-kind numbers and
/// the stations, ores and hunts of each space.
public final class OrderCatalog {
	// The kinds of order a station can give.
	public enum Kind {
		ORE,
		PARCEL,
		SURVEY,
		RESCUE,
		RACE,
		HUNT,
		ICE,
		WEEK,
		CONVOY;

		/// The lowercase name this kind is written by in JSON.
		public String id() {
			return name().toLowerCase(Locale.ROOT);
		}

		/**
		 * Matches against each kind's lowercase id, so "ore" gives ORE while "ORE" or an unknown
		 * name gives null.
		 */
		public static @Nullable Kind of(String name) {
			for (Kind kind : values()) {
				if (kind.id().equals(name)) {
					return kind;
				}
			}
			return null;
		}
	}

	/// The numbers a [Kind] is priced and paced by (see `station_orders.json`); a missing field reads as 0.
	public record Numbers(int supply, int emeralds, int trust, int gate, int per, int most, int guest, int ticks,
						  int late, int near, int far, int reach, int plates, int fuel, int count) {
	}

	/**
	 * An item id and a count, read from a two-element JSON array whose first element is the id and
	 * second the count; hunts use the same shape.
	 */
	public record Ore(Identifier item, int count) {
	}

	/**
	 * `stations` maps each station id to the people living there, in file order; `ores` and
	 * `hunts` are unmodifiable copies.
	 */
	public record Space(Identifier supply, String derelict, List<Ore> ores, Map<String, String> stations,
						List<Ore> hunts) {
	}

	// Numbers per kind.
	public static final Map<Kind, Numbers> KINDS = new EnumMap<>(Kind.class);

	/**
	 * Keyed by the space name used in the file, in file order.
	 */
	private static final Map<String, Space> SPACES = new LinkedHashMap<>();

	public static final int LIMIT;
	/// The trust each step of the ledger takes to reach.
	public static final int[] TRUST;
	public static final int QUEST_TRUST;
	public static final int SETTLE_TRUST, TABLET_TRUST, BOSS_TRUST, STRUCK_TRUST;
	public static final int[] DISCOUNT;
	public static final int[] STALL;

	public static final Identifier PARCEL, PLATE, FUEL, ICE, CORE;

	static {
		String path = "assets/unbound/station_orders.json";
		JsonObject root;
		try (InputStream in = OrderCatalog.class.getClassLoader().getResourceAsStream(path)) {
			if (in == null) {
				throw new IllegalStateException("station_orders.json is missing");
			}
			root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
		} catch (IOException e) {
			throw new IllegalStateException("cannot read station_orders.json", e);
		}
		// These fields have no default: when one is absent, `root.get` or `getAsJsonArray` yields
		// null and the resulting exception escapes the static block, failing class initialisation.
		LIMIT = root.get("limit").getAsInt();
		TRUST = ints(root.getAsJsonArray("trust"));
		QUEST_TRUST = root.get("quest_trust").getAsInt();
		// Each optional threshold keeps the literal default shown when its field is absent.
		SETTLE_TRUST = root.has("settle_trust") ? root.get("settle_trust").getAsInt() : 18;
		TABLET_TRUST = root.has("tablet_trust") ? root.get("tablet_trust").getAsInt() : 9;
		BOSS_TRUST = root.has("boss_trust") ? root.get("boss_trust").getAsInt() : 60;
		STRUCK_TRUST = root.has("struck_trust") ? root.get("struck_trust").getAsInt() : 30;
		DISCOUNT = ints(root.getAsJsonArray("discount"));
		STALL = ints(root.getAsJsonArray("stall"));
		PARCEL = Identifier.parse(root.get("parcel").getAsString());
		PLATE = Identifier.parse(root.get("plate").getAsString());
		FUEL = Identifier.parse(root.get("fuel").getAsString());
		ICE = Identifier.parse(root.has("ice") ? root.get("ice").getAsString() : "unbound:comet_ice");
		CORE = Identifier.parse(root.has("core") ? root.get("core").getAsString() : "unbound:comet_core");

		// An unknown kind name is skipped, and a kind the file omits has no entry, so `KINDS.get`
		// returns null for it.
		for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("kinds").entrySet()) {
			Kind kind = Kind.of(e.getKey());
			JsonObject k = e.getValue().getAsJsonObject();
			if (kind != null) {
				KINDS.put(kind, new Numbers(num(k, "supply"), num(k, "emeralds"), num(k, "trust"),
					num(k, "gate"), num(k, "per"), num(k, "most"), num(k, "guest"),
					num(k, "ticks"), num(k, "late"), num(k, "near"),
					num(k, "far"), num(k, "reach"), num(k, "plates"), num(k, "fuel"), num(k, "count")));
			}
		}

		for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("spaces").entrySet()) {
			JsonObject s = e.getValue().getAsJsonObject();
			List<Ore> ores = new ArrayList<>();
			for (JsonElement o : s.getAsJsonArray("ores")) {
				// A malformed pair, such as a missing count, throws here rather than being
				// skipped.
				ores.add(new Ore(Identifier.parse(o.getAsJsonArray().get(0).getAsString()),
					o.getAsJsonArray().get(1).getAsInt()));
			}
			Map<String, String> stations = new LinkedHashMap<>();
			for (Map.Entry<String, JsonElement> st : s.getAsJsonObject("stations").entrySet()) {
				stations.put(st.getKey(), st.getValue().getAsString());
			}
			// Hunts are optional per space.
			List<Ore> hunts = new ArrayList<>();
			if (s.has("hunts")) {
				for (JsonElement h : s.getAsJsonArray("hunts")) {
					hunts.add(new Ore(Identifier.parse(h.getAsJsonArray().get(0).getAsString()),
						h.getAsJsonArray().get(1).getAsInt()));
				}
			}
			SPACES.put(e.getKey(), new Space(Identifier.parse(s.get("supply").getAsString()),
				s.get("derelict").getAsString(), List.copyOf(ores), stations, List.copyOf(hunts)));
		}
	}

	private OrderCatalog() {
	}

	// A missing field reads as 0.
	private static int num(JsonObject o, String key) {
		return o.has(key) ? o.get(key).getAsInt() : 0;
	}

	private static int[] ints(JsonArray a) {
		// Values are copied in file order, without sorting or range checks.
		int[] out = new int[a.size()];
		for (int i = 0; i < out.length; i++) {
			out[i] = a.get(i).getAsInt();
		}
		return out;
	}

	/// The catalogue of the station's space, or null when the station is not listed there.
	public static @Nullable Space space(Station station) {
		// The station's space identifier contributes only its path, so two spaces sharing a path
		// resolve to the same catalogue entry.
		Space space = SPACES.get(station.space().identifier().getPath());
		// A station outside its space's `stations` map gets null even though the space itself
		// exists.
		return space != null && space.stations().containsKey(station.id()) ? space : null;
	}

	/// A catalogue by its space path.
	public static @Nullable Space space(String enc) {
		return SPACES.get(enc);
	}

	/// How many trust steps the given amount reaches.
	public static int level(int trust) {
		// Counts every threshold met, so the array need not be sorted; with TRUST {5, 20, 50}, a
		// trust of 20 meets 5 and 20 and gives 2, and a trust below every step gives 0.
		int level = 0;
		for (int needed : TRUST) {
			if (trust >= needed) {
				level++;
			}
		}
		return level;
	}
}

package me.welbevik.unbound.space.station.order;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/// A player's order ledger: the orders they hold, the keys of finished orders, and trust per station.
///
/// A finished order is kept by its `station/kind/day` key; [#finish] drops keys older than
/// yesterday, so the same key also refuses a second finish on the same day.
public final class OrderLog {
	/**
	 * Only `active`, `done` and `trust` are saved. `dirty`, `attended`, `struck`, `said` and
	 * `rose` start fresh after loading.
	 */
	public static final Codec<OrderLog> CODEC = RecordCodecBuilder.create(instance -> instance.group(
		Taken.CODEC.listOf().optionalFieldOf("active", List.of()).forGetter(log -> List.copyOf(log.active)),
		Codec.STRING.listOf().optionalFieldOf("done", List.of()).forGetter(log -> List.copyOf(log.done)),
		Codec.unboundedMap(Codec.STRING, Codec.INT).optionalFieldOf("trust", Map.of())
			.forGetter(log -> Map.copyOf(log.trust))
	).apply(instance, OrderLog::new));

	/// One taken order: the station, the kind, the day and tick it was taken, and its state.
	public record Taken(String station, String kind, long day, long taken, int state, boolean placed) {
		static final Codec<Taken> CODEC = RecordCodecBuilder.create(instance -> instance.group(
			Codec.STRING.fieldOf("station").forGetter(Taken::station),
			Codec.STRING.fieldOf("kind").forGetter(Taken::kind),
			Codec.LONG.fieldOf("day").forGetter(Taken::day),
			Codec.LONG.fieldOf("taken").forGetter(Taken::taken),
			Codec.INT.optionalFieldOf("state", 0).forGetter(Taken::state),
			Codec.BOOL.optionalFieldOf("placed", false).forGetter(Taken::placed)
		).apply(instance, Taken::new));

		/// `station/kind/day`; [OrderLog#finish] reads the day back from the end.
		public String key() {
			// For example `port/ore/12`. The day is read after the last '/', so a '/' inside the
			// station still parses.
			return station + "/" + kind + "/" + day;
		}

		Taken with(int state, boolean placed) {
			return new Taken(station, kind, day, taken, state, placed);
		}
	}

	private final List<Taken> active = new ArrayList<>();
	private final Set<String> done = new HashSet<>();
	private final Map<String, Integer> trust = new HashMap<>();
	/// Set whenever the held orders change.
	public boolean dirty = true;
	public long attended;

	public final Map<String, Long> struck = new HashMap<>();
	public final List<Said> said = new ArrayList<>();
	public final Map<String, Integer> rose = new LinkedHashMap<>();

	public record Said(String people, int delta, String why) {
	}

	public OrderLog() {
	}

	private OrderLog(List<Taken> taken, List<String> done, Map<String, Integer> trust) {
		this.active.addAll(taken);
		this.done.addAll(done);
		this.trust.putAll(trust);
	}

	/**
	 * The live list; changes made through it do not set `dirty`.
	 */
	public List<Taken> active() {
		return this.active;
	}

	/// The order of this kind currently held from this station, or null.
	public Taken find(String station, String kind) {
		for (Taken order : this.active) {
			if (order.station().equals(station) && order.kind().equals(kind)) {
				return order;
			}
		}
		return null;
	}

	public void put(Taken order) {
		// Keeps at most one held order per station and kind: a new one replaces the old.
		this.active.removeIf(other -> other.station().equals(order.station()) && other.kind().equals(order.kind()));
		this.active.add(order);
		this.dirty = true;
	}

	public void remove(Taken order) {
		// Matches by record equality, so a copy made by `with` with other state is not removed.
		this.active.remove(order);
		this.dirty = true;
	}

	public boolean done(String key) {
		return this.done.contains(key);
	}

	/// Records an order as finished and forgets every finished key older than yesterday.
	public void finish(Taken order, long today) {
		this.done.removeIf(key -> {
			// The day is the last part of the key; a key whose day cannot be parsed is dropped too.
			int mark = key.lastIndexOf('/');
			try {
				// With today = 12, keys of days 11 and 12 stay and day 10 goes. A key without '/'
				// is parsed whole.
				return Long.parseLong(key.substring(mark + 1)) < today - 1;
			} catch (NumberFormatException stale) {
				return true;
			}
		});
		this.done.add(order.key());
	}

	public int trust(String station) {
		return this.trust.getOrDefault(station, 0);
	}

	public void addTrust(String station, int trust) {
		// No cap; a negative amount lowers trust, possibly below 0.
		this.trust.put(station, trust(station) + trust);
	}
}

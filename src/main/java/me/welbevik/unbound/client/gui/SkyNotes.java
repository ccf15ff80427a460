/*
 * Holds client-side sky knowledge in static collections keyed by each object's id: constellation
 * links and hints as bit sets, rift discovery, tear count and reversal, and vent location and
 * strike count. The bit-set getters create an empty set on first request and hand back the stored
 * instance, so callers record progress by changing that set. Counts read as 0 until they are set,
 * and clear() resets every collection at once.
 */
package me.welbevik.unbound.client.gui;

import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import me.welbevik.unbound.sky.Constellation;
import me.welbevik.unbound.sky.Rift;
import me.welbevik.unbound.sky.Vent;

/**
 * What the player has learned about the sky.
 * <p>
 * A constellation's links and hints, a rift's discovery, tearing and
 * reversal, and a vent's location and strikes, all keyed by id.
 * Client-side only; emptied by {@link #clear()}.
 */
public final class SkyNotes {
	private static final Map<String, BitSet> LINKS = new HashMap<>();
	private static final Map<String, BitSet> HINTS = new HashMap<>();
	private static final Set<String> FOUND = new HashSet<>();
	private static final Map<String, Integer> TORN = new HashMap<>();
	private static final Set<String> REVERSED = new HashSet<>();
	private static final Set<String> LOCATED = new HashSet<>();
	private static final Map<String, Integer> STRUCK = new HashMap<>();

	private SkyNotes() {
	}

	/**
	 * Returns the live stored set, so bits the caller sets stay here; a new id gets an empty set
	 * that is stored at once.
	 */
	public static BitSet links(Constellation constellation) {
		return LINKS.computeIfAbsent(constellation.id(), i -> new BitSet());
	}

	public static BitSet hints(Constellation constellation) {
		return HINTS.computeIfAbsent(constellation.id(), i -> new BitSet());
	}

	public static boolean found(Rift rift) {
		return FOUND.contains(rift.id());
	}

	public static void find(Rift rift) {
		FOUND.add(rift.id());
	}

	public static int torn(Rift rift) {
		return TORN.getOrDefault(rift.id(), 0);
	}

	public static void setTorn(Rift rift, int torn) {
		TORN.put(rift.id(), torn);
	}

	public static boolean reversed(Rift rift) {
		return REVERSED.contains(rift.id());
	}

	public static void setReversed(Rift rift, boolean reversed) {
		if (reversed) {
			REVERSED.add(rift.id());
		} else {
			REVERSED.remove(rift.id());
		}
	}

	/**
	 * Vents use LOCATED rather than FOUND, so a vent and a rift that share an id are tracked
	 * apart.
	 */
	public static boolean found(Vent vent) {
		return LOCATED.contains(vent.id());
	}

	public static void find(Vent vent) {
		LOCATED.add(vent.id());
	}

	public static int struck(Vent vent) {
		return STRUCK.getOrDefault(vent.id(), 0);
	}

	public static void setStruck(Vent vent, int struck) {
		STRUCK.put(vent.id(), struck);
	}

	public static void clear() {
		LINKS.clear();
		HINTS.clear();
		FOUND.clear();
		TORN.clear();
		REVERSED.clear();
		LOCATED.clear();
		STRUCK.clear();
	}
}

/*
 * Defines the fixed catalogue of anomalies as record constants and turns each one into progress
 * and text keys. Lookups by id or by broadcast event walk ALL in order and return the first match
 * or null, so a constant left out of ALL cannot be found. Every progress key is built on key(),
 * which is "anomaly/" plus the id. collected and stage only read a Progress and never write to it.
 * The four signals share the RADIO event key, and every other non-null event is distinct.
 */
package me.welbevik.unbound.space.anomaly;

import java.util.List;

import me.welbevik.unbound.progress.Progress;

import org.jspecify.annotations.Nullable;

/**
 * The event is null for anomalies with no broadcast, and byEvent never matches those. data is how
 * many numbered data keys collected counts up to, and deedKey appends each deed name to key().
 */
public record Anomaly(String id, Kind kind, int color, @Nullable String event,
					  int data, List<String> deeds) {

	/** What an anomaly is. */
	public enum Kind {
		/** A place. */
		PLACE,
		/** Something happening now. */
		EVENT,
		/** A passing object. */
		PASS,
		/** A signal arriving from out there. */
		SIGNAL
	}

	public static final Anomaly PLANET_NINE = new Anomaly(
			"planet_nine", Kind.PLACE, 0xB98CFF, null, 5,
			List.of("slingshot", "plasma", "spark", "lens", "surf",
					"penrose", "jet", "well", "dive"));
	public static final Anomaly CORONA = new Anomaly(
			"solar_corona", Kind.PLACE, 0xFFC25A, null, 3,
			List.of("scoop"));
	public static final Anomaly CME = new Anomaly(
			"solar_cme", Kind.EVENT, 0xFF8A3C, "solar_cme", 2,
			List.of("shelter", "sail"));
	public static final Anomaly SUPERNOVA = new Anomaly(
			"supernova", Kind.EVENT, 0x9DB8FF, "supernova_remnant", 4,
			List.of("light_jump", "pulsar", "r_ore"));
	public static final Anomaly GAMMA_BURST = new Anomaly(
			"gamma_burst", Kind.EVENT, 0xDCF4FF, "gamma_burst", 2,
			List.of("shelter"));
	public static final Anomaly MERGER = new Anomaly(
			"black_hole_merger", Kind.EVENT, 0x7AE8D0, "black_hole_merger", 2,
			List.of("wave", "chirp"));
	public static final Anomaly WORMHOLE = new Anomaly(
			"wormhole", Kind.PASS, 0x8CE8FF, null, 3,
			List.of("through", "bubble"));
	public static final Anomaly DARK_CLOUD = new Anomaly(
			"dark_cloud", Kind.PLACE, 0x9A7CFF, null, 3,
			List.of("blind", "grains", "cache"));
	public static final Anomaly VISITOR = new Anomaly(
			"visitor", Kind.PASS, 0xFFB48C, null, 3,
			List.of("catch", "sample", "sail"));

	public static final Anomaly WANDERER = new Anomaly(
			"wanderer", Kind.PASS, 0x7C9CE8, null, 3,
			List.of("landing", "ice", "orphans"));

	public static final Anomaly FIFTH_ECHO = new Anomaly(
			"fifth_echo", Kind.PLACE, 0xFFE8A0, null, 3,
			List.of("landed", "flare", "suncoal"));

	public static final Anomaly HEARTBEAT = new Anomaly(
			"heartbeat", Kind.PLACE, 0xFF5A3C, null, 3,
			List.of("threshold"));

	public static final Anomaly WANDERING_HEAT = new Anomaly(
			"wandering_heat", Kind.PLACE, 0xFFC050, null, 3,
			List.of("rising"));

	public static final Anomaly COLD_SPOT = new Anomaly(
			"cold_spot", Kind.PLACE, 0x8CB4FF, null, 3,
			List.of("entered", "clot"));

	// --- SIGNALS ------------------------------------------------------------
	// Every signal shares one event key.
	// ------------------------------------------------------------------------

	/** The event key shared by all signals. */
	public static final String RADIO = "radio_signal";

	/**
	 * WOW comes before BURST, PULSAR and QUASAR in ALL, so byEvent(RADIO) always returns WOW and
	 * the other signals can only be found by id.
	 */
	public static final Anomaly WOW = new Anomaly(
			"wow_signal", Kind.SIGNAL, 0xFFE25A, RADIO, 3,
			List.of("bearing", "perfect"));
	public static final Anomaly BURST = new Anomaly(
			"fast_radio_burst", Kind.SIGNAL, 0xFF7A5C, RADIO, 3,
			List.of("repeater"));
	public static final Anomaly PULSAR = new Anomaly(
			"pulsar", Kind.SIGNAL, 0x8CD8FF, RADIO, 3,
			List.of("crab", "vela", "lgm", "navigator"));
	public static final Anomaly QUASAR = new Anomaly(
			"quasar", Kind.SIGNAL, 0xFF9AE0, RADIO, 3,
			List.of("redshift", "spectrum", "reference"));

	public static final Anomaly KNOT = new Anomaly(
			"knot", Kind.PLACE, 0x9A7CFF, "rift/knot", 3,
			List.of("threshold"));
	public static final Anomaly DRIFTING_SEAM = new Anomaly(
			"drifting_seam", Kind.EVENT, 0xFF7AD8, "rift/drifting_seam", 2,
			List.of("pocket"));
	public static final Anomaly CALL_OF_FIRST = new Anomaly(
			"call_of_first", Kind.PLACE, 0xFFB05C, "rift/call_of_first", 1,
			List.of("nest"));
	public static final Anomaly VOID_TIDE = new Anomaly(
			"void_tide", Kind.EVENT, 0x7CE8D0, "rift/void_tide", 2,
			List.of("shelter"));
	public static final Anomaly TABBY = new Anomaly(
			"tabby", Kind.PLACE, 0xFFE6A8, "tabby/dips", 3,
			List.of("curve"));
	public static final Anomaly MAGNETAR = new Anomaly(
			"magnetar", Kind.PLACE, 0xFF6A8C, "magnetar/series", 3,
			List.of("quake"));

	public static final Anomaly BLIND_SPOT = new Anomaly(
			"blind_spot", Kind.EVENT, 0x8A7CFF, "blind/spot", 3,
			List.of("kindled", "cleared"));
	public static final Anomaly BOOTES_VOID = new Anomaly(
			"bootes_void", Kind.PLACE, 0x9CB8F0, "bootes/void", 2,
			List.of("lit"));

	/**
	 * Lists all 26 constants declared above. The order decides which anomaly byEvent returns for a
	 * shared event key.
	 */
	public static final List<Anomaly> ALL = List.of(PLANET_NINE, CORONA, CME,
			SUPERNOVA, GAMMA_BURST, MERGER, WORMHOLE, DARK_CLOUD, VISITOR,
			WANDERER, FIFTH_ECHO, HEARTBEAT, WANDERING_HEAT, COLD_SPOT,
			WOW, BURST, PULSAR, QUASAR, KNOT, DRIFTING_SEAM, CALL_OF_FIRST,
			VOID_TIDE, TABBY, MAGNETAR, BLIND_SPOT, BOOTES_VOID);

	public static @Nullable Anomaly byId(String id) {
		// The scan is linear, and the ids in ALL are all distinct, so at most one anomaly can
		// match.
		for (Anomaly a : ALL) if (a.id.equals(id)) return a;
		return null;
	}

	/** The anomaly a broadcast event announces. */
	public static @Nullable Anomaly byEvent(String event) {
		// The call is made on the argument, so an anomaly with a null event just fails to match,
		// while a null argument throws NullPointerException.
		for (Anomaly a : ALL) if (event.equals(a.event)) return a;
		return null;
	}

	// --- as data --------------------------------------------------------------

	public String key() { return "anomaly/" + id; }

	/**
	 * For PLANET_NINE this gives "anomaly/planet_nine/visited", the middle one of the three stage
	 * keys.
	 */
	public String visitedKey() { return key() + "/visited"; }

	public String studiedKey() { return key() + "/studied"; }

	/** 1-based. */
	public String dataKey(int n) { return key() + "/data/" + n; }

	/**
	 * Nothing sets a deed apart from the other suffixes: CORONA.deedKey("scoop") is
	 * "anomaly/solar_corona/scoop", beside the visited, studied and tracked keys of the same
	 * anomaly.
	 */
	public String deedKey(String deed) { return key() + "/" + deed; }

	/** Consecutive, from 1. */
	public int collected(Progress progress) {
		// Counts up from 1, stops at the first missing key and never goes past data. With data 5
		// and keys 1, 2 and 4 present, the loop finds 1 and 2, misses 3 and returns 2.
		int n = 0;
		while (n < data && progress.has(dataKey(n + 1))) n++;
		return n;
	}

	/** 3 studied, 2 visited, 1 known, 0 unknown. */
	public int stage(Progress progress) {
		// Checks from the highest stage down, so a studied key gives 3 even when the visited or
		// known key is absent.
		if (progress.has(studiedKey())) return 3;
		if (progress.has(visitedKey())) return 2;
		return progress.has(key()) ? 1 : 0;
	}

	// --- speaking ---------------------------------------------------------------

	public String text(String suffix) {
		// WORMHOLE.text("name") yields "anomaly.unbound.wormhole.name".
		return "anomaly.unbound." + id + "." + suffix;
	}

	/** The pass kind for a PASS anomaly, otherwise null. */
	public Passes.@Nullable Kind pass() {
		if (kind != Kind.PASS) return null;
		// Matches on the id string rather than the constant. Each of the three PASS anomalies in
		// ALL has a case, and the default gives null for any other id.
		return switch (id) {
			case "wormhole" -> Passes.Kind.WORMHOLE;
			case "visitor" -> Passes.Kind.VISITOR;
			case "wanderer" -> Passes.Kind.WANDERER;
			default -> null;
		};
	}

	/**
	 * Like visitedKey, this is a fixed suffix on key(): "anomaly/wormhole/tracked" for WORMHOLE.
	 */
	public String trackedKey() { return key() + "/tracked"; }
}

package me.welbevik.unbound.space.anomaly;

import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * Seeded recurring passes of anomalies, computed from the game clock.
 */
public final class Passes {

	/** Offset added to the game time for the anomaly clock. */
	public static long shift = 0;

	/**
	 * shift moves every pass of every kind at once.
	 */
	public static long time(Level level) { return level.getGameTime() + shift; }

	public record Pass(Kind kind, long index, long start, long end) {
		/**
		 * end is exclusive.
		 */
		public boolean active(long now) { return now >= start && now < end; }
		/** 0..1 across the passage. */
		public double progress(double now) { return (now - start) / (end - start); }
		/** Deterministic 0..1 roll for this particular passage. */
		public double roll(int salt) { return PlanetNine.hash(index * 31 + kind.ordinal(), salt); }
	}

	public static final long DAY = 24000;

	public enum Kind {
		WANDERER(288_000, 48_000, 48_000, 48_000, 311),
		VISITOR(204_000, 36_000, 24_000, 24_000, 312),
		WORMHOLE(96_000, 24_000, 36_000, 6_000, 313);

		private final long period, jitter, length, offset;
		private final int salt;

		Kind(long period, long jitter, long length, long offset, int salt) {
			this.period = period; this.jitter = jitter; this.length = length; this.offset = offset; this.salt = salt;
		}

		public long length() { return length; }
		/**
		 * Whole days, rounded down. WANDERER gives 10 to 14.
		 */
		public long minDays() { return (period - jitter) / DAY; }
		public long maxDays() { return (period + jitter) / DAY; }
	}

	private static Pass pass(Kind kind, long index) {
		// For example, WORMHOLE pass 2 starts at 6000 + 192000, plus up to 36000 of jitter.
		long start = kind.offset + index * kind.period + Math.round(PlanetNine.hash(index, kind.salt) * kind.jitter);
		return new Pass(kind, index, start, start + kind.length);
	}

	/** The passage happening right now, or null between appearances. */
	public static @Nullable Pass current(Kind kind, long now) {
		Pass pass = next(kind, now);
		return pass.active(now) ? pass : null;
	}

	/** The passage to warn about: current if live, otherwise the next to arrive. */
	public static Pass next(Kind kind, long now) {
		// Starts one period back, because jitter can leave an earlier pass still running. Then it
		// steps forward to the first pass that has not ended. Indices never go below 0.
		long index = Math.max(0, Math.floorDiv(now - kind.offset, kind.period) - 1);
		Pass pass = pass(kind, index);
		while (pass.end() <= now) pass = pass(kind, ++index);
		return pass;
	}

	/** Pass by index; negative indices clamp to 0. */
	public static Pass byIndex(Kind kind, long index) { return pass(kind, Math.max(0, index)); }
}

package me.welbevik.unbound.sky;

import org.joml.Vector3f;

/**
 * One point in a constellation's own space, with the direction it stands at in the sky.
 *
 * @param name its name
 * @param x its place on the chart
 * @param y its place on the chart
 * @param size its size
 * @param tint its color
 * @param direction where it is
 */
public record SkyStar(String name, float x, float y, int size, Tint tint, Vector3f direction) {

	/**
	 * The colors a star can have.
	 */
	public enum Tint {

		/**
		 * Each value is a packed colour int; they are negative because the highest bit is set.
		 */
		WHITE(-723201),
		BLUE(-6371073),
		GOLD(-9846),
		ORANGE(-22432),
		RED(-34202),
		VIOLET(-3562753),
		TEAL(-7540514);

		private final int color;

		Tint(int color) {
			this.color = color;
		}

		/**
		 * Its pixel.
		 *
		 * @return the color
		 */
		public int color() {
			return color;
		}
	}
}

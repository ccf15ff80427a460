package me.welbevik.unbound.mc.render;

import java.util.Arrays;
import java.util.OptionalLong;

/**
 * GPU timestamps for watched sections.
 *
 * <p>This implementation records nothing and reports every section as empty.
 */
public final class Timestamps {

	private Timestamps() {}

	/**
	 * Creates a facility for {@code sections} watched sections; it measures nothing.
	 *
	 * @param sections watched sections
	 */
	public static Timestamps create(int sections) {
		// sections is ignored; every instance behaves the same.
		return new Timestamps();
	}

	/**
	 * Records a timestamp for one watched section.
	 *
	 * @param id the section's index
	 */
	public void stamp(int id) {
		// Timing is not recorded.
	}

	/**
	 * Reads the timers back.
	 *
	 * @param frame the frame's index
	 * @param sections watched sections to read
	 * @return one empty value per section
	 */
	public OptionalLong[] values(int frame, int sections) {
		// Zero sections give an empty array; a negative count throws NegativeArraySizeException.
		OptionalLong[] values = new OptionalLong[sections];
		Arrays.fill(values, OptionalLong.empty());
		return values;
	}

}

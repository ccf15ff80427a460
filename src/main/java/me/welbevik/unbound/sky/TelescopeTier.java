package me.welbevik.unbound.sky;

import java.util.Locale;

/**
 * Telescope tiers. Within one sky, a later tier reaches everything an earlier one does.
 */
public enum TelescopeTier {

	/**
	 * `reaches` compares ordinals, so declaration order is the tier order. Moving a constant
	 * changes which glass resolves which content.
	 */
	REFRACTOR(Sky.STARS, 2F),
	REFLECTOR(Sky.STARS, 3F),
	ASTROGRAPH(Sky.STARS, 4.5F),
	GRAVISCOPE(Sky.STARS, 6F),
	/**
	 * The tier that reads the void sky.
	 */
	RIFTSCOPE(Sky.VOID, 3.5F),

	/**
	 * The tier that reads the magma sky; the only one that covers what it reads.
	 */
	MAGMASCOPE(Sky.MAGMA, 3F);

	public static final int EYES = 4;
	public static final int LAVA = 3;

	/**
	 * Where the glass points.
	 */
	public enum Sky {

		/**
		 * The luminous sky.
		 */
		STARS,
		/**
		 * The dark openings.
		 */
		VOID,
		/**
		 * The magma seam.
		 */
		MAGMA;

		/**
		 * Whether this sky covers the field rather than being aimed at.
		 *
		 * @return {@code true} for exactly {@link #MAGMA}
		 */
		public boolean covers() {
			return this == MAGMA;
		}
	}

	/**
	 * The sky this glass points at.
	 */
	private final Sky sky;
	/**
	 * How far this glass zooms.
	 */
	private final float maxZoom;

	TelescopeTier(Sky sky, float maxZoom) {
		this.sky = sky;
		this.maxZoom = maxZoom;
	}

	/**
	 * Where this glass points.
	 *
	 * @return the sky
	 */
	public Sky sky() {
		return sky;
	}

	/**
	 * How far this glass zooms.
	 *
	 * @return its maximum zoom
	 */
	public float maxZoom() {
		return maxZoom;
	}

	/**
	 * Does this glass resolve what the other tier resolves?
	 *
	 * @param reading the tier the content asks for
	 * @return {@code true} when both point at the same sky and this tier is not lower
	 */
	public boolean reaches(TelescopeTier reading) {
		// The sky must match first. GRAVISCOPE reaches REFRACTOR, but RIFTSCOPE never reaches any
		// STARS tier even though its ordinal is higher.
		return sky == reading.sky && ordinal() >= reading.ordinal();
	}

	/**
	 * The eyes this tier opens; only the void tier has any.
	 *
	 * @return the eyes it opens (0 or {@link #EYES})
	 */
	public int eyes() {
		// This is keyed on the sky rather than the constant, so any further VOID tier would also
		// open four eyes.
		return sky == Sky.VOID ? EYES : 0;
	}

	/**
	 * The lava channels this tier opens; only the magma tier has any.
	 *
	 * @return the channels it opens (0 or {@link #LAVA})
	 */
	public int lava() {
		return sky == Sky.MAGMA ? LAVA : 0;
	}

	/**
	 * The eyes and channels together.
	 *
	 * @return the charges it opens
	 */
	public int charges() {
		return eyes() + lava();
	}

	/**
	 * Its key.
	 *
	 * @return the lowercase name
	 */
	public String id() {
		// Locale.ROOT keeps the key independent of the default locale's case rules.
		return name().toLowerCase(Locale.ROOT);
	}
}

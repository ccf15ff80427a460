package me.welbevik.unbound.mc.render;

/**
 * Filtering a sampler uses: nearest or linear, clamped or repeating.
 */
public enum Sampling {

	/** Keeps the texture's own filtering. */
	OWN,

	/**
	 * Nearest or linear filtering, clamped unless the name ends in REPEAT.
	 */
	NEAREST,
	LINEAR,
	NEAREST_REPEAT,
	LINEAR_REPEAT

}

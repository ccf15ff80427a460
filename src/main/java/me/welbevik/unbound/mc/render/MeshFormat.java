package me.welbevik.unbound.mc.render;

/**
 * The vertex shapes the engine's meshes are written in. Each maps onto a vanilla
 * vertex format.
 */
public enum MeshFormat {
	/**
	 * Position, UV, color.
	 */
	POSITION_TEX_COLOR,

	/**
	 * Position and color with no texture.
	 */
	POSITION_COLOR,

	/**
	 * The vanilla entity vertex format.
	 */
	ENTITY
}

package me.welbevik.unbound;

/// Mod identity: id, name and version.
public final class ModInfo {
	/**
	 * The namespace every identifier from ModCommon.id is built under.
	 */
	public static final String MOD_ID = "unbound";
	public static final String MOD_NAME = "Unbound";
	public static final String VERSION = "0.13.0";

	private ModInfo() {
	}
}

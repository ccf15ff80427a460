// Stand-in for the host type net.neoforged.fml.common.Mod (skeleton; members come from the callers).
package net.neoforged.fml.common;

public @interface Mod {
}

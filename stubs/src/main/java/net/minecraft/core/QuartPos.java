// Stand-in for the host type net.minecraft.core.QuartPos (skeleton; members come from the callers).
package net.minecraft.core;

public class QuartPos {
}

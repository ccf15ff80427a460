// Stand-in for the host type net.minecraft.core.Direction (skeleton; members come from the callers).
package net.minecraft.core;

public class Direction {
}

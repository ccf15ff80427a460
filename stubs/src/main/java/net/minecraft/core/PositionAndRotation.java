// Stand-in for the host type net.minecraft.core.PositionAndRotation (skeleton; members come from the callers).
package net.minecraft.core;

public class PositionAndRotation {
}

// Stand-in for the host type net.minecraft.core.Vec3i (skeleton; members come from the callers).
package net.minecraft.core;

public class Vec3i {
}

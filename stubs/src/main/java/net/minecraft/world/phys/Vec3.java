// Stand-in for the host type net.minecraft.world.phys.Vec3 (skeleton; members come from the callers).
package net.minecraft.world.phys;

public class Vec3 {
}

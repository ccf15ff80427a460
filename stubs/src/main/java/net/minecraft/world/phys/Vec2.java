// Stand-in for the host type net.minecraft.world.phys.Vec2 (skeleton; members come from the callers).
package net.minecraft.world.phys;

public class Vec2 {
}

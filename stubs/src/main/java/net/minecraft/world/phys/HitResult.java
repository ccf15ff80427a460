// Stand-in for the host type net.minecraft.world.phys.HitResult (skeleton; members come from the callers).
package net.minecraft.world.phys;

public class HitResult {
}

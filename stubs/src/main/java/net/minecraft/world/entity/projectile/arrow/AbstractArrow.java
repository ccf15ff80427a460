// Stand-in for the host type net.minecraft.world.entity.projectile.arrow.AbstractArrow (skeleton; members come from the callers).
package net.minecraft.world.entity.projectile.arrow;

public class AbstractArrow {
}

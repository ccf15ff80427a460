// Stand-in for the host type net.minecraft.world.entity.projectile.throwableitemprojectile.ThrowableItemProjectile (skeleton; members come from the callers).
package net.minecraft.world.entity.projectile.throwableitemprojectile;

public class ThrowableItemProjectile {
}

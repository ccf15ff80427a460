// Stand-in for the host type net.minecraft.world.entity.projectile.FishingHook (skeleton; members come from the callers).
package net.minecraft.world.entity.projectile;

public class FishingHook {
}

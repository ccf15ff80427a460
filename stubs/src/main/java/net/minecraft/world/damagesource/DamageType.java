// Stand-in for the host type net.minecraft.world.damagesource.DamageType (skeleton; members come from the callers).
package net.minecraft.world.damagesource;

public class DamageType {
}

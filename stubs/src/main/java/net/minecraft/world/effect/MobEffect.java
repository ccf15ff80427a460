// Stand-in for the host type net.minecraft.world.effect.MobEffect (skeleton; members come from the callers).
package net.minecraft.world.effect;

public class MobEffect {
}

// Stand-in for the host type net.minecraft.world.entity.ai.Brain (skeleton; members come from the callers).
package net.minecraft.world.entity.ai;

public class Brain<T> {
}

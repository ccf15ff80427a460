// Stand-in for the host type net.minecraft.world.InteractionResultHolder (skeleton; members come from the callers).
package net.minecraft.world;

public class InteractionResultHolder<T> {
}

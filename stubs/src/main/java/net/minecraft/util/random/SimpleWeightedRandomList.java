// Stand-in for the host type net.minecraft.util.random.SimpleWeightedRandomList (skeleton; members come from the callers).
package net.minecraft.util.random;

public class SimpleWeightedRandomList<T> {
}

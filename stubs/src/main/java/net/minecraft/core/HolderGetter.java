// Stand-in for the host type net.minecraft.core.HolderGetter (skeleton; members come from the callers).
package net.minecraft.core;

public class HolderGetter<T> {
}

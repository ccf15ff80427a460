// Stand-in for the host type net.minecraft.core.Registry (skeleton; members come from the callers).
package net.minecraft.core;

public class Registry<T> {
}

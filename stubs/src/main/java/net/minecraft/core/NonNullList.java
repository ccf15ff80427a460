// Stand-in for the host type net.minecraft.core.NonNullList (skeleton; members come from the callers).
package net.minecraft.core;

public class NonNullList<T> {
}

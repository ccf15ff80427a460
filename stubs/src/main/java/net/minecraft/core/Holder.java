// Stand-in for the host type net.minecraft.core.Holder (skeleton; members come from the callers).
package net.minecraft.core;

public class Holder<T> {
}

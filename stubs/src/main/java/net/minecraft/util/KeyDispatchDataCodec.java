// Stand-in for the host type net.minecraft.util.KeyDispatchDataCodec (skeleton; members come from the callers).
package net.minecraft.util;

public class KeyDispatchDataCodec<T> {
}

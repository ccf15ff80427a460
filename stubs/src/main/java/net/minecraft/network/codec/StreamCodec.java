// Stand-in for the host type net.minecraft.network.codec.StreamCodec (skeleton; members come from the callers).
package net.minecraft.network.codec;

public class StreamCodec<T, U> {
}

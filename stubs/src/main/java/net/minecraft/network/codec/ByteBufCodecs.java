// Stand-in for the host type net.minecraft.network.codec.ByteBufCodecs (skeleton; members come from the callers).
package net.minecraft.network.codec;

public class ByteBufCodecs {
}

// Stand-in for the host type net.minecraft.network.FriendlyByteBuf (skeleton; members come from the callers).
package net.minecraft.network;

public class FriendlyByteBuf {
}

// Stand-in for the host type net.minecraft.network.RegistryFriendlyByteBuf (skeleton; members come from the callers).
package net.minecraft.network;

public class RegistryFriendlyByteBuf {
}

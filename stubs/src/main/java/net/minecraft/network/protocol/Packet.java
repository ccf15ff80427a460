// Stand-in for the host type net.minecraft.network.protocol.Packet (skeleton; members come from the callers).
package net.minecraft.network.protocol;

public class Packet<T> {
}

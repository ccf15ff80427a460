// Stand-in for Minecraft's net.minecraft.network.protocol.Packet: a message for one side's packet listener.
package net.minecraft.network.protocol;

public interface Packet<T> {
}

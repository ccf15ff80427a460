// Stand-in for the host type net.minecraft.network.protocol.common.custom.CustomPacketPayload (skeleton; members come from the callers).
package net.minecraft.network.protocol.common.custom;

public interface CustomPacketPayload {
}

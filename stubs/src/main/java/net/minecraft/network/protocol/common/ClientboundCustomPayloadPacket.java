// Stand-in for the host type net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket (skeleton; members come from the callers).
package net.minecraft.network.protocol.common;

public class ClientboundCustomPayloadPacket {
}

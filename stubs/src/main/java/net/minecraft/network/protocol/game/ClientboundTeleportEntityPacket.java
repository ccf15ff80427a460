// Stand-in for the host type net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket (skeleton; members come from the callers).
package net.minecraft.network.protocol.game;

public class ClientboundTeleportEntityPacket {
}
